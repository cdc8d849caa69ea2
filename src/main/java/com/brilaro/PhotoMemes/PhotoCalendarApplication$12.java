/*
 * Syncs photo tags into the database in the background. The task takes a HashMap, two HashSets and
 * a second HashMap, in that order, and passes them unchanged to PhotoDatabase.syncTags while
 * holding a partial wake lock. It returns null and posts nothing back to the application.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

import java.util.HashMap;
import java.util.HashSet;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication

class PhotoCalendarApplication$12 extends AsyncTask {

    PhotoCalendarApplication$12(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected Void updateCalendarIndex(Object aobj[]) {
        java.util.HashMap hashmap = (HashMap) aobj[0];
        java.util.HashSet hashset = (HashSet) aobj[1];
        java.util.HashSet hashset1 = (HashSet) aobj[2];
        java.util.HashMap hashmap1 = (HashMap) aobj[3];
        PowerManager powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        try {
            wakelock.acquire();
            // Any exception from the sync is dropped, and the finally block still releases the
            // wake lock.
            PhotoDatabase.syncTags(application, hashmap, hashset, hashset1, hashmap1);
        } catch (Exception exception) {
        } finally {
            wakelock.release();
        }
        return null;
    }

    protected Object doInBackground(Object aobj[]) {
        return updateCalendarIndex(aobj);
    }

    final PhotoCalendarApplication application;
}
