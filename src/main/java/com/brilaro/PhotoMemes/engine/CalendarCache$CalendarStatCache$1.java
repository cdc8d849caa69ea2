package com.brilaro.PhotoMemes.engine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.model.ModelRegistry;

import java.util.Locale;

/**
 * Counts media for one calendar off the UI thread, caches the result and broadcasts it as event
 * 300101.
 */
class CalendarCache$CalendarStatCache$1 extends AsyncTask<Object, Void, Bundle> {
    final CalendarCache.CalendarStatCache statCache;

    CalendarCache$CalendarStatCache$1(CalendarCache.CalendarStatCache statCache) {
        this.statCache = statCache;
    }

    protected Bundle loadCalendarStats(Object... params) {
        long calendarId = (Long)params[0];
        boolean includeDeleted = (Boolean)params[1];

        PowerManager manager = (PowerManager)statCache.owner.appContext.getSystemService("power");
        // A partial wake lock keeps the CPU running during the query; the finally block always
        // releases it.
        PowerManager.WakeLock wakeLock2 = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        Bundle bundle = null;
        try {
            wakeLock2.acquire();

            // Excludes rows with time 2400 and any status at or above 65536, while keeping null
            // status.
            String selection = String.format(Locale.US,
                "calendar = %d AND time != 2400 AND (status < %d OR status IS NULL) ",
                calendarId, 65536);
            // Unless deleted rows are wanted, the sync handler's status clause narrows the
            // selection further.
            if (!includeDeleted) {
                selection += " AND "+ModelRegistry.getInstance().getSyncHandler().buildOwnerFilter();
            }
            bundle = PhotoDatabase.countMediaByType(statCache.owner.appContext, selection);

            if (bundle != null) {
                // Cached under the calendar id as a string key. The bundle is stored before its
                // calendar field is added, so the cached object gains that field too.
                statCache.bundles.put(String.valueOf(calendarId), bundle);
                bundle.putLong("calendar", calendarId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle = null;
        } finally {
            wakeLock2.release();
        }
        
        return bundle;
    }

    protected void deliverCalendarStats(Bundle bundle) {
        if (bundle != null) {
            statCache.owner.calendarManager.sendEvent(300101, bundle);
        }
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Bundle doInBackground(Object... params) {
        return loadCalendarStats(params);
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        deliverCalendarStats(bundle);
    }
}
