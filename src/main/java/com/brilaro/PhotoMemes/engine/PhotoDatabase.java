package com.brilaro.PhotoMemes.engine;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.MediaEntry;
import com.brilaro.PhotoMemes.model.MediaPost;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PhotoDatabase {
    static final String[] emptyArgs = new String[1];
    /**
     * Seeded from the clock at class load. It supplies the random part of the names built by
     * buildMediaPath and buildThumbPath and of each bulkInsertPhotos batch id, so two names built
     * in the same second still differ unless the two random ints happen to match.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    // Salt placeholder; supply the application's own 20 random bytes
    private static final byte[] obfuscationKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static com.android.vending.licensing.AESObfuscator licenseObfuscator = null;
    // Public key placeholder; supply the application's own Base64 licensing key
    public static final String LICENSE_PUBLIC_KEY = "";

    static {
        // Runs at class load, before any method of the class can be used. An exception thrown here
        // fails class initialization, and every later use of PhotoDatabase then fails with it.
        licenseObfuscator = new com.android.vending.licensing.AESObfuscator(obfuscationKey, "com.brilaro.PhotoMemes", "android_id");
    }

    /**
     * Writes only the new_share column of one calendars row, picked by id, and returns calendarId.
     * The update count is not checked, so an id with no row still returns calendarId. Only an
     * exception gives -1, and it is printed rather than rethrown.
     */
    public static long updateNewShare(Context context, int option, long calendarId) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("new_share", (option));
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, calendarId);
            context.getContentResolver().update(uri, values, null, null);
            result = calendarId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Upserts an alert row keyed by alert_key plus type. The first matching row is overwritten,
     * otherwise a new row is inserted and its id returned. An existing row is kept, and -1
     * returned, when the new target is lower than the stored one: stored 5 with new 3 gives -1,
     * while new 5 or 7 overwrites it. An exception gives -1 unless it comes after the lookup has
     * already found an id, in which case that id is returned.
     */
    public static long saveAlert(Context context, long mediaId, int type, int day, int time, int target, int attr, String data, long calendarId, int active, String extra, String alertKey, int noId) {
        long alertId = -1;
        try {
            int oldTarget = 0;
            String[] projection = new String[]{"_id", "target"};
            String sel = "alert_key= ? AND type = ?";
            String[] selArgs = new String[]{alertKey, String.valueOf(type)};
            // Only the first matching row is read. If several rows share this key and type, only
            // that one can be updated or protected by the target check.
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, projection, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    alertId = cursor.getLong(0);
                    oldTarget = cursor.getInt(1);
                }
                cursor.close();
            }
            // Every column is written on both the update and the insert path, with nulls written
            // explicitly. An update therefore fully replaces data, extra and alert_key instead of
            // keeping the old values when null is passed.
            ContentValues values = new ContentValues();
            if (data != null)
                values.put("data", data);
            else
                values.putNull("data");
            values.put("day", (day));
            values.put("time", (time));
            values.put("type", type);
            // The column name atter must match the one cursorToPhotoValues reads back, or that
            // method will not find it.
            values.put("atter", (attr));
            values.put("target", (target));
            values.put("media", mediaId);
            values.put("calendar", (calendarId));
            values.put("active", (active));
            values.put("no_id", (noId));
            if (extra != null)
                values.put("extra", extra);
            else
                values.putNull("extra");

            if (alertKey != null)
                values.put("alert_key", alertKey);
            else
                values.putNull("alert_key");

            Uri uri;
            if (alertId != -1) {
                // A lower target never replaces a stored alert. Nothing is written, and the caller
                // sees -1 even though a row with this key exists.
                if (target < oldTarget) {
                    alertId = -1;
                } else {
                    uri = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
                    context.getContentResolver().update(uri, values, null, null);
                }
            } else {
                uri = context.getContentResolver().insert(PhotoCalendarContract.AlertTable.contentUri, values);
                alertId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertId;
    }

    /**
     * Updates calendars row albumId with the given values, or inserts a new row when albumId is
     * -1. Before an insert it adds creation defaults: ctime copied from mtime, share, edit and
     * status 0, owner SELF_OWNER and post_id -1. Returns the row id, or -1 on any exception. The
     * caller's values object is changed in place on the insert path.
     */
    public static long saveAlbumValues(Context context, long albumId, ContentValues values) {
        long result = -1;
        try {
            if (albumId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, albumId);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // The insert path requires values to contain mtime. Without it getAsInteger
                // returns null, the unboxing throws, and the method returns -1 with nothing
                // inserted.
                int mtime = values.getAsInteger("mtime");
                values.put("ctime", mtime);
                values.put("share", 0);
                values.put("edit", 0);
                values.put("status", 0);
                // findDefaultAlbum and listOtherAlbums select on this owner value, so a new album
                // written with it counts among the self-owned albums.
                values.put("owner", "SELF_OWNER");
                values.put("post_id", -1);
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri, values);
                albumId = ContentUris.parseId(uri);
            }
            result = albumId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes alerts either by id or, when alertId is -1, by alert_key and optionally type, where
     * type -1 matches any type. Returns the id of the removed row: on the key path that is the
     * first match's id, or -1 when nothing matched. An exception also gives -1. With alertId -1
     * and a null key nothing is done and -1 is returned.
     */
    public static long deleteAlert(Context context, long alertId, String alertKey, int type) {
        try {
            if (alertId == -1 && alertKey != null) {
                String sel;
                String[] selArgs;
                if (type != -1) {
                    sel = "alert_key IS NOT NULL AND  alert_key = ? AND type = ?";
                    selArgs = new String[]{alertKey, String.valueOf(type)};
                } else {
                    sel = "alert_key IS NOT NULL AND  alert_key = ? ";
                    selArgs = new String[]{alertKey};
                }
                // The id is read before the delete because afterwards no row is left to read it
                // from. The whole query result is fetched only for this one _id column.
                Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, null, sel, selArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        alertId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                }
                // Deletes every row matching the key (and type), not only the first one whose id
                // is returned.
                context.getContentResolver().delete(PhotoCalendarContract.AlertTable.contentUri, sel, selArgs);
            } else if (alertId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            alertId = -1;
        }
        return alertId;
    }


    /**
     * Creates or updates a calendars row with name, skin, type and a fresh mtime, and returns the
     * row id or -1 on exception. Inserts get the same defaults as saveAlbumValues, with ctime
     * equal to mtime.
     */
    public static long saveAlbumByName(Context context, long skinId, String name, int type, long albumId) {
        long result = -1;
        try {
            // Stored times in this class are seconds since the epoch minus the fixed offset
            // 1252479600, cast to int. For example a clock of 1252479700000 ms gives 1252479700 -
            // 1252479600 = 100.
            int mtime = (int) ((System.currentTimeMillis() / 1000) - 1252479600);
            ContentValues values = new ContentValues();
            // A null name is not written. An update then keeps the stored name, and an insert
            // leaves the column unset.
            if (name != null)
                values.put("name", name);
            values.put("skin", skinId);
            values.put("type", type);
            values.put("mtime", mtime);
            if (albumId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, albumId);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                values.put("ctime", mtime);
                values.put("share", 0);
                values.put("edit", 0);
                values.put("status", 0);
                values.put("owner", "SELF_OWNER");
                values.put("post_id", -1);

                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.CalendarsTable.contentUri, values);
                albumId = ContentUris.parseId(uri);
            }
            result = albumId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one photos row built from the caller's values plus defaults, and returns its id or
     * -1 on exception. The values are copied into v2, so the argument is not changed. tags and
     * weather default to null, with h_temp and l_temp -1, only when the caller did not supply
     * them. extra is always null, media is always the string -1, and owner, share, edit, cover,
     * manual and status get fixed starting values.
     */
    public static long insertPhoto(Context context, ContentValues values) {
        long result = -1;
        try {
            long now = (System.currentTimeMillis() / 1000) - 1252479600;
            ContentValues v2 = new ContentValues();
            v2.putAll(values);
            if (!values.containsKey("tags"))
                v2.putNull("tags");
            if (!values.containsKey("weather")) {
                v2.putNull("weather");
                v2.put("h_temp", -1);
                v2.put("l_temp", -1);
            }
            v2.putNull("extra");
            v2.put("media", String.valueOf(-1));
            // values must hold day as yyyymmdd, and month is day/100, so 20000307 gives 200003. A
            // missing day makes getAsInteger return null, the unboxing throws, and -1 is returned.
            v2.put("month", values.getAsInteger("day") / 100);
            v2.put("mtime", now);
            v2.put("ctime", now);
            v2.put("status", 0);
            v2.put("target", 0);
            v2.put("owner", "SELF_OWNER");
            v2.put("share", 0);
            v2.put("edit", 0);
            v2.put("cover", (-1));
            v2.put("manual", (0));
            v2.put("status", (0));

            Uri uri = context.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, v2);
            result = ContentUris.parseId(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Updates an account-table row by id, or inserts one when userId is -1, and returns the id. An
     * update that touches no rows returns -1, so the caller can tell a missing row from a
     * successful write. Exceptions also give -1.
     */
    public static long saveUser(Context context, ContentValues values, long userId) {
        long result = -1;
        try {
            if (userId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AccountTable.contentUri, userId);
                int ok = context.getContentResolver().update(uri, values, null, null);
                // update returns the number of rows changed. Zero means no row had this id.
                if (ok <= 0)
                    userId = -1;
            } else {
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.AccountTable.contentUri, values);
                userId = ContentUris.parseId(uri);
            }
            result = userId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up a settings row by name, updates its value if found, and otherwise inserts a new
     * name/value row. Returns the row id, or -1 on exception. When several rows share a name, as
     * insertSettings can produce, only the first one found is updated.
     */
    public static long saveSetting(Context context, String name, String value) {
        long result = -1;
        try {
            String sel = "name = ?";
            String[] selArgs = new String[]{String.valueOf(name)};
            String[] projection = new String[]{"_id"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SettingsTable.contentUri, projection, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            if (result != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.SettingsTable.contentUri, result);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.SettingsTable.contentUri, values);
                result = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Replaces preview, content, path, mtime and edit_time of one photos row and resets status to
     * 0, through a one-operation applyBatch. Returns photoId when the batch returns results, or -1
     * when it returns null or throws. The code checks only that results is non-null, so an id with
     * no row still returns photoId.
     */
    public static long updatePhotoPreview(Context context, String content, String preview, String path, long photoId, int mtime, String editTime) {
        long result = photoId;
        try {
            ContentValues values = new ContentValues();
            values.put("preview", preview);
            values.put("content", content);
            values.put("path", path);
            values.put("mtime", mtime);
            values.put("edit_time", editTime);
            values.put("status", 0);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, photoId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results == null)
                result = -1;
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }


    /**
     * Copies the alert-table columns of the cursor's current row into a new ContentValues: _id,
     * day, time, type, data, extra, alert_key, calendar, atter, target, active, no_id and media.
     * The cursor must already be positioned on a row and must expose all these columns, because
     * getColumnIndex returns -1 for a missing one. listPhotosByNoId and listPhotos call it on
     * alert-table cursors.
     */
    public static ContentValues cursorToPhotoValues(Cursor cursor) {
        long media = cursor.getLong(cursor.getColumnIndex("media"));
        long id = (cursor.getLong(cursor.getColumnIndex("_id")));
        int day = (cursor.getInt(cursor.getColumnIndex("day")));
        int time = (cursor.getInt(cursor.getColumnIndex("time")));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        long calendar = cursor.getLong(cursor.getColumnIndex("calendar"));
        int target = cursor.getInt(cursor.getColumnIndex("target"));
        String data = cursor.getString(cursor.getColumnIndex("data"));
        String extra = cursor.getString(cursor.getColumnIndex("extra"));
        int atter = cursor.getInt(cursor.getColumnIndex("atter"));
        int active = cursor.getInt(cursor.getColumnIndex("active"));
        String alertKey = cursor.getString(cursor.getColumnIndex("alert_key"));
        int no_id = cursor.getInt(cursor.getColumnIndex("no_id"));
        ContentValues values = new ContentValues();
        values.put("_id", (id));
        values.put("day", (day));
        values.put("time", (time));
        values.put("type", (type));
        if (data != null)
            values.put("data", data);
        else
            values.putNull("data");
        if (extra != null)
            values.put("extra", extra);
        else
            values.putNull("extra");
        if (alertKey != null)
            values.put("alert_key", alertKey);
        else
            values.putNull("alert_key");

        values.put("calendar", (calendar));
        values.put("atter", (atter));
        values.put("target", (target));
        values.put("active", (active));
        values.put("no_id", (no_id));

        values.put("media", (media));
        return values;
    }


    /**
     * Maps each alert _id in the calendar to its no_id, limited to one type unless type is -1.
     * clearCalendar and deleteCalendar call it before deleting and pass the map to
     * AlertManager.cancelAlerts afterwards. An empty map means no alerts matched. After an
     * exception the map holds whatever rows were read before it.
     */
    public static LongSparseArray<Integer> queryNoIdsByCalendar(Context context, long calendarId, int type) {
        LongSparseArray<Integer> noIds = new LongSparseArray<Integer>();
        String[] projection = new String[]{"_id", "no_id"};
        String sel;
        String[] selArgs;
        if (type != -1) {
            sel = "calendar = ? AND type = ?";
            selArgs = new String[]{String.valueOf(calendarId), String.valueOf(type)};
        } else {
            sel = "calendar = ? ";
            selArgs = new String[]{String.valueOf(calendarId)};
        }
        try {
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, projection, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int value = cursor.getInt(cursor.getColumnIndex("no_id"));
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        noIds.put(id, value);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return noIds;
    }


    /**
     * Builds the DayInfo for one day of a calendar from the first row of the cover query. When
     * nothing matches, the DayInfo holds only its defaults and the day. withTag, when non-null, is
     * appended as raw SQL after AND, so it must be a complete condition. addPhotos calls this
     * after inserting to learn which row now leads the day.
     */
    public static DayInfo loadDayInfo(Context context, int day, long calendarId, String withTag) {
        // Keeps rows of this calendar and day with time other than 2400, status below 65536 or
        // null, and type 0, 3 or 1. In the sort, the highest manual comes first within the day, so
        // a row picked through updateManual, which stores mtime in manual, beats the others. Ties
        // fall to the latest time, then ctime, then the highest _id.
        String sel = String.format(Locale.US, "calendar = %d AND time != 2400 AND day = %d AND (status < %d OR status IS NULL) AND (type = %d OR type = %d OR type = %d )",
                calendarId, day, 65536, 0, 3, 1);

        if (withTag != null)
            sel += " AND " + withTag;
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.coverUri, null, sel, null, "day DESC,manual DESC,time DESC, ctime DESC, _id DESC");

        DayInfo result = new DayInfo();
        result.resetToDefaults();
        result.setDay(day);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("preview"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                result.setId(id);
                result.setMedia(String.valueOf(cursor.getLong(cursor.getColumnIndex("media"))));
                result.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                result.setManual(cursor.getInt(cursor.getColumnIndex("manual")));
                result.setUrl((cursor.getString(cursor.getColumnIndex("content"))));
                result.setType((cursor.getInt(cursor.getColumnIndex("type"))));
                result.setPreview(path);
                result.setPath((cursor.getString(cursor.getColumnIndex("path"))));
                result.setLabel((cursor.getString(cursor.getColumnIndex("label"))));

                result.setDescription((cursor.getString(cursor.getColumnIndex("desc"))));
                result.setLat((cursor.getDouble(cursor.getColumnIndex("lat"))));
                result.setLng((cursor.getDouble(cursor.getColumnIndex("lng"))));
                result.setDay((day));
                result.setCtime(cursor.getInt(cursor.getColumnIndex("ctime")));
                result.setWeather((cursor.getString(cursor.getColumnIndex("weather"))));
                result.setHTemp((cursor.getInt(cursor.getColumnIndex("h_temp"))));
                result.setLTemp((cursor.getInt(cursor.getColumnIndex("l_temp"))));
                result.setCalendar(calendarId);
                result.setTagsFromCsv((cursor.getString(cursor.getColumnIndex("tags"))));
                String attr = (cursor.getString(cursor.getColumnIndex("attr")));

                // A type 3 row with an empty attr takes DayInfo's default attr, so the color parse
                // below has input.
                if (result.getType() == 3 && (attr == null || attr.length() == 0))
                    attr = result.getDefaultAttr();
                result.setAttr(attr);
                result.setPostSid((cursor.getString(cursor.getColumnIndex("sid"))));

                // Only type 3 rows get a color and a note preview uri. Other types keep the
                // DayInfo defaults for these.
                if (result.getType() == 3) {
                    String uri = ScreenLayout.toResourceUri(path);
                    // attr is "<name>:<color>"
                    if (attr != null) {
                        // Only the second field is read as a decimal int. For example attr
                        // "a:-16777216" gives -16777216, which equals 0xFF000000 and is replaced
                        // below. A non-numeric second field makes parseInt throw, and nothing in
                        // this method catches it.
                        String[] n = attr.split(":");
                        if (n.length >= 2) {
                            int color = Integer.parseInt(n[1]);
                            // Both 0 and opaque black become 0xDE000000, which is black with alpha
                            // 0xDE instead of 0xFF.
                            if (color == 0 || color == 0xFF000000)
                                color = 0xDE000000;
                            result.setColor(color);
                        }
                    }
                    // The note preview uri is built from the preview column, not from attr.
                    result.setNotePrev(uri);
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the first users-table row whose sid equals the given id, filled through
     * ApusUser.fromCursor, or null when no row matches.
     */
    public static ApusUser findUserBySid(Context context, String userId) {
        ApusUser result = null;
        String sel = "sid = ?";
        String[] selArgs = new String[]{userId};
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.UsersTable.contentUri, null, sel, selArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ApusUser();
                result.fromCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Finds the newest post by ctime with type 4 and sites 256, matched by calendar, by sid, or by
     * either when both are given. In the combined case a post of another calendar that shares
     * siteId also counts. Returns null when both keys are absent, nothing matches, or the query
     * throws.
     */
    public static MediaPost findSite(Context context, String siteId, long calendarId) {
        String sel = null;
        String[] selArgs = null;
        if (calendarId != -1 && siteId != null) {
            sel = String.format(Locale.US, "%s = ? AND %s = ? AND ( %s =  ? OR %s = ?) ",
                    "type", "sites", "calendar", "sid");
            selArgs = new String[]{String.valueOf(4), String.valueOf(256), String.valueOf(calendarId), siteId};
        } else if (siteId != null) {
            sel = String.format(Locale.US, "%s = ? AND %s = ? AND  %s = ?", "type", "sites", "sid");
            selArgs = new String[]{String.valueOf(4), String.valueOf(256), siteId};
        } else if (calendarId != -1) {
            sel = String.format(Locale.US, "%s = ? AND %s = ? AND  %s = ?", "type", "sites", "calendar");
            selArgs = new String[]{String.valueOf(4), String.valueOf(256), String.valueOf(calendarId)};
        }
        if (sel != null) {
            MediaPost result = null;
            try {
                Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PostsTable.contentUri, null, sel, selArgs, "ctime DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = new MediaPost();
                        result.fromCursor(cursor);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        return null;
    }


    /**
     * Returns the first calendars row with the given owner whose name equals albumName or its
     * lowercase form, so "Trips" matches "Trips" or "trips". Type -1 drops the type filter. Any
     * exception, including one from a null albumName, gives null.
     */
    public static Album findAlbumByName(Context context, int type, String albumName, String owner) {
        Album result = null;
        try {
            String[] selArgs;
            String sel;
            if (type != -1) {
                sel = "type = ? AND owner = ? AND ( name = ? OR name = ? )";
                selArgs = new String[]{String.valueOf(type), owner, albumName, albumName.toLowerCase()};
            } else {
                sel = "owner = ? AND ( name = ? OR name = ? )";
                selArgs = new String[]{owner, albumName, albumName.toLowerCase()};
            }
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, null, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new Album();
                    result.fromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * A photoId other than -1 takes precedence. Otherwise the first row whose sid equals shareId
     * is used. With neither key no query runs and null is returned, and an exception also gives
     * null.
     */
    public static MediaEntry findPhoto(Context context, long photoId, String shareId) {
        MediaEntry result = null;
        try {
            Uri uri = null;
            String sel = null;
            String[] selArgs = null;
            if (photoId != -1) {
                uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, photoId);
            } else if (shareId != null) {
                uri = PhotoCalendarContract.PhotosTable.contentUri;
                sel = "sid = ?";
                selArgs = new String[]{shareId};
            }
            if (uri != null) {
                Cursor cursor = context.getContentResolver().query(uri, null, sel, selArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = new MediaEntry();
                        result.fromCursor(cursor);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds to the album every MediaStore image, optionally limited to one bucket, whose id is not
     * yet stored in that album. Result code: photos inserted; 0 when there
     * was nothing new; -1 on an exception or a failed insert. The extras hold the newest entry
     * (day, time, path, preview, location) and the inserted rows. When files are copied, the
     * extras also list the originals to delete and any copies left without a row.
     */
    public static ServiceResult syncMediaStore(Context context, long calendarId, long bucketId, boolean moveFiles, int copyMode, WeakReference<SizeChangeListener> wr) {
        ServiceResult serviceResult = new ServiceResult();
        int resultValue = 0;
        int totalCount = 0;

        ContentValues[] bulkInsert = null;
        long[] mediaIds = null;
        String[] mediaPath = null;
        int maxTime = 0, maxDay = 0;
        String maxContent = null, maxPreview = null, maxMedia = null;
        // 360 lies outside every valid latitude and longitude. It marks a missing coordinate in
        // the rows and in the newest-entry extras.
        double maxLat = 360, maxLng = 360;
        ArrayList<ContentValues> newIds = null;
        ArrayList<String> deleteFiles = new ArrayList<String>();
        HashSet<String> copiedFiles = new HashSet<String>();
        // Destination folder for copies when moveFiles is set. It is resolved once, before the
        // scan starts.
        String storePath = StorageManager.getInstance().getStoragePath(true);

        try {
            String[] oProject = new String[]{"media"};
            String[] mProject = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
            String sel = "calendar = " + calendarId;
            String selBuckt = null;
            if (bucketId != -1) {
                selBuckt = MediaStore.Images.Media.BUCKET_ID + " = " + bucketId;
            }
            HashSet<String> medias = new HashSet<String>();
            // Collects the media ids already stored for this album, so each MediaStore image is
            // added at most once. The sort order makes no difference to a set.
            Cursor originalCursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, oProject, sel, null, "day ASC, time DESC");
            if (originalCursor != null && originalCursor.moveToFirst()) {
                do {
                    medias.add(originalCursor.getString(0));
                } while (originalCursor.moveToNext());
            }
            originalCursor.close();
            // Returns images newest DATE_TAKEN first. With bucketId -1 the selection is null and
            // every external image is scanned.
            Cursor mCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProject, selBuckt, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            LongSparseArray<String> ids = new LongSparseArray<String>();
            ArrayList<ContentValues> toInsert = null;

            if (mCursor != null && mCursor.getCount() > 0) {
                totalCount = mCursor.getCount();
                toInsert = new ArrayList<ContentValues>();
                StringBuilder builder = new StringBuilder();
                if (mCursor.moveToFirst()) {
                    int processed = 0;
                    Calendar calendar = GregorianCalendar.getInstance();
                    double lat, lng;
                    do {
                        Long media = mCursor.getLong(0);
                        String mediaId = String.valueOf(media);
                        String path = mCursor.getString(1);
                        // Skips ids already in the album and rows with a null or empty file path.
                        // Such rows still count toward progress.
                        if (!medias.contains(mediaId) && path != null && path.length() > 0) {
                            long updated = System.currentTimeMillis();
                            long date = mCursor.getLong(2);
                            mCursor.getString(3);
                            // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, hence
                            // the factor 1000 before DATE_ADDED serves as a fallback.
                            long added = mCursor.getLong(4) * 1000;
                            if (mCursor.isNull(5))
                                lat = 360;
                            else
                                lat = mCursor.getDouble(5);
                            if (mCursor.isNull(6))
                                lng = 360;
                            else
                                lng = mCursor.getDouble(6);

                            // A zero or missing DATE_TAKEN falls back to the time the file was
                            // added.
                            if (date <= 0) {
                                date = added;
                            }
                            calendar.setTimeInMillis(date);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int dMonth = calendar.get(Calendar.DAY_OF_MONTH);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            int time = hour * 100 + minute;
                            // Uses the device time zone. Calendar.MONTH is zero-based, hence the
                            // +1: year 2000, MONTH 2 and day 7 give (200000 + 3) * 100 + 7 =
                            // 20000307, and 14:05 gives time 1405.
                            int day = ((year * 100 + month + 1) * 100 + dMonth);
                            String thumbPath = null;
                            boolean copyOk = false;
                            // The copy is named photo_ plus the current milliseconds plus the
                            // original file name. Two files with the same name from different
                            // folders therefore get separate copies unless both are copied in the
                            // same millisecond.
                            if (moveFiles) {
                                String originPath = path;
                                File copyFile = new File(path);
                                builder.setLength(0);
                                builder.append("photo");
                                builder.append('_');
                                builder.append(updated);
                                builder.append(copyFile.getName());
                                File storeFile = new File(storePath, builder.toString());
                                copyOk = StorageManager.getInstance().copyFile(copyFile, storeFile);
                                // On success the original path is stored under the media id for
                                // the delete list, and the row will point at the copy. The copy
                                // and its thumbnail stay in the orphan set until their row is
                                // confirmed inserted.
                                if (copyOk) {
                                    ids.put(media, originPath);
                                    path = storeFile.getAbsolutePath();
                                    thumbPath = createThumbFile(context, storeFile, MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                                    copiedFiles.add(path);
                                    if (thumbPath != null && thumbPath.length() > 0)
                                        copiedFiles.add(thumbPath);
                                }
                            }
                            // Fallback chain when no copy was made: the MediaStore micro
                            // thumbnail, then one decoded from the file by createThumbFile, then
                            // one rendered by MediaStore through createMiniThumb.
                            if (!moveFiles || !copyOk) {
                                Cursor tCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), media, MediaStore.Images.Thumbnails.MICRO_KIND, AppConstants.THUMBNAIL_PROJECTION);
                                if (tCursor != null) {
                                    if (tCursor.moveToFirst()) {
                                        tCursor.getLong(0);
                                        thumbPath = tCursor.getString(1);
                                    }
                                }
                                if (tCursor != null) {
                                    tCursor.close();
                                }

                                if (thumbPath == null || thumbPath.length() == 0) {
                                    thumbPath = createThumbFile(context, new File(path), MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                                }
                                if (thumbPath == null || thumbPath.length() == 0) {
                                    thumbPath = createMiniThumb(context, calendarId, media, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                                }
                            }
                            // A row is built only when some thumbnail path was found. An image
                            // without one is skipped but still marked as seen.
                            if (thumbPath != null && path != null) {
                                ContentValues values = new ContentValues();
                                values.put("preview", thumbPath);
                                values.put("content", path);
                                values.put("path", path);
                                values.put("media", mediaId);
                                values.put("time", time);
                                values.put("day", day);
                                values.put("month", day / 100);
                                values.put("calendar", calendarId);
                                values.put("lat", lat);
                                values.put("lng", lng);
                                // mtime and ctime use the same offset seconds as the other writers
                                // in this class.
                                values.put("mtime", updated / 1000 - 1252479600);
                                values.put("ctime", updated / 1000 - 1252479600);
                                values.put("type", 0);
                                values.put("manual", 0);
                                values.put("cover", (-1));
                                values.put("status", (0));
                                values.put("post_id", (-1));
                                values.put("loc_type", 0);
                                values.putNull("meta");

                                toInsert.add(values);
                                // Keeps the newest entry by day and then time. For example
                                // (20000307, 1405) replaces (20000307, 900) and any earlier day,
                                // but not (20000308, 0).
                                if ((time > maxTime && day == maxDay) || day > maxDay) {
                                    maxDay = (day);
                                    maxTime = (time);
                                    maxMedia = (mediaId);
                                    maxContent = (path);
                                    maxPreview = (thumbPath);
                                    maxLat = lat;
                                    maxLng = lng;
                                }
                            }
                            // Marks the id as seen so it cannot be queued twice in this pass.
                            medias.add(mediaId);
                        }
                        processed += 1;
                        // Progress is reported every tenth scanned row, skipped rows included, and
                        // only while the listener can still be reached through the weak reference.
                        if (processed % 10 == 0 && wr != null && wr.get() != null)
                            wr.get().onSizeChanged(processed, totalCount, false);
                    } while (mCursor.moveToNext());
                }
            }
            mCursor.close();
            medias.clear();
            if (toInsert != null && toInsert.size() > 0) {
                // bulkInsertPhotos empties toInsert and returns the rows plus a trailing marker
                // row, or null on failure.
                bulkInsert = bulkInsertPhotos(context, toInsert);
                // The marker row at the end is not a photo.
                resultValue = (bulkInsert != null ? bulkInsert.length - 1 : -1);
                // The loop runs only when at least one photo row was counted. Every array slot,
                // the marker's included, is checked for new_id.
                if (resultValue > 0) {
                    int count = bulkInsert.length;
                    newIds = new ArrayList<ContentValues>();
                    if (moveFiles) {
                        // Arrays are sized to the whole batch and filled from the front. Unused
                        // slots keep id -1 and a null path, which applyResult skips when it pairs
                        // them.
                        mediaIds = new long[count];
                        for (int i = 0; i < count; i++) {
                            mediaIds[i] = -1;
                        }
                        mediaPath = new String[count];
                    }
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        ContentValues values = bulkInsert[i];
                        // new_id is set by bulkInsertPhotos from its follow-up batch. Rows without
                        // a positive new_id are left out of new_ids.
                        long newId = (values.containsKey("new_id") ? values.getAsLong("new_id") : -1);
                        if (newId > 0) {
                            newIds.add(values);
                            values.put("_id", (newId));
                            if (moveFiles && values.containsKey("media")) {
                                long mediaId = values.getAsLong("media");
                                // ids has an entry only for images that were copied, so oPath is
                                // null when the original file stays where it is.
                                String oPath = ids.get(mediaId);
                                String path = values.getAsString("path");
                                String thumbPath = values.getAsString("preview");

                                if (oPath != null) {
                                    mediaPath[index] = oPath;
                                    mediaIds[index] = mediaId;
                                    index++;
                                }
                                // An inserted row owns its copy and thumbnail, so both leave the
                                // orphan set. What remains belongs to rows that were not inserted
                                // and goes into delete_files.
                                copiedFiles.remove(path);
                                copiedFiles.remove(thumbPath);
                            }
                        }
                    }
                }
                // Without copies applyResult has nothing to repoint, so the rows are not returned
                // in the extras.
                if (!moveFiles) {
                    bulkInsert = null;
                }
            }
            if (toInsert != null)
                toInsert.clear();
            ids.clear();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception reports -1, yet the extras below are still filled with whatever was
            // gathered before it.
            resultValue = -1;
        }

        serviceResult.resultCode = (resultValue);
        // The calendar id travels in the timestamp field of the result.
        serviceResult.timestamp = (calendarId);
        DayInfo.setDay(serviceResult.extrasBundle, maxDay);
        DayInfo.setTime(serviceResult.extrasBundle, maxTime);
        DayInfo.setUrl(serviceResult.extrasBundle, maxContent);
        DayInfo.setPreview(serviceResult.extrasBundle, maxPreview);
        DayInfo.setLat(serviceResult.extrasBundle, maxLat);
        DayInfo.setLng(serviceResult.extrasBundle, maxLng);
        DayInfo.setMedia(serviceResult.extrasBundle, maxMedia);
        DayInfo.setType(serviceResult.extrasBundle, 0);

        if (newIds != null && newIds.size() > 0)
            serviceResult.extrasBundle.putParcelableArrayList("new_ids", newIds);
        if (moveFiles) {
            // A 100% progress call with the done flag false comes before the extras are filled,
            // and the final call with true comes last. Both need more than ten scanned images.
            if (wr != null && wr.get() != null && totalCount > 10)
                wr.get().onSizeChanged(totalCount, totalCount, false);
            if (mediaIds != null) {
                serviceResult.extrasBundle.putLongArray("delete_ids", mediaIds);
            }
            if (mediaPath != null) {
                serviceResult.extrasBundle.putStringArray("delete_path", mediaPath);
            }
            // Leftover copies and thumbnails go out under delete_files, so applyResult can remove
            // them together with the originals.
            if (copiedFiles.size() > 0) {
                deleteFiles.addAll(copiedFiles);
                copiedFiles.clear();
            }
            serviceResult.extrasBundle.putStringArrayList("delete_files", deleteFiles);
            // The inserted rows, carrying their new ids, are returned only when files were copied,
            // since applyResult needs them to repoint the rows.
            if (bulkInsert != null)
                serviceResult.extrasBundle.putParcelableArray("com.brilaro.PhotoMemes.fix", bulkInsert);
        }

        // Final progress call with the done flag true. It is sent in both modes when more than ten
        // images were scanned.
        if (wr != null && wr.get() != null && totalCount > 10)
            wr.get().onSizeChanged(totalCount, totalCount, true);
        return serviceResult;
    }


    /**
     * Does the same import as syncMediaStore for an explicit list of MediaStore image ids, each
     * given as a decimal string, querying each id on its own. Ids already in the album are
     * skipped. A non-numeric entry makes parseLong throw, and the whole call then reports -1. The
     * result code and extras have the same meaning as in syncMediaStore.
     */
    public static ServiceResult syncPaths(Context context, long calendarId, ArrayList<String> PATHs, boolean moveFiles, int copyMode, WeakReference<SizeChangeListener> wr) {
        ServiceResult serviceResult = new ServiceResult();
        int resultValue = 0;
        ContentValues[] bulkInsert = null;
        // totalCount is the list size, so progress counts list entries, skipped ones included.
        int totalCount = PATHs.size();
        long[] mediaIds = null;
        String[] mediaPath = null;
        ArrayList<ContentValues> newIds = null;
        ArrayList<String> deleteFiles = new ArrayList<String>();
        int maxTime = 0, maxDay = 0;
        String maxContent = null, maxPreview = null, maxMedia = null;
        double maxLat = 360, maxLng = 360;
        HashSet<String> copiedFiles = new HashSet<String>();
        LongSparseArray<String> ids = new LongSparseArray<String>();
        try {
            String[] oProject = new String[]{"media"};
            String[] mProject = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
            String sel = "calendar = " + calendarId;

            HashSet<String> medias = new HashSet<String>();
            Cursor originalCursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, oProject, sel, null, "day ASC, time DESC");
            if (originalCursor != null && originalCursor.moveToFirst()) {
                do {
                    medias.add(originalCursor.getString(0));
                } while (originalCursor.moveToNext());
            }
            originalCursor.close();

            ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>();
            Calendar calendar = GregorianCalendar.getInstance();
            double lat, lng;
            StringBuilder builder = new StringBuilder();
            int processed = 0;
            String path;
            Cursor mCursor;
            long updated;
            long date;
            long added;
            String storePath = StorageManager.getInstance().getStoragePath(true);
            for (String mediaId : PATHs) {
                long media = Long.parseLong(mediaId);
                if (!medias.contains(mediaId)) {
                    // An id with no MediaStore row is skipped without adding anything.
                    Uri mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
                    mCursor = context.getContentResolver().query(mediaUri, mProject, null, null, null);
                    if (mCursor != null && mCursor.moveToFirst()) {
                        updated = System.currentTimeMillis();
                        path = mCursor.getString(1);
                        date = mCursor.getLong(2);
                        mCursor.getString(3);
                        added = mCursor.getLong(4) * 1000;
                        if (mCursor.isNull(5))
                            lat = 360;
                        else
                            lat = mCursor.getDouble(5);
                        if (mCursor.isNull(6))
                            lng = 360;
                        else
                            lng = mCursor.getDouble(6);

                        if (date <= 0) {
                            date = added;
                        }
                        calendar.setTimeInMillis(date);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int dMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        int time = hour * 100 + minute;
                        int day = ((year * 100 + month + 1) * 100 + dMonth);

                        String thumbPath = null;
                        boolean copyOk = false;
                        // The copy step and the thumbnail fallback chain match syncMediaStore: the
                        // copy is named photo_ plus milliseconds plus the file name, originals are
                        // recorded in ids, and copies stay in the orphan set until their row is
                        // inserted.
                        if (moveFiles) {
                            String originPath = path;
                            File copyFile = new File(path);
                            builder.setLength(0);
                            builder.append("photo");
                            builder.append('_');
                            builder.append(updated);
                            builder.append(copyFile.getName());
                            File storeFile = new File(storePath, builder.toString());
                            copyOk = StorageManager.getInstance().copyFile(copyFile, storeFile);
                            if (copyOk) {
                                ids.put(media, originPath);
                                path = storeFile.getAbsolutePath();
                                thumbPath = createThumbFile(context, storeFile, MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                                copiedFiles.add(path);
                                if (thumbPath != null && thumbPath.length() > 0)
                                    copiedFiles.add(thumbPath);
                            }

                        }

                        if (!moveFiles || !copyOk) {
                            Cursor tCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), media, MediaStore.Images.Thumbnails.MICRO_KIND, AppConstants.THUMBNAIL_PROJECTION);
                            if (tCursor != null) {
                                if (tCursor.moveToFirst()) {
                                    tCursor.getLong(0);
                                    thumbPath = tCursor.getString(1);
                                }
                            }
                            if (tCursor != null) {
                                tCursor.close();
                            }

                            if (thumbPath == null || thumbPath.length() == 0) {
                                thumbPath = createThumbFile(context, new File(path), MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                            }
                            if (thumbPath == null || thumbPath.length() == 0) {
                                thumbPath = createMiniThumb(context, calendarId, media, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            }
                        }

                        if (thumbPath != null && path != null) {
                            ContentValues values = new ContentValues();
                            values.put("preview", thumbPath);
                            values.put("content", path);
                            values.put("path", path);
                            values.put("media", mediaId);
                            values.put("time", time);
                            values.put("day", day);
                            values.put("month", day / 100);
                            values.put("calendar", calendarId);
                            values.put("lat", lat);
                            values.put("lng", lng);
                            values.put("mtime", updated / 1000 - 1252479600);
                            values.put("type", 0);
                            values.put("ctime", updated / 1000 - 1252479600);
                            values.put("manual", 0);
                            values.put("cover", (-1));
                            values.put("status", (0));
                            values.put("post_id", (-1));
                            values.put("loc_type", 0);
                            values.putNull("meta");
                            toInsert.add(values);
                            if ((time > maxTime && day == maxDay) || day > maxDay) {
                                maxDay = (day);
                                maxTime = (time);
                                maxMedia = (mediaId);
                                maxContent = (path);
                                maxPreview = (thumbPath);
                                maxLat = lat;
                                maxLng = lng;
                            }
                        }

                        // Marks this id as seen, so a repeat later in the list is skipped.
                        medias.add(mediaId);
                    }
                    // The cursor is closed even when moveToFirst failed.
                    mCursor.close();
                }
                processed += 1;
                if (processed % 10 == 0 && wr != null && wr.get() != null)
                    wr.get().onSizeChanged(processed, totalCount, false);
            }
            medias.clear();

            if (toInsert.size() > 0) {
                bulkInsert = bulkInsertPhotos(context, toInsert);
                // Subtracts the trailing marker row, so the code counts photo rows only.
                resultValue = (bulkInsert != null ? bulkInsert.length - 1 : -1);
                if (resultValue > 0) {
                    int count = bulkInsert.length;
                    newIds = new ArrayList<ContentValues>();
                    if (moveFiles) {
                        mediaIds = new long[count];
                        for (int i = 0; i < count; i++) {
                            mediaIds[i] = -1;
                        }
                        mediaPath = new String[count];
                    }
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        ContentValues values = bulkInsert[i];
                        // Unlike syncMediaStore, this accepts any row that has a new_id key, not
                        // only rows with a positive id.
                        if (values.containsKey("new_id")) {
                            long newId = values.getAsLong("new_id");
                            newIds.add(values);
                            values.put("_id", (newId));
                            if (moveFiles && values.containsKey("media")) {
                                long mediaId = values.getAsLong("media");
                                String oPath = ids.get(mediaId);
                                path = values.getAsString("path");
                                String thumbPath = values.getAsString("preview");

                                if (oPath != null) {
                                    mediaPath[index] = oPath;
                                    mediaIds[index] = mediaId;
                                    index++;
                                }
                                copiedFiles.remove(path);
                                copiedFiles.remove(thumbPath);
                            }
                        }
                    }
                }
                if (!moveFiles) {
                    bulkInsert = null;
                }
            } else {
                // No new rows: result 0, with extras holding only the newest-entry defaults.
                resultValue = 0;
            }
            toInsert.clear();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            resultValue = -1;
        }

        serviceResult.resultCode = (resultValue);
        serviceResult.timestamp = (calendarId);
        DayInfo.setDay(serviceResult.extrasBundle, maxDay);

        DayInfo.setTime(serviceResult.extrasBundle, maxTime);
        DayInfo.setUrl(serviceResult.extrasBundle, maxContent);
        DayInfo.setPreview(serviceResult.extrasBundle, maxPreview);
        DayInfo.setLat(serviceResult.extrasBundle, maxLat);
        DayInfo.setLng(serviceResult.extrasBundle, maxLng);
        DayInfo.setMedia(serviceResult.extrasBundle, maxMedia);
        DayInfo.setType(serviceResult.extrasBundle, 0);

        if (newIds != null && newIds.size() > 0)
            serviceResult.extrasBundle.putParcelableArrayList("new_ids", newIds);
        if (moveFiles) {
            if (wr != null && wr.get() != null && totalCount > 10)
                wr.get().onSizeChanged(totalCount, totalCount, false);
            if (mediaIds != null) {
                serviceResult.extrasBundle.putLongArray("delete_ids", mediaIds);
            }
            if (mediaPath != null) {
                serviceResult.extrasBundle.putStringArray("delete_path", mediaPath);
            }
            if (copiedFiles.size() > 0) {
                deleteFiles.addAll(copiedFiles);
                copiedFiles.clear();
            }
            serviceResult.extrasBundle.putStringArrayList("delete_files", deleteFiles);
            if (bulkInsert != null)
                serviceResult.extrasBundle.putParcelableArray("com.brilaro.PhotoMemes.fix", bulkInsert);
        }
        if (wr != null && wr.get() != null && totalCount > 10)
            wr.get().onSizeChanged(totalCount, totalCount, true);
        return serviceResult;
    }

    /**
     * Copies the given photo rows into calendarId, skipping rows the calendar already holds, and
     * reports the mapping from old to new ids. The list is used in place: it is cleared, refilled
     * with the survivors, then emptied by bulkInsertPhotos. Each entry must carry _id, day, time
     * and type. Result code: the length of the inserted batch array, 0 when every row already
     * existed, or -1 when all rows were dropped or the insert failed.
     */
    public static ServiceResult commitPhotos(Context context, ArrayList<ContentValues> photos, long calendarId, int userId) {
        ServiceResult serviceResult = new ServiceResult();
        int resultValue = 0;
        ArrayList<ContentValues> toInsert = photos;
        serviceResult.timestamp = calendarId;
        int size = photos.size();
        // all_ids lists every incoming _id, including rows later dropped as duplicates.
        long[] currentMedias = new long[size];
        if (size == 1) {
            ContentValues values = toInsert.get(0);
            currentMedias[0] = values.getAsLong("_id");
            serviceResult.extrasBundle.putLongArray("all_ids", currentMedias);
            String[] proj = new String[]{"count(*) AS count"};
            // For a single row the duplicate test is a count query: same calendar, day, time,
            // ctime and type, plus either the same path for a type other than 3 or the same label
            // for type 3.
            String sel = "calendar = ? AND day = ? AND time = ? AND ctime = ? AND type = ? AND ( ( type != ? AND path= ? ) OR (label= ? AND type = ?) ) ";
            String[] selArgs = new String[]{String.valueOf(calendarId), String.valueOf(values.getAsInteger("day")), String.valueOf(values.getAsInteger("time")),
                    String.valueOf(values.getAsInteger("ctime")), String.valueOf(values.getAsInteger("type")), String.valueOf(3),
                    values.getAsString("path"), values.getAsString("label"), String.valueOf(3)
            };

            // A null selection argument cannot be bound, so a missing path or label becomes an
            // empty string.
            if (selArgs[6] == null)
                selArgs[6] = "";
            if (selArgs[7] == null)
                selArgs[7] = "";
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, proj, sel, selArgs, null);
            if (cursor != null) {
                long count = 0;
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                        if (count > 0)
                            toInsert.clear();
                    }
                }
                cursor.close();
            }
        } else {
            int day, time, type;
            String path;
            // Candidates are grouped by day and then by time, so each stored row is compared only
            // with candidates at the same day and minute.
            SparseArrayCompat<SparseArrayCompat<ArrayList<ContentValues>>> exists = new SparseArrayCompat<SparseArrayCompat<ArrayList<ContentValues>>>();
            HashSet<Integer> days = new HashSet<Integer>();

            ArrayList<ContentValues> list = null;
            String attr = null, label = null;
            SparseArrayCompat<ArrayList<ContentValues>> arrayDay = null;
            int index = 0;
            for (ContentValues values : toInsert) {
                long _id = values.getAsLong("_id");
                day = values.getAsInteger("day");
                time = values.getAsInteger("time");
                days.add((day));
                arrayDay = exists.get(day);
                if (arrayDay == null) {
                    arrayDay = new SparseArrayCompat<ArrayList<ContentValues>>();
                    exists.append(day, arrayDay);
                }

                list = arrayDay.get(time);

                if (list == null) {
                    list = new ArrayList<ContentValues>();
                    arrayDay.append(time, list);
                }
                list.add(values);
                currentMedias[index] = _id;
                index++;
            }

            serviceResult.extrasBundle.putLongArray("all_ids", currentMedias);

            String sel = null;
            String[] selArgs = null;
            size = days.size();
            // Up to ten distinct days are queried through an IN list: days {a, b} give "calendar =
            // ? AND day IN (?,?)" with three arguments. More days fall back to the whole calendar,
            // and the day grouping then does the filtering.
            if (size <= 10) {
                StringBuilder builder = new StringBuilder(size * 2);
                for (int i = 0; i < size; i++) {
                    if (i > 0)
                        builder.append(",");
                    builder.append("?");
                }
                sel = "calendar = ? AND day IN (" + builder.toString() + ") ";
                selArgs = new String[size + 1];
                int idx = 0;
                selArgs[idx] = String.valueOf(calendarId);
                idx += 1;
                Iterator<Integer> it = days.iterator();
                while (it.hasNext()) {
                    int key = it.next();
                    selArgs[idx] = String.valueOf(key);
                    idx += 1;
                }
            } else {
                sel = "calendar = ?";
                selArgs = new String[]{String.valueOf(calendarId)};
            }
            String[] proj = new String[]{"type", "day", "time", "path", "label", "attr"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, proj, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    int d = 0, t = 0;
                    SparseArrayCompat<ArrayList<ContentValues>> dayType = null;
                    do {
                        d = cursor.getInt(1);
                        t = cursor.getInt(2);
                        dayType = exists.get(d);
                        if (dayType != null && dayType.size() > 0) {
                            list = dayType.get(t);
                            if (list != null && list.size() > 0) {
                                type = cursor.getInt(0);
                                path = cursor.getString(3);
                                label = cursor.getString(4);
                                attr = cursor.getString(5);
                                for (int i = 0, l = list.size(); i < l; i++) {
                                    ContentValues values = list.get(i);
                                    int vType = values.getAsInteger("type");
                                    boolean same = false;
                                    if (vType == type) {
                                        String pId = values.getAsString("path");
                                        String vAttr = values.getAsString("attr");
                                        if (vType == 3) {
                                            String vLabel = values.getAsString("label");
                                            // For type 3, a candidate matches on attr, or on its
                                            // path when attr is empty, plus an equal non-null
                                            // label. Other types match on path alone.
                                            same = ((vAttr != null && vAttr.length() != 0 ? vAttr : pId).equals(attr) && vLabel != null && label != null && label.equals(vLabel));
                                        } else {
                                            same = (pId.equals(path));
                                        }
                                    }
                                    // After removing an element the loop steps back one and
                                    // shortens l, so the element that moved into slot i is not
                                    // skipped.
                                    if (same) {
                                        list.remove(i);
                                        l = l - 1;
                                        i -= 1;
                                    }
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // The caller's list is refilled with the surviving candidates in ascending day, then
            // time, key order.
            toInsert.clear();
            int dCount = exists.size();
            SparseArrayCompat<ArrayList<ContentValues>> tValue = null;
            ArrayList<ContentValues> dValue;
            for (int i = 0; i < dCount; i++) {
                tValue = exists.get(exists.keyAt(i));
                if (tValue != null && tValue.size() > 0) {
                    int tCount = tValue.size();
                    for (int k = 0; k < tCount; k++) {
                        dValue = tValue.get(tValue.keyAt(k));

                        if (dValue != null && dValue.size() > 0) {
                            for (ContentValues m : dValue) {
                                toInsert.add(m);
                            }
                        }
                    }
                }
            }
        }

        size = toInsert.size();

        if (size > 0) {
            ContentValues values = null;
            for (int i = 0; i < size; i++) {
                values = toInsert.get(i);
                int type = values.getAsInteger("type");
                // preview holds the content column and content holds the path column. Both are
                // tested the same way below.
                String preview = values.getAsString("content");
                String content = values.getAsString("path");
                String sid = values.getAsString("sid");
                String extra = values.getAsString("extra");
                // The source id moves to old_id, so the insert assigns a new _id and copied_ids
                // can point back to the source row.
                values.put("old_id", values.getAsLong("_id"));
                values.remove("_id");
                // mtime takes the userId argument as given.
                values.put("mtime", userId);
                values.putNull("edit_time");
                values.put("calendar", calendarId);
                values.put("post_id", (-1));
                values.putNull("sid");
                values.put("status", (0));
                values.put("target", 0);
                values.putNull("extra");
                boolean remove = false;
                // A row of type other than 3 whose file is remote (starts with http) or a cache_
                // file is kept only if blob keys exist for it. With a sid they come from the first
                // matching post, which must carry both keys; without a sid the row's own non-empty
                // extra is used. A row without them is dropped.
                if (type != 3) {
                    if (sid != null && sid.length() > 0) {
                        if (preview.startsWith("http") || preview.indexOf("cache_") >= 0
                                || content.startsWith("http") || content.indexOf("cache_") >= 0) {
                            ArrayList<MediaPost> sites = findSites(context, sid, -1, false);
                            MediaPost post = (sites != null && sites.size() > 0 ? sites.get(0) : null);
                            if (post != null && post.blobKey != null && post.blobKey.length() > 0 && post.originalBlobKey != null && post.originalBlobKey.length() > 0) {
                                // Stored as originalBlobKey:blobKey in the extra column.
                                extra = post.originalBlobKey + ":" + post.blobKey;
                                values.put("extra", extra);
                                remove = false;
                            } else
                                remove = true;
                        }
                    } else if (preview.startsWith("http") || preview.indexOf("cache_") >= 0
                            || content.startsWith("http") || content.indexOf("cache_") >= 0) {
                        if (extra != null && extra.length() > 0) {
                            values.put("extra", extra);
                            remove = false;
                        } else
                            remove = true;
                    }
                }
                if (remove) {
                    // Same step-back as the duplicate loop, since the list shrinks while it is
                    // being indexed.
                    toInsert.remove(i);
                    i -= 1;
                    size -= 1;
                }
            }
            if (toInsert.size() > 0) {
                ContentValues[] bulkInsert = bulkInsertPhotos(context, toInsert);
                resultValue = (bulkInsert != null ? bulkInsert.length : -1);
                if (resultValue > 0) {
                    int count = bulkInsert.length;
                    // copied_ids gets each row's old_id in batch order. Rows without one, such as
                    // the marker, leave -1 in the trailing slots.
                    long[] mediaIds = new long[resultValue];
                    ArrayList<ContentValues> newIds = new ArrayList<ContentValues>();
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        mediaIds[i] = -1;
                        values = bulkInsert[i];
                        if (values.containsKey("old_id")) {
                            mediaIds[index] = values.getAsLong("old_id");
                            index += 1;
                        }
                        if (values.containsKey("new_id")) {
                            long newId = values.getAsLong("new_id");
                            newIds.add(values);
                            values.put("_id", (newId));
                        }
                    }
                    serviceResult.resultCode = (resultValue);
                    serviceResult.extrasBundle.putLongArray("copied_ids", mediaIds);
                    serviceResult.extrasBundle.putParcelableArrayList("new_ids", newIds);

                } else {
                    serviceResult.resultCode = -1;
                }
            } else {
                serviceResult.resultCode = -1;
            }
        } else {
            serviceResult.resultCode = 0;
        }
        return serviceResult;
    }

    /**
     * Adds chosen images to one day of a calendar. mediaIds holds MediaStore ids, or file paths
     * when inFiles is set; then MediaStore is not queried, no copy is made and media is stored as
     * 0. Each row is placed on the given day, with its time chosen as described below, and all
     * rows are bulk inserted. After a successful insert the day is reloaded so the result can name
     * its leading row. Result code: the length of the inserted batch array, or -1 on failure.
     */
    public static ServiceResult addPhotos(Context context, ArrayList<String> mediaIds, long calendarId, int day, int time, boolean inFiles, double lat, double lng, int copyMode,
                                          boolean moveFiles, String tag, String withTag, String weather, int high, int low, int locType, String meta) {
        ServiceResult serviceResult;
        int resultValue = 0;
        ContentValues values = null;
        String indexContent = null;
        String indexPreview = null;
        String indexMedia = null;
        String indexPath = null;
        ContentValues[] bulkInsert = null;
        DayInfo newDay = null;
        int highTime = -1, highDay = -1;
        double maxLat = 360, maxLng = 360;
        long[] mediaIdsLong = null;
        String[] mediaPath = null;
        ArrayList<ContentValues> newIds = null;
        ArrayList<String> deleteFiles = new ArrayList<String>();
        HashSet<String> copiedFiles = new HashSet<String>();
        LongSparseArray<String> ids = new LongSparseArray<String>();
        try {
            String[] oProject = new String[]{"media"};
            // Duplicates are looked for only among rows already on the target day, using the
            // filters loadDayInfo uses.
            String sel = "day=" + day + " AND time!= 2400 AND calendar = " + calendarId + " AND (status<65536 OR status IS NULL)";
            String[] mProject = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
            HashSet<String> medias = new HashSet<String>();
            // File paths are never checked for duplicates, since the set is filled only for
            // MediaStore ids.
            if (!inFiles) {
                Cursor originalCursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, oProject, sel, null, "day DESC,manual DESC,time DESC, ctime DESC, _id DESC");
                if (originalCursor != null) {
                    if (originalCursor.moveToFirst()) {
                        do {
                            medias.add(originalCursor.getString(0));
                        } while (originalCursor.moveToNext());
                    }
                    originalCursor.close();
                }
            }

            Calendar calendar = GregorianCalendar.getInstance();
            Calendar todayCalendar = GregorianCalendar.getInstance();
            todayCalendar.setTimeInMillis(System.currentTimeMillis());
            // Current wall-clock time as hhmm, so 09:30 gives 930.
            int today = todayCalendar.get(Calendar.HOUR_OF_DAY) * 100 + todayCalendar.get(Calendar.MINUTE);
            ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>();
            StringBuilder builder = new StringBuilder();
            String preStorePath = StorageManager.getInstance().getStoragePath(true);
            Uri uri = null;
            Cursor mCursor = null;
            long id = -1;
            for (String mediaId : mediaIds) {
                if (!inFiles)
                    id = Long.parseLong(mediaId);
                else
                    id = -1;
                if (medias.contains(mediaId))
                    continue;
                // For file entries id stays -1, so no uri is built and no query is made.
                uri = (id > 0 ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) : null);
                mCursor = (!inFiles ? context.getContentResolver().query(uri, mProject, null, null, null) : null);
                // A MediaStore id that no longer resolves is skipped.
                if (!inFiles && (mCursor == null || !mCursor.moveToFirst())) {
                    if (mCursor != null)
                        mCursor.close();
                } else {
                    long date;
                    long added;
                    String path;
                    long updated = System.currentTimeMillis();
                    // A file entry is dated now, so its own day matches the target only when the
                    // target is the current day.
                    if (inFiles) {
                        date = updated;
                        added = updated;
                        path = mediaId;
                    } else {
                        path = mCursor.getString(0);
                        date = mCursor.getLong(1);
                        mCursor.getString(2);
                        added = mCursor.getLong(3) * 1000;
                        // lat and lng are the method parameters and are overwritten here. A file
                        // entry keeps whatever value they hold at that point in the loop.
                        if (mCursor.isNull(4))
                            lat = 360;
                        else
                            lat = mCursor.getDouble(4);
                        if (mCursor.isNull(5))
                            lng = 360;
                        else
                            lng = mCursor.getDouble(5);
                        mCursor.close();
                    }
                    if (date <= 0) {
                        date = added;
                    }
                    calendar.setTimeInMillis(date);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int dMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int entryDay = ((year * 100 + month + 1) * 100 + dMonth);
                    // an unset time takes the photo's own time on its day, otherwise the current time
                    if (day == entryDay) {
                        // time is the parameter itself, so a value set here stays for the rest of
                        // the loop. With time -1, a first photo taken at 14:05 on the target day
                        // sets 1405, and later entries use 1405 as well.
                        if (time == -1)
                            time = hour * 100 + minute;
                    } else if (time == -1) {
                        // A photo from another day is moved onto the target day.
                        entryDay = day;
                        time = today;
                    } else {
                        entryDay = day;
                    }
                    String preview = null;
                    String content;
                    if (inFiles) {
                        // File entries get a thumbnail only from createThumbFile.
                        preview = createThumbFile(context, new File(path), MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                        content = path;
                    } else {
                        boolean copyOk = false;
                        if (moveFiles) {
                            File copyFile = new File(path);
                            builder.setLength(0);
                            builder.append("photo");
                            builder.append('_');
                            builder.append(updated);
                            builder.append(copyFile.getName());
                            File storeFile = new File(preStorePath, builder.toString());
                            copyOk = StorageManager.getInstance().copyFile(copyFile, storeFile);
                            if (copyOk) {
                                ids.put(id, path);
                                path = storeFile.getAbsolutePath();

                                preview = createThumbFile(context, storeFile, MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                                copiedFiles.add(path);
                                if (preview != null && preview.length() > 0)
                                    copiedFiles.add(preview);
                            }
                        }
                        content = path;

                        // Same fallback chain as the sync methods: MediaStore micro thumbnail,
                        // then createThumbFile, then createMiniThumb.
                        if (!moveFiles || !copyOk) {
                            Cursor tCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, AppConstants.THUMBNAIL_PROJECTION);
                            if (tCursor != null) {
                                if (tCursor.moveToFirst()) {
                                    tCursor.getLong(0);
                                    preview = tCursor.getString(1);
                                }
                            }
                            if (tCursor != null) {
                                tCursor.close();
                            }
                            if (preview == null || preview.length() == 0) {
                                preview = createThumbFile(context, new File(path), MediaStore.Images.Thumbnails.MICRO_KIND, copyMode);
                            }
                            if (preview == null || preview.length() == 0) {
                                preview = createMiniThumb(context, calendarId, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            }
                        }
                    }

                    if (preview != null && content != null) {
                        ContentValues values2 = new ContentValues();
                        values2.put("preview", preview);
                        values2.put("content", content);
                        values2.put("path", path);
                        // File entries store media 0, which applyResult skips because it needs
                        // media above 0.
                        if (!inFiles)
                            values2.put("media", mediaId);
                        else
                            values2.put("media", (0));
                        values2.put("time", (time));
                        values2.put("day", (entryDay));
                        values2.put("month", (entryDay / 100));
                        values2.put("calendar", (calendarId));
                        values2.put("lat", lat);
                        values2.put("lng", lng);
                        values2.put("loc_type", (locType));
                        values2.put("mtime", updated / 1000 - 1252479600);
                        values2.put("ctime", updated / 1000 - 1252479600);
                        values2.put("manual", (0));
                        values2.put("cover", (-1));
                        values2.put("status", (0));
                        values2.put("type", (0));
                        values2.put("post_id", (-1));
                        if (weather != null) {
                            values2.put("weather", weather);
                            values2.put("h_temp", high);
                            values2.put("l_temp", low);
                        }
                        if (tag != null && tag.length() > 0)
                            values2.put("tags", tag);
                        if (meta != null)
                            values2.put("meta", meta);
                        else
                            values2.putNull("meta");

                        toInsert.add(values2);
                        resultValue += 1;
                        // values keeps the newest queued row, the same object that goes into the
                        // batch, so its new _id can be reported later.
                        if ((time > highTime && entryDay == highDay) || entryDay > highDay) {
                            indexMedia = (!inFiles ? mediaId : String.valueOf(-1));
                            maxLat = lat;
                            highTime = (time);
                            maxLng = lng;
                            highDay = (entryDay);
                            indexPreview = preview;
                            indexContent = content;
                            values = values2;
                            indexPath = path;
                        }
                    }
                }
                if (id != -1)
                    medias.add(mediaId);
            }

            if (resultValue > 0) {
                bulkInsert = bulkInsertPhotos(context, toInsert);
                if (bulkInsert == null) {
                    resultValue = -1;
                } else {
                    resultValue = bulkInsert.length;
                    if (resultValue > 0) {
                        newIds = new ArrayList<ContentValues>();
                        int len = bulkInsert.length;
                        if (moveFiles) {
                            mediaIdsLong = new long[len];
                            for (int i = 0; i < len; i++) {
                                mediaIdsLong[i] = -1;
                            }
                            mediaPath = new String[len];
                        } else {
                            mediaPath = null;
                            mediaIdsLong = null;
                        }

                        int index = 0;
                        for (int i = 0; i < len; i++) {
                            ContentValues v = bulkInsert[i];
                            if (v.containsKey("new_id")) {
                                long newId = v.getAsLong("new_id");
                                newIds.add(v);
                                v.put("_id", (newId));
                                if (v == values) {
                                    values.put("_id", (newId));
                                }
                                if (moveFiles && v.containsKey("media")) {
                                    long mediaId = v.getAsLong("media");
                                    String oPath = ids.get(mediaId);
                                    String path = v.getAsString("path");
                                    String preview = v.getAsString("preview");

                                    if (oPath != null) {
                                        mediaPath[index] = oPath;
                                        mediaIdsLong[index] = mediaId;
                                        index++;
                                    }
                                    copiedFiles.remove(path);
                                    copiedFiles.remove(preview);
                                }
                            }
                        }
                        // Reloads the day with the original day argument and tag filter, to learn
                        // which row now leads it.
                        newDay = loadDayInfo(context, day, calendarId, withTag);
                    }
                }
            }
            medias.clear();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            resultValue = -1;
        }
        // The day bundle is built only when the day has a leading row. Otherwise the result
        // carries only the code, the calendar id and, with copies, the delete lists.
        if (newDay != null && newDay.getId() > 0) {
            Bundle resultBundle = new Bundle();
            DayInfo.setDay(resultBundle, highDay);
            DayInfo.setTime(resultBundle, highTime);
            DayInfo.setLat(resultBundle, maxLat);
            DayInfo.setLng(resultBundle, maxLng);
            DayInfo.setUrl(resultBundle, indexContent);
            DayInfo.setPreview(resultBundle, indexPreview);
            DayInfo.setMedia(resultBundle, indexMedia);
            DayInfo.setType(resultBundle, 0);
            DayInfo.setPath(resultBundle, indexPath);
            // When the day's leading row is the newest added entry, with the same url, day and
            // time, its id is reported. Otherwise the newest inserted row's _id is used, or -1
            // when it has none.
            if (newDay.getUrl().equalsIgnoreCase(indexContent) && newDay.getDay() == highDay && highTime == newDay.getTime()) {
                DayInfo.setId(resultBundle, newDay.getId());
            } else if (values != null && values.containsKey("_id")) {
                DayInfo.setId(resultBundle, values.getAsLong("_id").longValue());
            } else {
                DayInfo.setId(resultBundle, -1L);
            }
            // resultCode and timestamp are set again at the end of the method, so they do not
            // depend on this constructor.
            serviceResult = new ServiceResult(newDay.getCalendar(), resultBundle);
            if (newIds != null && newIds.size() > 0)
                serviceResult.extrasBundle.putParcelableArrayList("new_ids", newIds);
        } else {
            serviceResult = new ServiceResult();
        }

        if (moveFiles) {
            if (mediaIdsLong != null) {
                serviceResult.extrasBundle.putLongArray("delete_ids", mediaIdsLong);
            }
            if (mediaPath != null) {
                serviceResult.extrasBundle.putStringArray("delete_path", mediaPath);
            }
            if (copiedFiles.size() > 0) {
                deleteFiles.addAll(copiedFiles);
                copiedFiles.clear();
            }
            serviceResult.extrasBundle.putStringArrayList("delete_files", deleteFiles);
            if (bulkInsert != null && bulkInsert.length > 0)
                serviceResult.extrasBundle.putParcelableArray("com.brilaro.PhotoMemes.fix", bulkInsert);
        }

        serviceResult.resultCode = (resultValue);
        serviceResult.timestamp = (calendarId);
        return serviceResult;
    }

    /**
     * Builds a file path under storePath from a prefix (audio for type 1, video for type 2, photo
     * otherwise), the calendar id, a random int that may be negative and the clock in seconds.
     * Edited files get an edited_ prefix. For example type 2, calendar 5, random -42 and seconds
     * 1000 give storePath/video_5_-42_1000.mp4. Nothing is created on disk.
     */
    public static String buildMediaPath(int type, long calendarId, boolean isEdit, String storePath) {
        int date = (int) (System.currentTimeMillis() / 1000);
        int lastNumber = random.nextInt();
        String name;
        String ext;
        if (type == 1) {
            name = "audio";
            ext = "m4a";
        } else if (type == 2) {
            name = "video";
            ext = "mp4";
        } else {
            name = "photo";
            ext = "jpg";
        }
        String path;
        if (!isEdit)
            path = String.format(Locale.US, "%s/%s_%d_%d_%d.%s", storePath, name, calendarId, lastNumber, date, ext);
        else
            path = String.format(Locale.US, "%s/edited_%s_%d_%d_%d.%s", storePath, name, calendarId, lastNumber, date, ext);
        return path;
    }

    /**
     * Builds a thumbnail path as dir/photo_<mediaId>_<random>_<seconds>_thumb.jpg, so id 12,
     * random 7 and seconds 1000 give photo_12_7_1000_thumb.jpg. A null thumbPath means
     * StorageManager's writable thumb directory.
     */
    public static String buildThumbPath(long mediaId, String thumbPath) {
        String path = null;
        if (thumbPath == null)
            thumbPath = StorageManager.getInstance().getWritableThumbDir();
        int date = (int) (System.currentTimeMillis() / 1000);
        int lastNumber = random.nextInt();
        path = String.format(Locale.US, "%s/%s_%d_%d_%d_thumb.%s", thumbPath, "photo", mediaId, lastNumber, date, "jpg");
        return path;
    }

    /**
     * Reads DATA of the MediaStore thumbnails row whose own _id equals mediaId, since the id is
     * appended to the thumbnails uri. Returns null when no such row exists.
     */
    public static String getThumbnailDataPath(Context context, long mediaId) {
        String path = null;

        String[] columns = new String[]{MediaStore.Images.Thumbnails.DATA};
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, mediaId);
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    /**
     * Returns the MediaStore thumbnail path of the given kind for an image. When MediaStore has no
     * row or an empty path, it builds one through createMiniThumb.
     */
    public static String getMiniThumbnailPath(Context context, long calendarId, long mediaId, int kind, String storePath) {
        String path = null;

        long id = -1;
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), mediaId, kind, AppConstants.THUMBNAIL_PROJECTION);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                path = cursor.getString(1);
            }
        }
        if (cursor != null)
            cursor.close();
        // id stays -1 when the query found no row.
        if (id == -1 || path == null || path.length() == 0) {
            path = createMiniThumb(context, calendarId, mediaId, kind, storePath);
        }
        return path;
    }

    /**
     * Asks MediaStore for a thumbnail bitmap and writes it as JPEG at quality 90 to a path from
     * buildThumbPath, creating the folder if needed. Returns that path, or null when there is no
     * folder, no bitmap or the write fails.
     */
    private static String createMiniThumb(Context context, long calendarId, long mediaId, int kind, String storePath) {
        String path = null;
        try {
            if (storePath == null)
                storePath = StorageManager.getInstance().getWritableThumbDir();
            if (storePath != null) {
                String thumbPath = buildThumbPath(mediaId, storePath);
                File thumb = new File(thumbPath);
                // A file already present at the built name is returned as is, without asking
                // MediaStore.
                if (thumb.exists()) {
                    path = thumbPath;
                } else {

                    Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, kind, null);

                    if (miniThumb != null) {
                        boolean outOk = true;

                        try {
                            File outDir = new File(storePath);
                            if (!outDir.exists())
                                outOk = outDir.mkdirs();
                            if (outOk) {
                                FileOutputStream fos = new FileOutputStream(thumbPath);
                                miniThumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                            } else {
                                thumbPath = null;
                            }
                        } catch (Exception e) {
                            thumbPath = null;
                        }
                        // The bitmap is recycled whether or not the write succeeded, and it is not
                        // used afterwards.
                        miniThumb.recycle();
                        path = thumbPath;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Writes the caller's bitmap as JPEG at quality 90 to storePath/<sMediaId>_thumb.jpg for
     * MICRO_KIND, or _mini.jpg otherwise, and returns the path. An existing file is returned
     * without writing, so a newer bitmap for the same id does not replace it. The bitmap is not
     * recycled here; it stays with the caller. Null when there is no folder, no bitmap or the
     * write fails.
     */
    public static String saveThumbBitmap(Context context, Bitmap bm, long mediaId, int kind, String storePath, String sMediaId) {
        String result = null;
        try {
            if (storePath == null)
                storePath = StorageManager.getInstance().getWritableThumbDir();
            if (storePath != null) {
                String thumbPath = null;
                if (kind == MediaStore.Images.Thumbnails.MICRO_KIND)
                    thumbPath = String.format(Locale.US, "%s/%s_thumb.jpg", storePath, sMediaId);
                else
                    thumbPath = String.format("%s/%s_mini.jpg", storePath, sMediaId);

                File thumb = new File(thumbPath);
                if (thumb.exists()) {
                    result = thumbPath;
                } else {

                    Bitmap miniThumb = bm;
                    if (miniThumb != null) {
                        boolean outOk = true;
                        try {
                            File outDir = new File(storePath);
                            if (!outDir.exists())
                                outOk = outDir.mkdirs();
                            if (outOk) {
                                FileOutputStream fos = new FileOutputStream(thumbPath);
                                miniThumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                            } else {
                                thumbPath = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            thumbPath = null;
                        }
                        result = thumbPath;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decodes an image file at reduced size, rotates it by its EXIF orientation, writes it as JPEG
     * at quality 90 into the writable thumb directory, and returns the path or null. The name is
     * the file name without its last four characters plus _thumb.jpg or _mini.jpg. Two source
     * files with the same name therefore share one thumbnail path, and the later write overwrites
     * the earlier one.
     */
    public static String createThumbFile(Context context, File oFile, int kind, int option) {
        String outPath = oFile.getName();
        // Drops a four-character extension such as .jpg, so IMG_1.jpg becomes IMG_1.
        outPath = outPath.substring(0, outPath.length() - 4);

        String thumbPath = StorageManager.getInstance().getWritableThumbDir();
        String result = null;
        if (thumbPath != null) {

            if (kind == MediaStore.Images.Thumbnails.MICRO_KIND)
                result = String.format(Locale.US, "%s/%s_thumb.jpg", thumbPath, outPath);
            else
                result = String.format("%s/%s_mini.jpg", thumbPath, outPath);

            Bitmap bitmap = null;

            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first decode pass reads only the dimensions, not the pixels.
                o.inJustDecodeBounds = true;
                FileInputStream fis = new FileInputStream(oFile);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();

                // option is the largest edge in pixels, -1 keeps the full size
                int scale = 1;
                // The sample size is the power of two whose log is nearest to that of longest edge
                // / option. With option 100, a 1600 x 1200 image gives log(100/1600)/log(0.5) = 4,
                // so 16. A 1000-pixel edge gives 3.32, rounded to 3, so 8, and the result can
                // still exceed option at 125 pixels.
                if (option != -1 && (o.outHeight > option || o.outWidth > option)) {
                    scale = (int) Math.pow(2, (int) Math.round(Math.log(option / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                }
                o.inSampleSize = scale;

                o.inJustDecodeBounds = false;
                o.inDither = false;
                o.inScaled = false;
                // Full 32-bit color with no density scaling, so the sample size alone sets the
                // output size.
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                fis = new FileInputStream(oFile);

                bitmap = BitmapFactory.decodeStream(fis, null, o);
                fis.close();
            } catch (Exception e) {
                // a file that cannot be decoded leaves bitmap null
            }

            if (bitmap != null) {
                String exifPath = oFile.getAbsolutePath();
                int orientationInDegrees = ImageFetcher.readExifRotation(exifPath);
                if (orientationInDegrees != 0) {
                    // Only rotated images go through transformBitmap, which also fits them within
                    // option by option with CENTER_INSIDE. Images that need no rotation keep their
                    // sampled size.
                    bitmap = ImageFetcher.transformBitmap(bitmap, option, option, ImageView.ScaleType.CENTER_INSIDE, orientationInDegrees, 0.0f, -1, -1);
                }
                try {
                    FileOutputStream fos = new FileOutputStream(result);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                // Recycled after writing, since only the path is returned.
                bitmap.recycle();
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Lists every skins row as name, label, type and _id, ordered by type and then name. Returns
     * an empty list when there are no rows or the query fails.
     */
    public static ArrayList<ContentValues> listLabels(Context context) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        try {
            String[] proj = new String[]{"_id", "name", "label", "type"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SkinsTable.contentUri, proj, null, null, "type ASC,name ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String label = cursor.getString(2);
                    int type = cursor.getInt(3);

                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("label", label);
                    values.put("type", (type));
                    values.put("_id", (id));
                    results.add(values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Reads the alert table: rows with the given no_id, newest day and time first, converted
     * through cursorToPhotoValues. Rows whose active is -1 are left out.
     */
    public static ArrayList<ContentValues> listPhotosByNoId(Context context, int noId) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        String sel = "no_id=?";
        String[] selArgs = new String[]{String.valueOf(noId)};
        String orderBy = "day DESC, time DESC";
        try {
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, null, sel, selArgs, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = cursorToPhotoValues(cursor);
                        if (values.getAsInteger("active") != -1)
                            results.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Lists posts with the given sid, newest mtime first. sites must be 256, or 256 or 257 when
     * album is true. A siteId other than -1 is matched against the type column. Returns null, not
     * an empty list, when shareId is null, nothing matches, or the query throws before the first
     * row.
     */
    public static ArrayList<MediaPost> findSites(Context context, String shareId, int siteId, boolean album) {
        ArrayList<MediaPost> result = null;
        if (shareId == null)
            return result;
        try {
            String sel;
            String[] selArgs;
            if (siteId != -1) {
                if (album) {
                    sel = String.format(Locale.US, "%s = ? AND %s =? AND (%s = ? OR %s = ?) ", "sid", "type", "sites", "sites");
                    selArgs = new String[]{shareId, String.valueOf(siteId), String.valueOf(256), String.valueOf(257)};
                } else {
                    sel = String.format(Locale.US, "%s = ? AND %s =? AND %s = ? ", "sid", "type", "sites");
                    selArgs = new String[]{shareId, String.valueOf(siteId), String.valueOf(256)};
                }
            } else {
                if (!album) {
                    sel = String.format(Locale.US, "%s = ? AND %s = ? ", "sid", "sites");
                    selArgs = new String[]{shareId, String.valueOf(256)};
                } else {
                    sel = String.format(Locale.US, "%s = ?  AND (%s = ? OR %s = ?) ", "sid", "sites", "sites");
                    selArgs = new String[]{shareId, String.valueOf(256), String.valueOf(257)};
                }
            }
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PostsTable.contentUri, null, sel, selArgs, "mtime DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MediaPost post = new MediaPost();
                        post.fromCursor(cursor);
                        if (result == null)
                            result = new ArrayList<MediaPost>();
                        result.add(post);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists alert rows through cursorToPhotoValues, in no particular order: all rows, or only
     * those with active = 1 when onlyActive is set.
     */
    public static ArrayList<ContentValues> listPhotos(Context context, boolean onlyActive) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        String sel = "active=?";
        String[] selArgs = new String[]{String.valueOf(1)};
        String orderBy = null;
        try {
            Cursor cursor = null;
            if (!onlyActive) {
                cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, null, null, null, orderBy);
            } else {
                cursor = context.getContentResolver().query(PhotoCalendarContract.AlertTable.contentUri, null, sel, selArgs, orderBy);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = cursorToPhotoValues(cursor);
                        results.add(values);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Applies tag edits in one batch. It deletes tags in removes, renames tags in updates (old
     * name to new name), inserts tags in adds with total 1, and rewrites every photo's
     * comma-separated tags to match. tags maps current names to row ids, with -1 for defaults not
     * yet stored; those are never deleted or renamed. Errors are printed, and the freshly loaded
     * tag map is returned either way.
     */
    public static HashMap<String, Long> syncTags(Context context, HashMap<String, String> updates, HashSet<String> adds, HashSet<String> removes, HashMap<String, Long> tags) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Uri uri = PhotoCalendarContract.TagsTable.contentUri;
            if (removes != null && removes.size() > 0) {
                Iterator<String> it = removes.iterator();
                Long id = null;
                while (it.hasNext()) {
                    String tag = it.next();
                    id = tags.get(tag);
                    if (id != null && id != -1)
                        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, id)).build());
                }
            }

            // Renames run only when at least one tag is known, and each looks up its id by the old
            // name.
            if (tags.size() > 0 && updates != null && updates.size() > 0) {
                Iterator<Map.Entry<String, String>> it = updates.entrySet().iterator();
                Map.Entry<String, String> entry = null;
                String tag = null;
                Long id = null;
                while (it.hasNext()) {
                    entry = it.next();
                    tag = entry.getValue();
                    id = tags.get(entry.getKey());
                    if (id != null && id != -1)
                        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, id)).withValue("name", tag).build());
                }
            }
            if (adds != null && adds.size() > 0) {
                Iterator<String> it = adds.iterator();
                Long id = null;
                while (it.hasNext()) {
                    String tag = it.next();
                    id = tags.get(tag);
                    if (id == null || id == -1)
                        operations.add(ContentProviderOperation.newInsert(uri).withValue("name", tag).withValue("total", (1)).build());
                }
            }

            // Photo tag strings change only for removes or renames. Adds do not touch any photo.
            if ((removes != null && removes.size() > 0) || (updates != null && updates.size() > 0)) {
                String[] projection = new String[]{"_id", "tags"};
                String sel = "tags IS NOT NULL ";
                Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, sel, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        StringBuilder builder = new StringBuilder();
                        do {
                            long id = cursor.getLong(0);
                            String currentTags = cursor.getString(1);
                            // The split is on commas with no trimming, so " b" and "b" are
                            // different tags.
                            String[] split = (currentTags.length() > 0 ? currentTags.split(",") : null);
                            if (split != null) {
                                int len = split.length;
                                boolean updateCurrent = false;
                                for (int i = 0; i < len; i++) {
                                    String tag = split[i];
                                    // Either may be null: TagView hands no renames until one is made.
                                    if (removes != null && removes.contains(tag)) {
                                        split[i] = null;
                                        updateCurrent = true;
                                    } else if (updates != null && updates.containsKey(tag)) {
                                        split[i] = updates.get(tag);
                                        updateCurrent = true;
                                    }
                                }
                                // Worked case: "a,b,c" with removes {b} and updates {c: d} becomes
                                // "a,d". Rows where no tag changed get no operation.
                                if (updateCurrent) {
                                    builder.setLength(0);
                                    for (int i = 0; i < len; i++) {
                                        String tag = split[i];
                                        if (tag != null) {
                                            if (builder.length() > 0)
                                                builder.append(',');
                                            builder.append(tag);
                                        }
                                    }

                                    Uri pUri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, id);
                                    // When every tag was removed the column is set to NULL rather
                                    // than an empty string.
                                    if (builder.length() > 0)
                                        operations.add(ContentProviderOperation.newUpdate(pUri).withValue("tags", builder.toString()).build());
                                    else {
                                        ContentValues values = new ContentValues();
                                        values.putNull("tags");
                                        operations.add(ContentProviderOperation.newUpdate(pUri).withValues(values).build());
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            // Deletes, renames, inserts and photo rewrites all go in this one batch, in that
            // order.
            if (operations.size() > 0) {
                try {
                    context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loadTags(context);
    }


    /**
     * Removes from the given set every content, path and preview value used by a photos row of the
     * type, or of any type except 3 when type is -1, across all calendars. Returns the same set,
     * now holding only paths that no such row uses.
     */
    public static HashSet<String> removeUsedPaths(Context context, int type, HashSet<String> paths) {
        String[] projection = new String[]{"content", "path", "preview"};
        String sel;
        String[] selArgs = new String[1];
        if (type == -1) {
            sel = "type != ? ";
            selArgs[0] = String.valueOf(3);
        } else {
            sel = "type = ? ";
            selArgs[0] = String.valueOf(type);
        }
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, sel, selArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String valueC = null, valueP = null, valueT = null;
                do {
                    valueC = cursor.getString(0);
                    valueP = cursor.getString(1);
                    valueT = cursor.getString(2);
                    if (valueC != null)
                        paths.remove(valueC);
                    if (valueP != null)
                        paths.remove(valueP);
                    if (valueT != null)
                        paths.remove(valueT);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return paths;
    }

    /**
     * Deletes photo rows by id in one batch. Alerts and posts are left untouched, unlike
     * deletePhoto, and failures are only printed.
     */
    public static void deletePhotos(Context context, ArrayList<Long> dayMedias) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (Long media : dayMedias) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, media)).build());
            }
            context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each new tag in lowercase with total 1. A tag is skipped if it starts and ends with
     * #, or is already known as written or in lowercase; Beach is stored as beach unless Beach or
     * beach exists. While the table has no visible tags, the default names returned by loadTags
     * also count as known.
     */
    public static void insertTags(Context context, HashSet<String> newTags) {
        HashMap<String, Long> tags = loadTags(context);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Iterator<String> it = newTags.iterator();
        String lowTag = null;
        while (it.hasNext()) {
            String tag = it.next();
            lowTag = tag.toLowerCase();
            // A tag made only of # characters, such as "#", also starts and ends with # and is
            // skipped.
            if ((tag.startsWith("#") && tag.endsWith("#")) || tags.containsKey(tag) || tags.containsKey(lowTag))
                continue;

            if (tag != null && tag.length() > 0) {
                operations.add(ContentProviderOperation.newInsert(PhotoCalendarContract.TagsTable.contentUri).withValue("name", lowTag).withValue("total", (1)).build());
            }
        }
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves a photo to another day, with month set to day/100. It clears manual and cover, so the
     * photo no longer leads its day by manual choice. Returns true when a row was updated.
     */
    public static boolean updatePhotoDay(Context context, long mediaId, int day, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("day", day);
            values.put("month", day / 100);
            values.put("mtime", mtime);
            values.put("manual", 0);
            values.put("cover", (-1));
            values.put("edit_time", editTime);
            values.put("status", 0);
            String sel = "_id = " + mediaId;
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            if (context.getContentResolver().update(uri, values, null, null) > 0)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes one photo row and its alerts in one batch. With a sid, its posts are also handled:
     * posts with sites 256 and type other than 4 are kept but get status 65536 and media -1, and
     * posts with other sites values are deleted. The two post selections differ only in sites =
     * versus !=, so their order does not change the outcome. After success the alert for this id
     * is cancelled, with the id narrowed to int.
     */
    public static boolean deletePhoto(Context context, long mediaId, long calendarId, String sid) {
        boolean result = false;
        try {
            // Alerts are linked to a photo through their media column.
            String delete = "media = " + mediaId;
            Uri mediaUri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(mediaUri);
            ContentProviderOperation.Builder alertBuilder = ContentProviderOperation.newDelete(PhotoCalendarContract.AlertTable.contentUri).withSelection(delete, null);
            operations.add(builder.build());
            operations.add(alertBuilder.build());
            if (sid != null) {
                String[] selSites = {String.valueOf(mediaId), sid, String.valueOf(256), String.valueOf(4)};
                ContentValues values = new ContentValues();
                values.put("status", 65536);
                values.put("media", (-1));
                ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newUpdate(PhotoCalendarContract.PostsTable.contentUri)
                        .withSelection("(media = ? OR sid = ?) AND sites = ?  AND type != ?", selSites).withValues(values);
                ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(PhotoCalendarContract.PostsTable.contentUri)
                        .withSelection("(media = ? OR sid = ?) AND sites != ? AND type != ?", selSites);
                operations.add(updateBuilder.build());
                operations.add(deleteBuilder.build());
            }
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null) {
                AlertManager.cancelAlert(context, -1L, (int) mediaId);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Makes a photo the manual pick of its day by storing mtime in manual, which loadDayInfo sorts
     * first. A pick with manual 500 beats an older pick with 300 even without the reset. With
     * resetPrevious set and a different previousId, that row's manual goes back to 0 in the same
     * batch. Returns true when the batch returns.
     */
    public static boolean updateManual(Context context, long mediaId, long previousId, boolean resetPrevious, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("manual", mtime);
            values.put("mtime", mtime);
            values.put("cover", (-1));
            values.put("status", 0);
            values.put("edit_time", editTime);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId)).withValues(values).build());
            // Nothing is reset when previousId is the same row, since the reset would undo the new
            // pick.
            if (previousId != mediaId && resetPrevious) {
                ContentValues previous = new ContentValues();
                previous.put("manual", 0);
                previous.put("mtime", mtime);
                previous.put("cover", (-1));
                previous.put("status", 0);
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, previousId)).withValues(previous).build());
            }
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Empties a calendar without deleting its row. photosOnly limits the delete to photo rows of
     * type 0 and alerts of type 1; otherwise every photo and alert of the calendar goes. With a
     * sid, posts linked by calendar id or by albums = sid are updated to status 65536 and media -1
     * when sites is 256, and deleted otherwise. The full clear leaves type 4 posts out of both.
     * Returns false on any failure.
     */
    public static boolean clearCalendar(Context context, long calendarId, boolean photosOnly, String sid) {
        boolean result = true;
        try {
            String photoSel;
            String[] photoArgs;
            String alertSel;
            String[] alertArgs;
            if (photosOnly) {
                photoArgs = new String[]{String.valueOf(calendarId), String.valueOf(0)};
                alertArgs = new String[]{String.valueOf(calendarId), String.valueOf(1)};
                photoSel = "calendar = ? AND type = ?";
                alertSel = "calendar =  ? AND type = ?";
            } else {
                photoArgs = new String[]{String.valueOf(calendarId)};
                alertArgs = new String[]{String.valueOf(calendarId)};
                photoSel = "calendar = ?";
                alertSel = "calendar =  ? ";
            }
            // Read before the batch, because once the alerts are deleted their no_id values can no
            // longer be found for cancelling.
            LongSparseArray<Integer> noIds = queryNoIdsByCalendar(context, calendarId, photosOnly ? 1 : -1);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newDelete(PhotoCalendarContract.PhotosTable.contentUri).withSelection(photoSel, photoArgs).build());
            operations.add(ContentProviderOperation.newDelete(PhotoCalendarContract.AlertTable.contentUri).withSelection(alertSel, alertArgs).build());
            if (sid != null) {
                ContentValues values = new ContentValues();
                values.put("status", 65536);
                values.put("media", (-1));
                String updateSel;
                String[] updateArgs;
                String deleteSel;
                String[] deleteArgs;
                if (photosOnly) {
                    updateSel = "(calendar = ? OR albums = ? ) AND type = ? AND sites = ? ";
                    updateArgs = new String[]{String.valueOf(calendarId), sid, String.valueOf(0), String.valueOf(256)};
                    deleteSel = "(calendar = ? OR albums = ? ) AND type = ? AND sites != ? ";
                    deleteArgs = new String[]{String.valueOf(calendarId), sid, String.valueOf(0), String.valueOf(256)};
                } else {
                    updateSel = "(calendar = ? OR albums = ? ) AND sites = ? AND type != ?";
                    updateArgs = new String[]{String.valueOf(calendarId), sid, String.valueOf(256), String.valueOf(4)};
                    deleteSel = "(calendar = ? OR albums = ? ) AND sites != ? AND type != ?";
                    deleteArgs = new String[]{String.valueOf(calendarId), sid, String.valueOf(256), String.valueOf(4)};
                }
                operations.add(ContentProviderOperation.newUpdate(PhotoCalendarContract.PostsTable.contentUri).withSelection(updateSel, updateArgs).withValues(values).build());
                operations.add(ContentProviderOperation.newDelete(PhotoCalendarContract.PostsTable.contentUri).withSelection(deleteSel, deleteArgs).build());
            }
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results == null) {
                calendarId = -1;
            } else if (noIds != null && noIds.size() > 0) {
                // Scheduled alerts are cancelled only after the batch has returned.
                AlertManager.cancelAlerts(context, noIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
            calendarId = -1;
        }
        if (calendarId == -1)
            result = false;
        return result;
    }

    /**
     * Sets a photo's tags string, NULL when tags is null or empty, along with mtime, edit_time and
     * status 0. Returns true when the batch returns. The tags table is not changed here; syncTags
     * and insertTags handle that.
     */
    public static boolean updateTags(Context context, long media, String tags, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            if (tags != null && tags.length() > 0)
                values.put("tags", tags);
            else
                values.putNull("tags");
            values.put("mtime", mtime);
            values.put("edit_time", editTime);
            values.put("status", 0);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, media);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finishes an import that copied files, using the extras of a sync or addPhotos result. It
     * reads the inserted rows, the leftover copies under delete_files, and the delete_ids and
     * delete_path arrays, which must both be present and equally long. Each inserted row with _id
     * and media above 0 and a known original gets two provider updates. If they apply, the listed
     * files and originals are deleted, then the originals' MediaStore rows. Returns false only
     * when the provider updates fail.
     */
    public static boolean applyResult(Context context, ServiceResult result) {
        boolean apply = true;
        ContentValues[] ok = (ContentValues[]) result.extrasBundle.getParcelableArray("com.brilaro.PhotoMemes.fix");
        ArrayList<String> deletes = result.extrasBundle.getStringArrayList("delete_files");
        long[] deleteIds = result.extrasBundle.getLongArray("delete_ids");
        String[] deletePath = result.extrasBundle.getStringArray("delete_path");
        LongSparseArray<String> dPath = new LongSparseArray<String>();
        // Pairs ids with original paths, skipping the -1 and null slots the sync methods leave at
        // the end.
        for (int i = 0, len = deleteIds.length; i < len; i++) {
            if (deletePath[i] != null && deleteIds[i] != -1)
                dPath.put(deleteIds[i], deletePath[i]);
        }
        String[] selArgs = null;
        if (ok != null) {
            if (ok.length > 0) {
                String value = null, path = null, pre = null;
                long id = -1, mediaId = -1;
                ArrayList<ContentProviderOperation> delMedia = new ArrayList<ContentProviderOperation>();
                ArrayList<ContentProviderOperation> updateMedia = new ArrayList<ContentProviderOperation>();

                for (ContentValues v : ok) {
                    if (v == null) {
                        continue;
                    }
                    id = (v.containsKey("_id") ? v.getAsLong("_id") : -1);
                    if (id <= 0) {
                        continue;
                    }
                    mediaId = (v.containsKey("media") ? v.getAsLong("media") : -1);
                    if (mediaId <= 0)
                        continue;
                    value = v.getAsString("media");
                    path = v.getAsString("path");
                    pre = v.getAsString("preview");
                    String back = dPath.get(mediaId);
                    if (back == null)
                        continue;
                    // Rows for this media whose content is something else get only preview and
                    // path moved to the copy. The row whose content is still the original also
                    // gets content moved. value is media as a string and back is the original
                    // path.
                    String sel = "media = ? AND content != ?";
                    selArgs = new String[]{value, back};
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PhotoCalendarContract.PhotosTable.contentUri)
                            .withSelection(sel, selArgs).withValue("preview", pre).withValue("path", path);
                    ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newUpdate(PhotoCalendarContract.PhotosTable.contentUri)
                            .withSelection("media = ? AND content = ?", selArgs).withValue("preview", pre).withValue("path", path).withValue("content", path);
                    updateMedia.add(builder.build());
                    updateMedia.add(contentBuilder.build());
                    delMedia.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)).build());
                    if (deletes == null) {
                        deletes = new ArrayList<String>();
                    }
                    // The original file joins the delete list after any leftover copies.
                    deletes.add(back);
                }
                if (updateMedia.size() > 0 || delMedia.size() > 0) {
                    try {
                        // Files and MediaStore rows are removed only after the rows point at the
                        // copies, so a failed update does not leave rows naming deleted files.
                        apply = (updateMedia.size() > 0
                                ? context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", updateMedia) != null
                                : true);
                    } catch (RemoteException e) {
                        apply = false;
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        apply = false;
                        e.printStackTrace();
                    } catch (Exception e) {
                        apply = false;
                        e.printStackTrace();
                    }
                    if (apply) {
                        try {
                            if (deletes != null) {
                                for (String delete : deletes) {
                                    if (delete != null)
                                        new File(delete).delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (delMedia.size() > 0) {
                                // The MediaStore deletes go through a client of the MediaStore
                                // provider, separate from the app provider batch. A failure there
                                // is only printed and does not change the result.
                                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                if (client != null) {
                                    client.applyBatch(delMedia);
                                    client.release();
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        dPath.clear();
        System.gc();
        return apply;
    }

    /**
     * Sets or clears a photo's label, with mtime, edit_time and status 0. Returns true when the
     * batch returns.
     */
    public static boolean updateLabel(Context context, String label, long mediaId, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("mtime", mtime);
            if (label != null)
                values.put("label", label);
            else
                values.putNull("label");
            values.put("edit_time", editTime);
            values.put("status", 0);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts each name/value pair as a new settings row in one batch, without checking for
     * existing names as saveSetting does. Returns true when no exception occurred, including for
     * an empty map, and false otherwise without printing.
     */
    public static boolean insertSettings(Context context, HashMap<String, String> settings) {
        boolean result = false;
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Iterator<String> it = settings.keySet().iterator();
            String name = null, value = null;
            while (it.hasNext()) {
                name = it.next();
                value = settings.get(name);
                operations.add(ContentProviderOperation.newInsert(PhotoCalendarContract.SettingsTable.contentUri).withValue("name", name).withValue("value", value).build());
            }
            if (operations.size() > 0)
                context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Inserts photo rows with one bulkInsert and then tags each row with its new id. It appends a
     * marker row of type -1 whose extra is a batch id: a random int and the clock in milliseconds,
     * e.g. -42_1000. When the insert count is positive, it applies one identical insert to
     * fakeUri/<batch id> per array slot. The id in the i-th result uri becomes new_id of the i-th
     * row, so results must come back one per slot in array order, or no ids are set. Returns the
     * array with the marker last, or null when the insert reported 0 or threw.
     */
    public static ContentValues[] bulkInsertPhotos(Context context, ArrayList<ContentValues> all) {
        ContentValues[] bulkInsert = null;
        int resultValue = 0;
        ContentValues values = null;
        String bulkId = String.format(Locale.US, "%d_%s", random.nextInt(), String.valueOf(System.currentTimeMillis()));
        // One extra slot for the marker row.
        bulkInsert = new ContentValues[all.size() + 1];
        int index = 0;
        for (Iterator<ContentValues> i = all.iterator(); i.hasNext(); ) {
            values = i.next();
            bulkInsert[index] = values;
            index += 1;
        }
        // a trailing marker row tags this batch so the new row ids can be read back
        int batchIndex = index;
        values = new ContentValues();
        values.put("type", -1);
        values.put("extra", String.valueOf(bulkId));
        bulkInsert[batchIndex] = values;
        // Empties the caller's list, so callers must read rows from the returned array instead.
        all.clear();

        try {
            resultValue = context.getContentResolver().bulkInsert(PhotoCalendarContract.PhotosTable.contentUri, bulkInsert);
        } catch (Exception e) {
            e.printStackTrace();
            resultValue = 0;
        }
        try {
            if (resultValue > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                int batchSize = bulkInsert.length;
                // The same built operation is added once per slot, the marker's included, so
                // results.length can equal the array length.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Uri.withAppendedPath(PhotoCalendarContract.PhotosTable.fakeUri, bulkId)).withValue("extra", bulkId);
                for (int count = 0; count < batchSize; count++) {
                    operations.add(builder.build());
                }
                ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
                int len = bulkInsert.length;
                index = 0;
                if (results != null && results.length == len) {
                    for (; index < len; index += 1) {
                        values = bulkInsert[index];
                        // A row that already carries new_id keeps it. A null result or uri leaves
                        // the row without one.
                        if (!values.containsKey("new_id") && results[index] != null && results[index].uri != null) {
                            values.put("new_id", ContentUris.parseId(results[index].uri));
                        }
                    }
                }
            } else {
                // null tells callers that the insert failed.
                bulkInsert = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bulkInsert;
    }

    /**
     * Sets active on one alert row. Returns alertId whether or not a row was updated or an error
     * occurred. listPhotos with onlyActive selects active = 1, and listPhotosByNoId leaves out
     * rows with -1.
     */
    public static long setAlertActive(Context context, long alertId, int active) {
        try {
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
            ContentValues values = new ContentValues();
            values.put("active", (active));
            context.getContentResolver().update(uri, values, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertId;
    }


    /**
     * Updates a weather row by id, or inserts one when weatherId is -1. Returns the id, or -1 on
     * exception, without checking the update count.
     */
    public static long saveWeather(Context context, long weatherId, ContentValues values) {
        long result = -1;
        try {
            if (weatherId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.WeatherTable.contentUri, weatherId);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.WeatherTable.contentUri, values);
                weatherId = ContentUris.parseId(uri);
            }
            result = weatherId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * The same upsert for the sites table. As in saveUser, an update that touches no rows returns
     * -1.
     */
    public static long saveAccount(Context context, ContentValues values, long webId) {
        long result = -1;
        try {
            if (webId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.SitesTable.contentUri, webId);
                int ok = context.getContentResolver().update(uri, values, null, null);
                if (ok <= 0)
                    webId = -1;
            } else {
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.SitesTable.contentUri, values);
                webId = ContentUris.parseId(uri);
            }
            result = webId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public static long saveEncryptedSetting(Context context, String name, String value) {
        long result = -1;
        try {
            String sel = "name = ?";
            String[] selArgs = new String[]{String.valueOf(name)};
            String[] projection = new String[]{"_id"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SystemTable.contentUri, projection, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", licenseObfuscator.obfuscate(value));
            if (result != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.SystemTable.contentUri, result);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // time is set only on insert, so later updates keep the first write's time.
                // getUserState measures the row's age from it.
                values.put("time", System.currentTimeMillis());
                Uri uri = context.getContentResolver().insert(PhotoCalendarContract.SystemTable.contentUri, values);
                result = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the weather row of a day with the latest time, holding _id, code, current, time,
     * high and low as longs plus day. Returns null when there is no row or on error.
     */
    public static ContentValues loadWeather(Context context, int day) {
        ContentValues result = null;
        try {
            String[] proj = new String[]{"_id", "code", "current", "high", "low", "time",};

            String sel = "day = " + day;
            String orderBy = "time DESC";
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.WeatherTable.contentUri, proj, sel, null, orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ContentValues();
                DatabaseUtils.cursorLongToContentValues(cursor, "_id", result);
                DatabaseUtils.cursorLongToContentValues(cursor, "code", result);
                DatabaseUtils.cursorLongToContentValues(cursor, "current", result);
                DatabaseUtils.cursorLongToContentValues(cursor, "time", result);
                DatabaseUtils.cursorLongToContentValues(cursor, "high", result);
                DatabaseUtils.cursorLongToContentValues(cursor, "low", result);

                result.put("day", (day));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Looks up a calendar by id when it is not -1, else the newest by ctime with the given sid.
     * Returns null with neither key, with no match, or on error.
     */
    public static Album findAlbum(Context context, long calendarId, String sid) {
        Album result = null;
        Uri uri = null;
        String sel = null;
        String[] selArgs = null;
        try {
            if (calendarId != -1) {
                uri = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, calendarId);
            } else if (sid != null) {
                uri = PhotoCalendarContract.CalendarsTable.contentUri;
                sel = "sid = ?";
                selArgs = new String[]{sid};
            }

            if (uri != null) {
                Cursor cursor = context.getContentResolver().query(uri, null, sel, selArgs, "ctime DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = new Album();
                        result.fromCursor(cursor);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Returns the file path (DATA) of a MediaStore image id, or null when the image has no row.
     */
    public static String getMediaDataPath(Context context, long mediaId) {
        String path = null;
        String[] columns = new String[]{MediaStore.Images.Media.DATA};
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    /**
     * Returns content of the first post with the given sid and sites 256, or null when there is
     * none.
     */
    public static String findSiteContent(Context context, String sid) {
        String path = null;
        String[] projection = new String[]{"content"};
        String sel = String.format(Locale.US, "%s = ? AND %s = ? ", "sid", "sites");
        String[] selArgs = new String[]{sid, String.valueOf(256)};
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PostsTable.contentUri, projection, sel, selArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Lists calendars with type below 65536 as name, skin, type, _id, post_id and owner (when
     * set), ordered by type and then name.
     */
    public static ArrayList<ContentValues> listAlbums(Context context) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        try {
            String[] proj = new String[]{"_id", "name", "skin", "type", "post_id", "owner"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, proj, "type < 65536", null, "type ASC,name ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    int skin = cursor.getInt(2);
                    int type = cursor.getInt(3);
                    long postId = cursor.getLong(4);
                    String owner = cursor.getString(5);

                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("skin", (skin));
                    values.put("type", (type));
                    values.put("_id", (id));
                    values.put("post_id", (postId));
                    if (owner != null)
                        values.put("owner", owner);
                    results.add(values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * True when the system table has a row named verify with a non-null value. Any value counts;
     * it is not decoded.
     */
    private static boolean isVerified(Context context) {
        boolean result = false;
        try {
            String[] proj = new String[]{"value", "time"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SystemTable.contentUri, proj, "name = 'verify'", null, null);
            String value = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
                cursor.close();
            }
            result = (value != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets a photo's time (hhmm) with mtime, edit_time and status 0, leaving its day unchanged.
     * Returns true when the batch returns.
     */
    public static boolean updatePhotoTime(Context context, long mediaId, int time, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("time", time);
            values.put("mtime", mtime);
            values.put("edit_time", editTime);
            values.put("status", 0);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null description is stored as an empty string, not NULL.
     */
    public static boolean updatePhotoDescription(Context context, String desc, long mediaId, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            if (desc != null)
                values.put("desc", desc);
            else
                values.put("desc", "");
            values.put("edit_time", editTime);
            values.put("status", (0));
            values.put("mtime", mtime);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces content, preview and path, and copies path into attr too, so type 3 rows read the
     * new path as their attr in loadDayInfo and commitPhotos. Unlike the other single-photo
     * updaters here, status is not reset.
     */
    public static boolean updatePhotoContent(Context context, String content, String preview, String path, long mediaId, int mtime, String editTime) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("preview", preview);
            values.put("path", path);
            values.put("attr", path);
            values.put("mtime", (mtime));
            values.put("edit_time", editTime);
            Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);
            operations.add(builder.build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Deletes several photos, as deletePhoto does for one, in a single batch. Each entry needs _id
     * and may carry sid. Alerts are cancelled for every id only once the batch returns. Returns
     * false on any exception, which is not printed.
     */
    public static boolean deletePhotosAndSites(Context context, ArrayList<ContentValues> medias) {
        boolean result = false;
        ContentValues sites_values = new ContentValues();
        sites_values.put("status", 65536);
        sites_values.put("media", (-1));
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int index = 0;
        int mediaIds[] = new int[medias.size()];
        for (ContentValues values : medias) {
            long mediaId = values.getAsLong("_id");
            mediaIds[index] = (int) mediaId;
            index += 1;
            String shareId = values.getAsString("sid");
            Uri mediaUri;
            String delete;
            mediaUri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, mediaId);
            delete = "media = " + mediaId;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(mediaUri);
            ContentProviderOperation.Builder alertbuilder = ContentProviderOperation.newDelete(PhotoCalendarContract.AlertTable.contentUri).withSelection(delete, null);
            operations.add(builder.build());
            operations.add(alertbuilder.build());
            // With a sid the post delete comes before the update here, the reverse of deletePhoto.
            // The selections are disjoint on sites, so the outcome is the same.
            if (shareId != null) {
                String[] selSites = {String.valueOf(mediaId), shareId, String.valueOf(256), String.valueOf(4)};
                builder = ContentProviderOperation.newUpdate(PhotoCalendarContract.PostsTable.contentUri).withSelection("(media = ? OR sid = ?) AND sites = ? AND type != ?", selSites).withValues(sites_values);
                operations.add(ContentProviderOperation.newDelete(PhotoCalendarContract.PostsTable.contentUri).withSelection("(media = ? OR sid = ?) AND sites != ? AND type != ?", selSites).build());
                operations.add(builder.build());
            }
        }
        try {
            ContentProviderResult[] results = (context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations));
            if (results != null) {
                for (int id : mediaIds) {
                    AlertManager.cancelAlert(context, -1L, id);
                }
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Updates the value of each named setting in one batch. Names with no row are not created.
     * Returns true unless an exception occurs.
     */
    public static boolean updateSettings(Context context, HashMap<String, String> settings) {
        boolean result = false;
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Iterator<String> it = settings.keySet().iterator();
            String name = null, value = null;
            while (it.hasNext()) {
                name = it.next();
                value = settings.get(name);
                operations.add(ContentProviderOperation.newUpdate(PhotoCalendarContract.SettingsTable.contentUri).withSelection("name = ?", new String[]{name}).withValue("value", value).build());
            }
            if (operations.size() > 0) {
                context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Replaces preview in every photo row whose preview equals previewPath, across all calendars.
     * Returns the number of rows changed, or 0 on error.
     */
    public static int saveThumbnailPath(Context context, String previewPath, String value) {
        int result = 0;
        String[] selArgs = new String[]{previewPath};
        ContentValues values = new ContentValues();
        values.put("preview", value);
        try {
            result = context.getContentResolver().update(PhotoCalendarContract.PhotosTable.contentUri, values, "preview = ?", selArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes a calendar with its photos and alerts in one batch, removing the calendar row last.
     * With a siteId, posts of the calendar or with albums = siteId are deleted except type 4, then
     * rows with sid = siteId are detached. Returns calendarId, or -1 on failure. Alerts are
     * cancelled after success, using no_id values read beforehand.
     */
    public static long deleteCalendar(Context context, long calendarId, String siteId) {
        long result = calendarId;
        try {
            // Read before the batch, since the alert rows are gone afterwards.
            LongSparseArray<Integer> noIds = queryNoIdsByCalendar(context, calendarId, -1);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            String delete = "calendar = " + calendarId;
            String alertDelete = "calendar = " + calendarId;
            ContentProviderOperation.Builder mediaDelete = ContentProviderOperation.newDelete(PhotoCalendarContract.PhotosTable.contentUri).withSelection(delete, null);
            ContentProviderOperation.Builder alertDeleteOp = ContentProviderOperation.newDelete(PhotoCalendarContract.AlertTable.contentUri).withSelection(alertDelete, null);
            operations.add(mediaDelete.build());
            operations.add(alertDeleteOp.build());
            if (siteId != null) {
                String[] selSites = {String.valueOf(calendarId), siteId, String.valueOf(4)};
                operations.add(ContentProviderOperation.newDelete(PhotoCalendarContract.PostsTable.contentUri).withSelection("(calendar = ? OR albums = ? ) AND type != ? ", selSites).build());
                String[] selArgs = new String[]{siteId};
                ContentValues values = new ContentValues();
                values.put("calendar", (-1));
                values.put("media", (-1));
                values.putNull("albums");
                values.put("status", (65536));
                // Runs after the delete above, so it touches only rows that survived it, such as
                // type 4 posts, and unlinks them from the calendar.
                operations.add(ContentProviderOperation.newUpdate(PhotoCalendarContract.PostsTable.contentUri).withSelection("(sid = ?) ", selArgs).withValues(values).build());
            }
            operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, calendarId)).build());
            ContentProviderResult[] results = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            if (results == null) {
                result = -1;
            } else if (noIds.size() > 0) {
                AlertManager.cancelAlerts(context, noIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }


    /**
     * Loads one account row into ContentValues with the listed columns and types: by id, or the
     * row with the highest _id when userId is -1. Returns null when there is no row or on error.
     */
    public static ContentValues loadUser(Context context, long userId) {
        ContentValues result = null;
        try {
            Cursor cursor = null;
            if (userId != -1) {
                Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.AccountTable.contentUri, userId);
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            } else {
                cursor = context.getContentResolver().query(PhotoCalendarContract.AccountTable.contentUri, null, null, null, "_id DESC");
            }
            if (cursor.moveToFirst()) {
                result = new ContentValues();
                DatabaseUtils.cursorLongToContentValues(cursor, "_id", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "sid", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "nickname", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "username", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "fullname", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "email", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "avatar", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "bio", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "phone", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "address", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "upload_id", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "upload_key", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "upload_secret", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "privacy", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "favorites", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "friends", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "photos", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "albums", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "purchases", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "type", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "tzoffset", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "ctime", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "mtime", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "birthday", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "gender", result);
                DatabaseUtils.cursorIntToContentValues(cursor, "upload", result);
                DatabaseUtils.cursorDoubleToCursorValues(cursor, "lat", result);
                DatabaseUtils.cursorDoubleToCursorValues(cursor, "lng", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "email2", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "pwd", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "tmp_pwd", result);
                DatabaseUtils.cursorStringToContentValues(cursor, "event_cursor", result);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Lists photo rows with status at or above 65536 as _id and sid, with preview and content only
     * for type 0 and path for every type except 3.
     */
    public static ArrayList<ContentValues> listPendingPhotos(Context context) {
        ArrayList<ContentValues> all = new ArrayList<ContentValues>();
        try {
            String[] proj = new String[]{"_id", "sid", "type", "preview", "content", "path"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, proj, "status >= 65536", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String sid = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String preview = cursor.getString(3);
                    String content = cursor.getString(4);
                    String path = cursor.getString(5);
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    if (sid != null)
                        values.put("sid", sid);
                    if (type == 0) {
                        if (preview != null) {
                            values.put("preview", preview);
                        }
                        if (content != null)
                            values.put("content", content);
                    }

                    if (type != 3 && path != null)
                        values.put("path", path);
                    all.add(values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }

    /**
     * Lists calendars whose owner is set and is neither SELF_OWNER nor ignoreSid, with type below
     * 65536, ordered by newest mtime and then name.
     */
    public static ArrayList<Album> listOtherAlbums(Context context, String ignoreSid) {
        ArrayList<Album> results = new ArrayList<Album>();
        Cursor cursor = null;
        String sel = "owner IS NOT NULL AND owner != ? AND owner != ? AND type < ?";
        String[] selArgs = {"SELF_OWNER", ignoreSid, String.valueOf(65536)};
        cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, null, sel, selArgs, "mtime DESC, name ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Album entry = new Album();
                    entry.fromCursor(cursor);
                    results.add(entry);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return results;
    }

    /**
     * Inserts each weather row in one batch and writes each returned id back into the same list as
     * _id, matched by position. Returns that same list, or null on an exception.
     */
    public static ArrayList<ContentValues> insertWeatherList(Context context, ArrayList<ContentValues> cv) {
        ArrayList<ContentValues> results = cv;
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (ContentValues values : cv) {
                operations.add(ContentProviderOperation.newInsert(PhotoCalendarContract.WeatherTable.contentUri).withValues(values).build());
            }
            if (operations.size() > 0) {
                ContentProviderResult[] result = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
                long id = -1;
                if (result != null) {
                    for (int i = 0, len = result.length; i < len; i++) {
                        id = ContentUris.parseId(result[i].uri);
                        if (id != -1) {
                            cv.get(i).put("_id", id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            results = null;
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Gathers every non-empty content, path and preview of one calendar's rows of the type, or of
     * all types except 3 when type is -1. It is the single-calendar counterpart of
     * removeUsedPaths.
     */
    public static HashSet<String> collectPaths(Context context, long calendarId, int type) {
        HashSet<String> results = new HashSet<String>();
        String[] projection = new String[]{"content", "path", "preview"};
        String sel = null;
        String[] selArgs = new String[2];
        if (type == -1) {
            sel = "type != ? AND calendar = ?";
            selArgs[0] = String.valueOf(3);
            selArgs[1] = String.valueOf(calendarId);
        } else {
            sel = "type = ? AND calendar = ?";
            selArgs[0] = String.valueOf(type);
            selArgs[1] = String.valueOf(calendarId);
        }
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, sel, selArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String value = null, value2 = null, value3 = null;
                do {
                    value = cursor.getString(0);
                    value2 = cursor.getString(1);
                    value3 = cursor.getString(2);
                    if (value != null && value.length() > 0)
                        results.add(value);
                    if (value2 != null && value2.length() > 0)
                        results.add(value2);
                    if (value3 != null && value3.length() > 0)
                        results.add(value3);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return results;
    }


    /**
     * Returns the value of the first settings row named key, or null when there is none, when the
     * query gives no cursor, or on error.
     */
    public static String getSetting(Context context, String key) {
        try {
            String sel = "name = ?";
            String[] selArgs = new String[]{String.valueOf(key)};
            String[] projection = new String[]{"value"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SettingsTable.contentUri, projection, sel, selArgs, null);
            if (cursor != null) {
                String value = null;
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
                cursor.close();
                return value;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists _id and sid of calendars with type at or above 65536, the range listAlbums leaves out.
     */
    public static ArrayList<ContentValues> listAlbumIds(Context context) {
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();
        try {
            String[] proj = new String[]{"_id", "sid"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, proj, "type >= 65536", null, "type ASC,name ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    String sid = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    if (sid != null)
                        values.put("sid", sid);
                    results.add(values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Deletes one sites row by id. With id -1 the uri carries no id and there is no selection, so
     * every row of the sites table is deleted.
     */
    public static void deleteAccount(Context context, long id) {
        try {
            Uri uriSites = PhotoCalendarContract.SitesTable.contentUri;
            if (id != -1) {
                uriSites = ContentUris.withAppendedId(PhotoCalendarContract.SitesTable.contentUri, id);
            }
            context.getContentResolver().delete(uriSites, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts photo rows matching sel for types 0, 3, 1 and 2, stored under photo, note, audio and
     * video. sel is raw SQL joined with AND, so it must be a complete condition. Returns null on
     * error.
     */
    public static Bundle countMediaByType(Context context, String sel) {
        Bundle result = new Bundle();
        try {
            String selPhoto = sel + " AND type = 0";
            String selNote = sel + " AND type = 3";
            String selAudio = sel + " AND type = 1";
            String selVideo = sel + " AND type = 2";
            String[] projection = new String[]{"count(*) AS count"};
            int photos = 0;
            int notes = 0;
            int audios = 0;
            int videos = 0;
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, selPhoto, null, null);
            if (cursor != null) {
                photos = (cursor.moveToFirst() ? cursor.getInt(0) : 0);
                cursor.close();
            }

            cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, selNote, null, null);
            if (cursor != null) {
                notes = (cursor.moveToFirst() ? cursor.getInt(0) : 0);
                cursor.close();
            }
            cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, selAudio, null, null);
            if (cursor != null) {
                audios = (cursor.moveToFirst() ? cursor.getInt(0) : 0);
                cursor.close();
            }
            cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection, selVideo, null, null);
            if (cursor != null) {
                videos = (cursor.moveToFirst() ? cursor.getInt(0) : 0);
                cursor.close();
            }
            result.putInt("photo", photos);
            result.putInt("note", notes);
            result.putInt("audio", audios);
            result.putInt("video", videos);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Lists calendars of type 0 or 1, ordered by type and then creation time.
     */
    public static ArrayList<Album> listAlbumsByType(Context context) {
        ArrayList<Album> results = new ArrayList<Album>();
        try {
            String sel = "type <= ? AND type >= ?";
            String[] selArgs = {String.valueOf(1), String.valueOf(0)};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, null, sel, selArgs, "type ASC, ctime ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Album entry = new Album();
                    entry.fromCursor(cursor);
                    results.add(entry);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Returns the first type 0 calendar that has no owner or is owned by SELF_OWNER, or null when
     * there is none.
     */
    public static Album findDefaultAlbum(Context context) {
        Album result = null;
        try {
            String sel = "type = ? AND (owner IS NULL OR owner = ? )";
            String[] selArgs = {String.valueOf(0), "SELF_OWNER"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri, null, sel, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new Album();
                    result.fromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Lists the sites rows of one owner by ascending _id with the listed columns. Returns an empty
     * list when there are none, and the list built so far on error.
     */
    public static ArrayList<ContentValues> listAccounts(Context context, String owner) {
        ArrayList<ContentValues> result = null;
        try {
            result = new ArrayList<ContentValues>();
            String[] projection = new String[]{"_id", "email", "fullname", "sid",
                    "sitename", "uid", "avatar", "token",
                    "permission", "secret", "type", "expire", "extra"};
            String sel = "owner = ?";
            String[] selArgs = new String[]{String.valueOf(owner)};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SitesTable.contentUri, projection, sel, selArgs, "_id ASC");
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorLongToContentValues(cursor, "_id", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "sid", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "email", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "fullname", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "sitename", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "uid", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "avatar", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "token", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "permission", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "secret", contentValues);
                    DatabaseUtils.cursorIntToContentValues(cursor, "type", contentValues);
                    DatabaseUtils.cursorIntToContentValues(cursor, "expire", contentValues);
                    DatabaseUtils.cursorStringToContentValues(cursor, "extra", contentValues);
                    result.add(contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Loads all settings into a map, leaving out names whose value is null or empty. Errors are
     * swallowed, and whatever was read before them is returned.
     */
    public static HashMap<String, String> loadSettings(Context context) {
        HashMap<String, String> settings = new HashMap<String, String>();
        try {
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SettingsTable.contentUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String name = null, value = null;
                    do {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        value = cursor.getString(cursor.getColumnIndex("value"));
                        if (value != null && value.length() > 0)
                            settings.put(name, value);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return settings;
    }

    public static int getUserState(Context context) {
        int mLicenseReceived = 0;
        try {
            String[] proj = {"value", "time"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.SystemTable.contentUri, proj, "name = 'user'", null, null);
            String value = null;
            long time = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                    time = cursor.getLong(1);
                }
                cursor.close();
            }
            if (value != null) {
                // time was stored in milliseconds by saveEncryptedSetting, so this is the row's
                // age in seconds.
                long dif = (System.currentTimeMillis() - time) / 1000;
                String deObfuscated = licenseObfuscator.unobfuscate(value);

                // With the first word and an age of seven days or less, the state stays 0.
                if (deObfuscated.compareTo("tintin") == 0 && dif > (60 * 60 * 24 * 7)) {
                    mLicenseReceived = -1;
                } else if (deObfuscated.compareTo("daisy") == 0) {
                    mLicenseReceived = 1;
                }
            }

            // A 1 needs both the matching word and a verify row.
            if (mLicenseReceived == 1 && !isVerified(context))
                mLicenseReceived = 0;
        } catch (Exception e) {
            e.printStackTrace();
            mLicenseReceived = 0;
        }
        return mLicenseReceived;
    }

    /**
     * Maps tag names to row ids. When no row qualifies, including for an empty table, the names
     * from the default_tags resource are returned with id -1, which syncTags and insertTags treat
     * as not yet stored.
     */
    public static HashMap<String, Long> loadTags(Context context) {
        HashMap<String, Long> result = new HashMap<String, Long>();
        try {
            String[] projection = new String[]{"_id", "name", "total"};
            Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.TagsTable.contentUri, projection, null, null, null);
            long id = -1;
            String name = null;
            boolean useDefaults = true;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        id = cursor.getLong(0);
                        name = cursor.getString(1);
                        if (cursor.getInt(2) != -1 || !name.equals("none")) {
                            // a "none" tag with total -1 is hidden
                            result.put(name, id);
                            useDefaults = false;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Defaults are used only when no stored tag qualified, so one visible stored tag hides
            // all of them.
            if (useDefaults) {
                for (String tag : context.getResources().getStringArray(R.array.default_tags)) {
                    result.put(tag, -1L); // not stored yet
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts the default_tags resource names with total 0, skipping empty names. total 0 is what
     * deleteEmptyTags removes, while tags from insertTags and syncTags start at 1. Errors are
     * swallowed.
     */
    public static void insertDefaultTags(Context context) {
        String[] defaultTags = context.getResources().getStringArray(R.array.default_tags);
        int count = defaultTags.length;
        String tag = null;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < count; i++) {
            tag = defaultTags[i];
            if (tag == null || tag.length() <= 0)
                continue;
            operations.add(ContentProviderOperation.newInsert(PhotoCalendarContract.TagsTable.contentUri).withValue("name", tag).withValue("total", (0)).build());
        }
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", operations);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes every tag row whose total is 0, which includes untouched defaults from
     * insertDefaultTags. Errors are swallowed.
     */
    public static void deleteEmptyTags(Context context) {
        try {
            context.getContentResolver().delete(PhotoCalendarContract.TagsTable.contentUri, "total = 0", null);
        } catch (Exception e) {

        }
    }

    /**
     * Deletes every weather row. Errors are printed.
     */
    public static void deleteAllWeather(Context context) {
        try {
            context.getContentResolver().delete(PhotoCalendarContract.WeatherTable.contentUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
