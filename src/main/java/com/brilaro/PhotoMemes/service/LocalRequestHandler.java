/*
 * Carries out entry edits on the photo table through the content resolver and PhotoDatabase, then
 * builds replies: entryResult reloads the row into the extras and lists its day in updates, while
 * failed marks the id as -1. Queued media requests reach the service only after setService has
 * been called and while the handler is not cancelled; initialize clears the cancel flag and
 * prepares storage. Each reply's timestamp holds the calendar id the caller should refresh, and
 * every written time comes from now().
 */
package com.brilaro.PhotoMemes.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import java.io.File;
import java.util.ArrayList;

/**
 * The application's local request executor. Its fetch and save methods do the screens' edits of
 * calendar entries on the photo database and answer with the changed entry in the extras (id -1
 * on failure) and the changed days in {@code updates}; execute hands queued media requests to
 * the bound service.
 */
public class LocalRequestHandler {
  private final Context context;
  /**
   * Stays null until setService is called.
   */
  private IPhotoCalendarService service;
  private boolean cancelled = false;

  public LocalRequestHandler(Context context) {
    // Keeping the application context lets the handler outlive the screen that created it.
    this.context = context.getApplicationContext();
  }

  public void setService(IPhotoCalendarService service) {
    this.service = service;
  }

  /** Prepares the storage directories before the first request and accepts requests again. */
  public void initialize() {
    cancelled = false;
    StorageManager.getInstance().initDirs(false);
  }

  /** Drops the queued requests that have not run yet. */
  public void cancel() {
    cancelled = true;
  }

  public void execute(int code, ServiceParams params) throws RemoteException {
    // A request made while cancelled or unbound is dropped, not stored for later.
    if (!cancelled && service != null) {
      service.request(code, params);
    }
  }

  /** Clears a calendar, or only its photos; extras "id" is the calendar, or -1. */
  public ServiceResult fetchPhoto(long calendarId, boolean photosOnly, String sid) {
    ServiceResult result = new ServiceResult();
    // Example: clearing only the photos of calendar 7 gives id 7, photo_only true and one update
    // for calendar 7 with day 0; a failure gives id -1 and no updates.
    boolean cleared = PhotoDatabase.clearCalendar(context, calendarId, photosOnly, sid);
    result.extrasBundle.putLong("id", cleared ? calendarId : -1L);
    result.extrasBundle.putBoolean("photo_only", photosOnly);
    if (cleared) {
      addUpdate(result, calendarId, 0);
    }
    return result;
  }

  /** Points an edited photo back at its original file (its path), with a new preview. */
  public ServiceResult fetchEventRange(long mediaId, long calendarId, String sid) {
    ContentValues row = loadEntry(mediaId);
    // A missing row or a null original path fails with id -1 before any file work.
    String original = row != null ? row.getAsString("path") : null;
    if (original == null) {
      return failed();
    }
    String preview = PhotoDatabase.createThumbFile(context, new File(original), 1, 512);
    // If no new thumbnail can be made, the old preview is kept rather than failing the edit.
    if (preview == null) {
      preview = row.getAsString("preview");
    }
    // Content and path both become the original file, which undoes the edit made by
    // fetchEventWithExtra.
    if (!PhotoDatabase.updatePhotoContent(context, original, preview, original, mediaId, now(), null)) {
      return failed();
    }
    return entryResult(mediaId, calendarId);
  }

  /** Shows the edited image at path in place of the photo (content), keeping the original as its path. */
  public ServiceResult fetchEventWithExtra(long mediaId, long calendarId, String path, String sid) {
    ContentValues row = loadEntry(mediaId);
    if (row == null) {
      return failed();
    }
    String preview = PhotoDatabase.createThumbFile(context, new File(path), 1, 512);
    if (preview == null) {
      preview = row.getAsString("preview");
    }
    // Content becomes the edited file while path keeps the stored original, so fetchEventRange can
    // later restore it.
    if (!PhotoDatabase.updatePhotoContent(context, path, preview, row.getAsString("path"), mediaId, now(), null)) {
      return failed();
    }
    return entryResult(mediaId, calendarId);
  }

  /** Stores a note's new rendered image, thumbnail and layout attribute. */
  public ServiceResult fetchDayData(long mediaId, String sid, String thumbPath, String contentPath, String attr) {
    ContentValues values = new ContentValues();
    // Content and path both point to the rendered image; a fresh mtime and status 0 are written,
    // as fetchPhotoList also does.
    values.put("content", contentPath);
    values.put("preview", thumbPath);
    values.put("path", contentPath);
    values.put("attr", attr);
    values.put("mtime", now());
    values.put("status", 0);
    if (!updateEntry(mediaId, values)) {
      return failed();
    }
    ContentValues row = loadEntry(mediaId);
    // The calendar for the reply comes from the stored row, not from the caller, and is read only
    // after the update succeeds.
    return entryResult(mediaId, row.getAsLong("calendar"));
  }

