/*
 * Wraps PhotoDatabase album writes and packs each outcome into a ServiceResult, whose extras and
 * data bundles the caller reads by key. Every method returns null when the album is missing or a
 * write returns -1, so callers must check for null before reading the bundles.
 */
package com.brilaro.PhotoMemes.service;

import android.content.ContentValues;
import android.content.Context;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.Album;

/**
 * Saves, deletes and blocks calendars for the application's calendar requests. A null reply
 * means the change failed.
 */
public class CalendarService {
  private final Context context;

  public CalendarService(Context context) {
    // Holding the application context rather than the given one keeps the service from retaining a
    // screen's context.
    this.context = context.getApplicationContext();
  }

  /**
   * Creates the calendar (id -1) or updates it; extras "_id" is its row id, data
   * its name and skin.
   */
  public ServiceResult saveCalendar(long id, ContentValues values) {
    long saved = PhotoDatabase.saveAlbumValues(context, id, values);
    // -1 is the failure value of saveAlbumValues; any other value is the row id, which is also
    // reused as the timestamp below.
    if (saved == -1L) {
      return null;
    }
    ServiceResult result = new ServiceResult();
    result.extrasBundle.putLong("_id", saved);
    result.dataBundle.putString("name", values.getAsString("name"));
    // The skin is copied only when the values contain it, so an update without a skin leaves no
    // skin key in the data bundle.
    if (values.containsKey("skin")) {
      result.dataBundle.putLong("skin", values.getAsLong("skin"));
    }
    result.timestamp = saved;
    return result;
  }

  /**
   * Deletes a calendar with its entries; extras carry its old list position and id.
   */
  public ServiceResult deleteCalendar(long id, int position) {
    Album album = PhotoDatabase.findAlbum(context, id, null);
    // The album is read first because the delete needs its sid and the reply needs its name, which
    // must be taken before the row is gone.
    if (album == null || PhotoDatabase.deleteCalendar(context, id, album.sid) == -1L) {
      return null;
    }
    ServiceResult result = new ServiceResult();
    result.extrasBundle.putInt("old_pos", position);
    result.extrasBundle.putLong("old_id", id);
    result.extrasBundle.putString("name", album.name);
    return result;
  }

  /**
   * Blocks a shared calendar: its type is raised to 65536 or above, which the sync service never
   * polls.
   */
  public ServiceResult blockCalendar(long id, int position) {
    Album album = PhotoDatabase.findAlbum(context, id, null);
    if (album == null) {
      return null;
    }
    ContentValues values = new ContentValues();
    // OR-ing in bit 0x10000 keeps the lower type bits, and blocking twice leaves the type
    // unchanged; for example, type 2 becomes 65538.
    values.put("type", album.type | 0x10000);
    if (PhotoDatabase.saveAlbumValues(context, id, values) == -1L) {
      return null;
    }
    ServiceResult result = new ServiceResult();
    result.extrasBundle.putInt("old_pos", position);
    result.extrasBundle.putLong("old_id", id);
    // Unlike saveCalendar, the timestamp here is the id that was passed in.
    result.timestamp = id;
    return result;
  }
}
