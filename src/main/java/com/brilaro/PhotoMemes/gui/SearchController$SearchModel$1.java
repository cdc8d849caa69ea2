/*
 * Loads full day entries for a list of photo ids in the background and groups them by calendar
 * title for the search results model. doInBackground hands its arguments to queryDays. For each
 * id, queryDays queries the photo content provider, looks up the row's calendar and appends a
 * filled DayInfo to that title's list. onPostExecute then passes the map to onDaysLoaded on the UI
 * thread. onDaysLoaded installs the map on the model, rebuilds the sorted section keys with their
 * matching sizes, and refreshes the count and adapter.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

class SearchController$SearchModel$1
  extends AsyncTask<Object, Void, HashMap<String, ArrayList<DayInfo>>>
{
  /**
   * Results model: it supplies the context, calendar and date format used while querying, and it
   * receives the grouped results.
   */
  final SearchPanel.SearchResults model;

  SearchController$SearchModel$1(SearchPanel.SearchResults paramSearchResults)
  {
    this.model = paramSearchResults;
  }
  
  /**
   * Expects paramVarArgs[0] to be an ArrayList of Bundles, each holding a long "_id". A row is
   * dropped when its cursor is null, when the cursor is empty, or when no calendar matches.
   */
  protected HashMap<String, ArrayList<DayInfo>> queryDays(Object... paramVarArgs)
  {
    HashMap<String, ArrayList<DayInfo>> localObject1 = new HashMap<String, ArrayList<DayInfo>>();
    ArrayList<Bundle> localArrayList = (ArrayList<Bundle>)paramVarArgs[0];
    UserStore localUserStore = CalendarModel.getInstance().getAccountState();
    // When there is no account state, selfSid stays null, and the owner check below only filters
    // out "SELF_OWNER".
    String selfSid = null;
    if (localUserStore != null) {
      selfSid = localUserStore.getSid();
    }
    for (Bundle bundle : localArrayList)
    {
      long l = bundle.getLong("_id");
      Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, l);
      Cursor cursor = this.model.context.getContentResolver().query(uri, null, null, null, null);
      if (cursor == null) {
        continue;
      }
      if (cursor.moveToFirst())
      {
        long l1 = cursor.getLong(cursor.getColumnIndex("calendar"));
        // An unknown calendar id skips the row, but the cursor is still closed after this block.
        CalendarInfo localCalendarInfo = ModelRegistry.getInstance().getCalendarStore(null).findEntry(l1);
        if (localCalendarInfo != null)
        {
          String title = localCalendarInfo.title;
          ArrayList<DayInfo> localObject3;
          // Groups are keyed by title rather than calendar id, so two calendars with the same
          // title share one list.
          if (localObject1.containsKey(title))
          {
            localObject3 = localObject1.get(title);
          }
          else
          {
            localObject3 = new ArrayList<DayInfo>();
            localObject1.put(title, localObject3);
          }
          DayInfo localDayInfo = new DayInfo();
          localObject3.add(localDayInfo);
          int j = cursor.getInt(cursor.getColumnIndex("day"));
          String preview = cursor.getString(cursor.getColumnIndex("preview"));
          String str2 = cursor.getString(cursor.getColumnIndex("path"));
          int k = j % 100;
          int m = cursor.getInt(cursor.getColumnIndex("type"));
          localDayInfo.setPreview(preview);
          // This plain day-number label is temporary; it is overwritten below with the formatted
          // date.
          localDayInfo.setLabel(String.valueOf(j));
          localDayInfo.setId(l);
          localDayInfo.setDay(j);
          localDayInfo.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
          localDayInfo.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
          localDayInfo.setType(m);
          localDayInfo.setNote(cursor.getString(cursor.getColumnIndex("label")));
          localDayInfo.setPath(str2);
          localDayInfo.setManual(cursor.getInt(cursor.getColumnIndex("manual")));
          localDayInfo.setTime(cursor.getInt(cursor.getColumnIndex("time")));
          localDayInfo.setUrl(cursor.getString(cursor.getColumnIndex("content")));
          localDayInfo.setMedia(cursor.getString(cursor.getColumnIndex("media")));
          localDayInfo.setCtime(cursor.getInt(cursor.getColumnIndex("ctime")));
          localDayInfo.setWeather(cursor.getString(cursor.getColumnIndex("weather")));
          localDayInfo.setHTemp(cursor.getInt(cursor.getColumnIndex("h_temp")));
          localDayInfo.setLTemp(cursor.getInt(cursor.getColumnIndex("l_temp")));
          localDayInfo.setCalendar(l1);
          // Runs after the add, so the position is this entry's index within its title's list: the
          // first entry gets 0.
          localDayInfo.setPos(localObject3.size() - 1);
          localDayInfo.setTagsFromCsv(cursor.getString(cursor.getColumnIndex("tags")));
          String str1 = cursor.getString(cursor.getColumnIndex("desc"));
          if (str1 != null) {
            localDayInfo.setDescription(str1);
          }
          str1 = cursor.getString(cursor.getColumnIndex("attr"));
          // A type 3 row with an empty or null attr uses its path as the attr.
          if ((m == 3) && ((str1 == null) || (str1.length() == 0))) {
            str1 = str2;
          }
          localDayInfo.setAttr(str1);
          String owner = cursor.getString(cursor.getColumnIndex("owner"));
          // The owner is recorded only for rows owned by someone else: not "SELF_OWNER" in any
          // case, and not the current account's sid.
          if ((owner != null) && (!owner.equalsIgnoreCase("SELF_OWNER")) && ((selfSid == null) || (!selfSid.equalsIgnoreCase(owner)))) {
            localDayInfo.setOwner(owner);
          }
          localDayInfo.setPostSid(cursor.getString(cursor.getColumnIndex("sid")));
          // Types other than 0 and 1 get a note preview and a colour. The colour is taken from the
          // second ":"-separated part of attr, so "x:-1" gives -1.
          if ((m != 0) && (m != 1))
          {
            String notePrev = ScreenLayout.toResourceUri(preview);
            if (str1 != null)
            {
              int color = Integer.parseInt(str1.split(":")[1]);
              // unset or opaque black falls back to translucent black
              if ((color == 0) || (color == -16777216)) {
                color = -570425344;
              }
              localDayInfo.setColor(color);
            }
            localDayInfo.setNotePrev(notePrev);
          }
          int time = localDayInfo.getTime();
          // Time is packed as hhmm; 1430 gives hour 14 and minute 30.
          int hour = time / 100;
          int minute = time % 100;
          // Day is packed as yyyymmdd, for example 20120315 gives 2012, 03 and 15. The month goes
          // to Calendar less one, as Calendar months are zero-based. The shared calendar is
          // mutated per row, so this task should not overlap another user of it.
          this.model.calendar.set(j / 10000, j / 100 % 100 - 1, j % 100, hour, minute, 0);
          localDayInfo.setLabel(this.model.dateFormat.format(this.model.calendar.getTime()));
          // Calendar field 7 is DAY_OF_WEEK, read from the date just set.
          localDayInfo.setWeek(this.model.calendar.get(7));
        }
      }
      cursor.close();
    }
    return localObject1;
  }
  
  protected void onDaysLoaded(HashMap<String, ArrayList<DayInfo>> paramHashMap)
  {
    if (this.model.groups != null) {
      this.model.groups.clear();
    }
    this.model.groups = paramHashMap;
    this.model.sectionKeys.clear();
    Iterator localIterator = this.model.groups.keySet().iterator();
    while (localIterator.hasNext()) {
      this.model.sectionKeys.add((String)localIterator.next());
    }
    // Sorts keys in String natural order, so section order is alphabetical by title.
    if (this.model.sectionKeys.size() > 1) {
      Collections.sort(this.model.sectionKeys);
    }
    // sectionSizes runs parallel to sectionKeys. Keys [Home, Work] holding 3 and 1 entries give
    // [3, 1].
    this.model.sectionSizes = new int[this.model.sectionKeys.size()];
    int i = 0;
    for (localIterator = this.model.sectionKeys.iterator(); localIterator.hasNext(); i++)
    {
      String str = (String)localIterator.next();
      this.model.sectionSizes[i] = ((ArrayList)this.model.groups.get(str)).size();
    }
    // Runs only after groups, keys and sizes are all rebuilt, so the count and list redraw see a
    // consistent model.
    this.model.panel.showResultCount(this.model.getTotalCount());
    this.model.panel.resultAdapter.notifyDataSetChanged();
  }

  @Override
  protected HashMap<String, ArrayList<DayInfo>> doInBackground(Object... paramVarArgs)
  {
    // Runs on the worker thread; no view is touched on this path.
    return queryDays(paramVarArgs);
  }

  @Override
  protected void onPostExecute(HashMap<String, ArrayList<DayInfo>> paramHashMap)
  {
    // Runs on the UI thread, which is why the model and views are updated here.
    onDaysLoaded(paramHashMap);
  }
}