  /** Moves an entry to another time of its day. */
  public ServiceResult fetchBundleEvent(long mediaId, int time, Bundle replaced, long calendarId, String sid) {
    // The day is unchanged, so the reply lists only the entry's current day.
    if (!PhotoDatabase.updatePhotoTime(context, mediaId, time, now(), null)) {
      return failed();
    }
    return entryResult(mediaId, calendarId);
  }

  /**
   * Moves an entry to another day, and to the time the picker gave with it (current); the reply
   * names both the old and the new day as changed.
   */
  public ServiceResult fetchBundleRecord(Bundle day, int date, Bundle current, long calendarId, String sid) {
    // The entry id comes from the day bundle, and the extra update below uses the day held in that
    // bundle, while entryResult uses the day the row has after the move.
    long mediaId = DayInfo.getId(day);
    if (!PhotoDatabase.updatePhotoDay(context, mediaId, date, now(), null)) {
      return failed();
    }
    // The time changes only when current has a time key; otherwise the entry keeps its old time on
    // the new day.
    if (current != null && current.containsKey("time")
        && !PhotoDatabase.updatePhotoTime(context, mediaId, current.getInt("time"), now(), null)) {
      return failed();
    }
    CalendarModel.getInstance().logItemChange(PhotoDatabase.findPhoto(context, mediaId, null), sid, false);
    ServiceResult result = entryResult(mediaId, calendarId);
    // Example: moving an entry of calendar 3 from day 100 to day 101 lists (3, 101) from
    // entryResult and then (3, 100).
    addUpdate(result, calendarId, DayInfo.getDay(day));
    return result;
  }

  /**
   * Adds a note or audio entry. Its alarm, if any, goes back in extras "alarm_info" completed
   * with the new entry's id, day, time and calendar, ready to be scheduled.
   */
  public ServiceResult saveValues(ContentValues values, Bundle alarmInfo, String sid) {
    // Unlike the other edits, a failed insert returns null rather than an id -1 reply.
    long mediaId = PhotoDatabase.insertPhoto(context, values);
    if (mediaId == -1L) {
      return null;
    }
    // The getAs results are unboxed, so values must hold a calendar, and also day, time and type
    // whenever the alarm bundle lacks them.
    long calendarId = values.getAsLong("calendar");
    ServiceResult result = entryResult(mediaId, calendarId);
    // The data bundle copies the entry fields before tags and alarm_info are added, so those two
    // appear only in the extras.
    result.dataBundle.putAll(result.extrasBundle);
    if (values.containsKey("tags")) {
      result.extrasBundle.putString("tags", values.getAsString("tags"));
    }
    // The caller's alarmInfo is changed in place and also returned, so both see the new media and
    // calendar ids.
    if (alarmInfo != null) {
      alarmInfo.putLong("media", mediaId);
      alarmInfo.putLong("calendar", calendarId);
      // Day, time and type keep whatever the caller already set, while media and calendar are
      // always overwritten.
      if (!alarmInfo.containsKey("day")) {
        alarmInfo.putInt("day", values.getAsInteger("day"));
      }
      if (!alarmInfo.containsKey("time")) {
        alarmInfo.putInt("time", values.getAsInteger("time"));
      }
      if (!alarmInfo.containsKey("type")) {
        // The alert type unscheduleAlert looks for: a note (3) gives 2, audio (1) gives 3, others 1.
        int mimeType = values.getAsInteger("type");
        alarmInfo.putInt("type", mimeType == 3 ? 2 : mimeType == 1 ? 3 : 1);
      }
      result.extrasBundle.putBundle("alarm_info", alarmInfo);
    }
    return result;
  }

  /** Makes an entry its day's cover, resetting the previous cover when asked. */
  public ServiceResult fetchBooleanEvent(long previousId, long mediaId, boolean resetPrevious, String sid) {
    if (!PhotoDatabase.updateManual(context, mediaId, previousId, resetPrevious, now(), null)) {
      return failed();
    }
    ContentValues row = loadEntry(mediaId);
    // The calendar for the reply is read from the stored row after the update.
    return entryResult(mediaId, row.getAsLong("calendar"));
  }

  /** Replaces an entry's tags; null on failure. */
  public ServiceResult fetchListEvent(long mediaId, ArrayList<String> tags, String sid) {
    // Tags are stored as one comma-joined string, e.g. [a, b] becomes "a,b", and null tags are
    // passed on as null. Failure gives null here, unlike the id -1 reply of the other edits.
    String joined = tags != null ? TextUtils.join(",", tags) : null;
    if (!PhotoDatabase.updateTags(context, mediaId, joined, now(), null)) {
      return null;
    }
    ContentValues row = loadEntry(mediaId);
    return entryResult(mediaId, row.getAsLong("calendar"));
  }

