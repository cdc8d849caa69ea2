package com.brilaro.PhotoMemes.engine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts media for one month of a calendar, caches it and broadcasts the result as event 300102.
 */
class CalendarCache$MonthStatCache$1 extends AsyncTask<Object, Void, Bundle> {
    CalendarCache.MonthCache monthCache;

    protected Bundle loadMonthStats(Object... params) {
        long calendarId = (Long)params[0];
        int month = (Integer)params[1];

        PowerManager manager = (PowerManager)monthCache.owner.appContext.getSystemService("power");
        // Partial wake lock held only for the query; the finally block always releases it.
        PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        Bundle bundle = null;
        try {
            wakeLock2.acquire();

            // Same filter as the day query, keyed on month instead of day.
            String selection = "calendar = "+calendarId+" AND month = "+month+" AND time != 2400 AND ( status <65536 OR status IS NULL)";
            bundle = PhotoDatabase.countMediaByType(monthCache.owner.appContext, selection);

            if (bundle != null) {
                // Results are stored only for calendars that already have a month map.
                ConcurrentHashMap<String, Bundle> entries = monthCache.months.get(String.valueOf(calendarId));
                if (entries != null) {
                    entries.put(String.valueOf(month), bundle);
                    bundle.putLong("calendar", calendarId);
                    bundle.putInt("month", month);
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

    protected void deliverMonthStats(Bundle bundle) {
        if (bundle != null) {
            monthCache.owner.calendarManager.sendEvent(
                300102, bundle);
        }
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Bundle doInBackground(Object... params) {
        return loadMonthStats(params);
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        deliverMonthStats(bundle);
    }
}
