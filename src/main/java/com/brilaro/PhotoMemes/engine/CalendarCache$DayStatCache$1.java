package com.brilaro.PhotoMemes.engine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts media for one day of a calendar, caches it and broadcasts the result as event 300103.
 */
class CalendarCache$DayStatCache$1 extends AsyncTask<Object, Void, Bundle> {
    CalendarCache.EntryCache dayCache;

    protected Bundle loadDayStats(Object... params) {
        long calendarId = (Long)params[0];
        int day = (Integer)params[1];

        PowerManager manager = (PowerManager)dayCache.owner.appContext.getSystemService("power");
        // Partial wake lock held only for the query; the finally block always releases it.
        PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        Bundle bundle = null;
        try {
            wakeLock2.acquire();

            // The numeric values are built into the SQL directly; the filter matches the
            // calendar-level one but has no sync status clause.
            String selection = "calendar = "+calendarId+" AND day = "+day+" AND time != 2400 AND ( status <65536 OR status IS NULL)";
            bundle = PhotoDatabase.countMediaByType(dayCache.owner.appContext, selection);

            if (bundle != null) {
                // Results are stored only for calendars that already have a day map, so no new
                // calendar entry is ever created here.
                ConcurrentHashMap<String, Bundle> entries = dayCache.entries.get(String.valueOf(calendarId));
                if (entries != null) {
                    entries.put(String.valueOf(day), bundle);
                    bundle.putLong("calendar", calendarId);
                    bundle.putInt("day", day);
                } else {
                    // Returning null suppresses the broadcast.
                    bundle = null; // calendar is not cached
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle = null;
        } finally {
            wakeLock2.release();
        }
        
        return bundle;
    }

    protected void deliverDayStats(Bundle bundle) {
        if (bundle != null) {
            dayCache.owner.calendarManager.sendEvent(
                300103, bundle);
        }
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Bundle doInBackground(Object... params) {
        return loadDayStats(params);
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        deliverDayStats(bundle);
    }
}
