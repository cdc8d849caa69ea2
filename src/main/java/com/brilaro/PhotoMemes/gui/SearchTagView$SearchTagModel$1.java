/*
 * Loads a map from tag to bundles in the background through the model's loadTagMap. On the UI
 * thread it stores the map on the model, rebuilds the alphabetically sorted tag list from the
 * map's keys and passes the tag count to SearchTagView.access$2900.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

class SearchTagView$SearchTagModel$1
  extends AsyncTask<Void, Void, HashMap<String, ArrayList<Bundle>>>
{
  final SearchTagView.SearchTagModel model;

  SearchTagView$SearchTagModel$1(SearchTagView.SearchTagModel paramSearchTagModel)
  {
    this.model = paramSearchTagModel;
  }
  
  protected HashMap<String, ArrayList<Bundle>> loadTags(Void... paramVarArgs)
  {
    return this.model.loadTagMap();
  }
  
  protected void onTagsLoaded(HashMap<String, ArrayList<Bundle>> paramHashMap)
  {
    this.model.tagMap = paramHashMap;
    this.model.tags.clear();
    // A null map leaves the tag list empty, so a count of 0 is passed on.
    if (this.model.tagMap != null)
    {
      this.model.tags.addAll(this.model.tagMap.keySet());
      Collections.sort(this.model.tags);
    }
    SearchTagView.access$2900(this.model.tagView, this.model.tags.size());
  }

  @Override
  protected HashMap<String, ArrayList<Bundle>> doInBackground(Void... paramVarArgs)
  {
    return loadTags(paramVarArgs);
  }

  @Override
  protected void onPostExecute(HashMap<String, ArrayList<Bundle>> paramHashMap)
  {
    onTagsLoaded(paramHashMap);
  }
}
