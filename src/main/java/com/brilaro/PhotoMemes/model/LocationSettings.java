/*
 * Keeps the user's location settings, restored from the default shared preferences at construction
 * and written back by saveSettings. It also holds an in-memory cache of per-day weather values
 * keyed by a yyyymmdd number as a string, with one extra entry under "current". Day values come
 * from PhotoDatabase on a cache miss. saveDayValues and syncDayValues write them back and store
 * the returned row ids, while putDayValues and setCurrentValues only touch the cache.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

class LocationSettings {

    private Context context = null;

    private String country = null;

    private String city = null;

    private String cell = null;

    /**
     * 360 marks a position that is not set. It is the default when no preference exists, and
     * saveSettings ignores a latitude of 360.
     */
    private double latitude = 360;

    private double longitude = 360;

    private int modifiedTime = 0;

    private int resolution = 6;

    private String picture = null;

    private final ConcurrentHashMap<String, ContentValues> dayCache = new ConcurrentHashMap<>();

    public LocationSettings(Context context) {

        this.context = context.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        country = prefs.getString("country", null);
        city = prefs.getString("city", null);
        // Coordinates are stored as strings and parsed back to doubles here. A stored value that
        // is not a number throws.
        latitude = Double.parseDouble(prefs.getString("lat", "360"));
        longitude = Double.parseDouble(prefs.getString("lng", "360"));
        cell = prefs.getString("cell", null);
        modifiedTime = prefs.getInt("mtime", 0);
        resolution = prefs.getInt("resolution", 6);
        picture = prefs.getString("pic", null);
    }

    public ContentValues getDayValues(int day) {
        String dayStr = String.valueOf(day);
        if (dayCache.containsKey(dayStr)) {
            return dayCache.get(dayStr);
        }
        ContentValues values = PhotoDatabase.loadWeather(context, day);
        // A null result from the database is not cached, so the next call for that day queries
        // again.
        if (values != null) {
            dayCache.put(dayStr, values);
        }
        return values;
    }

    public void clearCache() {
        PhotoDatabase.deleteAllWeather(context);
        dayCache.clear();
    }

    public void setCurrentValues(ContentValues values) {
        dayCache.put("current", values);
    }

    public void putDayValues(String date, ContentValues values) {
        String[] dates = date.split("-");
        // For example "2024-03-05" gives 2024*10000 + 3*100 = 20240300, plus 5 makes the key
        // 20240305. The date needs at least three numeric parts or parsing throws.
        int yearMonth = Integer.parseInt(dates[0]) * 10000 + Integer.parseInt(dates[1]) * 100;
        int day = yearMonth + Integer.parseInt(dates[2]);
        // The caller's values object is changed in place and cached as is; nothing is written to
        // the database.
        values.put("day", day);
        dayCache.put(String.valueOf(day), values);
    }

    public void saveSettings(String city, String country, String cell, double latitude,
                             double longitude, int modifiedTime, int resolution, String picture) {

        // Each argument replaces the stored setting only when it carries a value. Null or
        // "unknown" names, a latitude of 360, and a time or resolution of zero or less keep the
        // old setting.
        if (picture != null) {
            this.picture = picture;
        }

        if (country != null && !country.equalsIgnoreCase("unknown")) {
            this.country = country;
        }

        if (city != null && !city.equalsIgnoreCase("unknown")) {
            this.city = city;
        }

        if (cell != null) {
            this.cell = cell;
        }

        // Longitude is only taken together with latitude, so the pair is never half updated.
        if (latitude != 360) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        if (modifiedTime > 0) {
            this.modifiedTime = modifiedTime;
        }

        if (resolution > 0) {
            this.resolution = resolution;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("city", this.city);
        editor.putString("country", this.country);
        editor.putString("cell", this.cell);
        editor.putString("lat", String.valueOf(this.latitude));
        editor.putString("lng", String.valueOf(this.longitude));
        editor.putInt("mtime", this.modifiedTime);
        editor.putInt("resolution", this.resolution);

        if (this.picture != null) {
            editor.putString("pic", this.picture);
        }
        editor.commit();
    }

    public int getModifiedTime() {
        return modifiedTime;
    }

    public void saveDayValues(String date, ContentValues values) {
        String[] dates = date.split("-");
        int day = Integer.parseInt(dates[0]) * 10000
                + Integer.parseInt(dates[1]) * 100 + Integer.parseInt(dates[2]);
        ContentValues oldVal = dayCache.get(String.valueOf(day));
        // rowId stays -1 unless the cached entry for this day carries an _id, which is then handed
        // to saveWeather.
        long rowId = -1;
        if (oldVal != null) {
            rowId = oldVal.getAsLong(BaseColumns._ID);
        }
        dayCache.put(String.valueOf(day), values);
        values.put("day", day);

        if (rowId != -1) {
            // With a known id, the _id column is dropped from the values, so the id reaches
            // saveWeather only as the separate argument.
            values.remove(BaseColumns._ID);
        }

        rowId = PhotoDatabase.saveWeather(context, rowId, values);
        // The returned id is put back into the same object that sits in the cache, so a later save
        // of this day finds it.
        if (rowId != -1) {
            values.put(BaseColumns._ID, rowId);
        }
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCell() {
        return cell;
    }

    public void syncDayValues() {
        if (dayCache.size() <= 0) {
            return;
        }

        // Every cached entry, including "current" when it is set, is copied into a list and sent
        // in one call.
        Collection<ContentValues> values = dayCache.values();
        ArrayList<ContentValues> valList = new ArrayList<>();

        for (ContentValues value : values) {
            valList.add(value);
        }

        valList = PhotoDatabase.insertWeatherList(context, valList);

        // Returned values replace the cache entries under their own day key. A null result leaves
        // the cache unchanged.
        if (valList != null) {
            for (ContentValues value : valList) {
                int day = value.getAsInteger("day");
                dayCache.put(String.valueOf(day), value);
            }
        }
    }

    public ContentValues getCurrentValues() {
        return dayCache.get("current");
    }

    public String getPicture() {
        return picture;
    }
}
