/*
 * Refreshes per-day photo data in the background under a partial wake lock.
 * CalendarHelper.collectPendingDays returns a map from Long keys to lists. When the map has
 * entries, the total size of all its lists is passed with the map to CalendarHelper.updateDays.
 * The task then posts a CalendarResult under code 300105.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.CalendarHelper;
import com.brilaro.PhotoMemes.service.CalendarResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class PhotoCalendarApplication$15 extends AsyncTask {

    PhotoCalendarApplication$15(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    final PhotoCalendarApplication application;
    /**
     * Created with the task and returned unchanged by rebuildPhotoIndex, whether or not any update
     * ran or an exception occurred.
     */
    final CalendarResult result = new CalendarResult();

    @Override
    protected void onPreExecute() {
    }

    protected CalendarResult rebuildPhotoIndex(Object[] aobj) {

        PowerManager powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        try {
            wakelock.acquire();
            java.util.HashMap hashmap = CalendarHelper.collectPendingDays(application);
            if ((hashmap != null) && (hashmap.size() > 0)) {
                int i = 0;
                Long long1;
                // The update clause runs after each loop body, so long1 is assigned before it is
                // read; for example, keys whose lists hold 3 and 2 entries give i = 5.
                for (Iterator iterator1 = hashmap.keySet().iterator(); iterator1.hasNext(); i += ((ArrayList<?>) hashmap.get(long1)).size())
                    long1 = (Long) iterator1.next();

                CalendarHelper.updateDays(hashmap, i, application);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            wakelock.release();
        }
        return result;
    }

    protected void postIndexResult(CalendarResult calendarresult) {
        application.dispatchPendingMessage(300105, 1, 0, calendarresult);
    }

    @Override
    protected Object doInBackground(Object aobj[]) {
        return rebuildPhotoIndex(aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        postIndexResult((CalendarResult) obj);
    }
}
