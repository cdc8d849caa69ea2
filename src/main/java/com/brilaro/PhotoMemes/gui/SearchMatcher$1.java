package com.brilaro.PhotoMemes.gui;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Background search: the query is lowercased and trimmed, then matched by its tokens, or as a
 * whole if it yields none.
 */
class SearchMatcher$1
  extends AsyncTask<String, Void, ArrayList<Bundle>>
{
  final SearchMatcher matcher;

  SearchMatcher$1(SearchMatcher paramSearchMatcher)
  {
    this.matcher = paramSearchMatcher;
  }
  
  protected ArrayList<Bundle> searchInBackground(String... paramVarArgs)
  {
    String query = paramVarArgs[0].toLowerCase(Locale.getDefault()).trim();
    HashSet localHashSet = this.matcher.tokenize(query);
    if (localHashSet.size() > 0) {
      return this.matcher.queryMatches(localHashSet);
    }
    // A blank query returns null, and listeners must accept a null result.
    if (query.length() > 0)
    {
      localHashSet.add(query);
      return this.matcher.queryMatches(localHashSet);
    }
    return null;
  }
  
  protected void onResultsReady(ArrayList<Bundle> paramArrayList)
  {
    if (this.matcher.listener != null)
    {
      // Results are delivered before onSearchStart is called.
      this.matcher.listener.onSearchResults(paramArrayList);
      this.matcher.listener.onSearchStart();
    }
  }

  @Override
  protected ArrayList<Bundle> doInBackground(String... paramVarArgs)
  {
    return searchInBackground(paramVarArgs);
  }

  @Override
  protected void onPostExecute(ArrayList<Bundle> paramArrayList)
  {
    onResultsReady(paramArrayList);
  }
}