  /** Moves the listed entries (row ids) to calendarId; resultCode is the number moved. */
  public ServiceResult fetchPhotoList(ArrayList<String> items, long calendarId, String sid) {
    ServiceResult result = new ServiceResult();
    int moved = 0;
    for (String item : items) {
      // Each item must parse as a long; a non-number throws and stops the loop, leaving the
      // earlier moves already written.
      long mediaId = Long.parseLong(item);
      // The row is read before the update so that its old calendar can be listed as changed.
      ContentValues row = loadEntry(mediaId);
      ContentValues values = new ContentValues();
      values.put("calendar", calendarId);
      values.put("mtime", now());
      values.put("status", 0);
      if (row != null && updateEntry(mediaId, values)) {
        moved++;
        // Both the source and the target calendar get the entry's day, so moving an entry from
        // calendar 2, day 50, to calendar 5 adds (2, 50) and (5, 50); a move within one calendar
        // lists the same pair twice.
        addUpdate(result, row.getAsLong("calendar"), row.getAsInteger("day"));
        addUpdate(result, calendarId, row.getAsInteger("day"));
      }
    }
    // Only entries that were found and updated are counted; missing rows are skipped rather than
    // failing the whole call.
    result.resultCode = moved;
    result.timestamp = calendarId;
    return result;
  }

  /** Copies the listed entries (row ids) into calendarId; resultCode is the number copied. */
  public ServiceResult fetchIndexedPhotoList(ArrayList<String> items, long calendarId, String sid) {
    ServiceResult result = new ServiceResult();
    int copied = 0;
    for (String item : items) {
      ContentValues row = loadEntry(Long.parseLong(item));
      if (row == null) {
        continue;
      }
      ContentValues copy = new ContentValues();
      // Only these columns are copied, all as strings, so the source's row id, calendar, mtime and
      // status are not carried over.
      for (String key : new String[]{"content", "preview", "path", "media", "day", "time", "type", "desc",
          "label", "lat", "lng", "altitude", "attr", "tags", "extra", "weather", "h_temp", "l_temp", "meta"}) {
        // A key absent from the row, such as a null column that loadEntry skipped, is left out of
        // the copy.
        if (row.containsKey(key)) {
          copy.put(key, row.getAsString(key));
        }
      }
      copy.put("calendar", calendarId);
      if (PhotoDatabase.insertPhoto(context, copy) != -1L) {
        copied++;
        // Only the target calendar is listed, because the source keeps its entry.
        addUpdate(result, calendarId, row.getAsInteger("day"));
      }
    }
    result.resultCode = copied;
    result.timestamp = calendarId;
    return result;
  }

  /**
   * A reply holding only id -1 in the extras and no updates, which the callers' replies use to
   * mean failure.
   */
  private static ServiceResult failed() {
    ServiceResult result = new ServiceResult();
    DayInfo.setId(result.extrasBundle, -1L);
    return result;
  }

  /** A reply holding the entry as it now stands, with its day marked as changed. */
  private ServiceResult entryResult(long mediaId, long calendarId) {
    ServiceResult result = new ServiceResult();
    // The entry is reloaded even right after a write, so the extras show what is actually stored.
    ContentValues row = loadEntry(mediaId);
    if (row == null) {
      DayInfo.setId(result.extrasBundle, -1L);
      return result;
    }
    DayInfo.fromContentValues(result.extrasBundle, row);
    // The id is set after the row is copied, so the reply always carries mediaId as its id.
    DayInfo.setId(result.extrasBundle, mediaId);
    result.timestamp = calendarId;
    // The day comes from the row as now stored, so after a day move it is the new day.
    addUpdate(result, calendarId, row.getAsInteger("day"));
    return result;
  }

  /**
   * The list is created on first use; updates are appended in call order and duplicates are kept.
   */
  private static void addUpdate(ServiceResult result, long calendarId, int day) {
    if (result.updates == null) {
      result.updates = new ArrayList<Bundle>();
    }
    Bundle update = new Bundle();
    update.putLong("calendar", calendarId);
    update.putInt("day", day);
    result.updates.add(update);
  }

  private ContentValues loadEntry(long mediaId) {
    Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
    // A null cursor or an empty result gives null instead of a row.
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      // Empty columns are left out, except the position that DayInfo always reads.
      ContentValues row = new ContentValues();
      row.put("lat", 0.0);
      row.put("lng", 0.0);
      // Null and blob columns are skipped; integers are stored as Long and reals as Double, and a
      // stored lat or lng replaces the 0.0 default.
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        int kind = cursor.getType(i);
        if (kind == Cursor.FIELD_TYPE_INTEGER) {
          row.put(cursor.getColumnName(i), cursor.getLong(i));
        } else if (kind == Cursor.FIELD_TYPE_FLOAT) {
          row.put(cursor.getColumnName(i), cursor.getDouble(i));
        } else if (kind == Cursor.FIELD_TYPE_STRING) {
          row.put(cursor.getColumnName(i), cursor.getString(i));
        }
      }
      return row;
    } finally {
      // The finally block closes the cursor on both the empty-result return and the normal return.
      cursor.close();
    }
  }

  private boolean updateEntry(long mediaId, ContentValues values) {
    Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
    // Returns true only when at least one row changed, so an id with no row gives false.
    return context.getContentResolver().update(uri, values, null, null) > 0;
  }

  /** The app's time base: seconds since 2009-09-09. */
  private static int now() {
    // Milliseconds are cut to whole seconds before the offset is taken, and the int result is what
    // every mtime and time write in this class stores.
    return (int) (System.currentTimeMillis() / 1000 - 1252479600);
  }
}
