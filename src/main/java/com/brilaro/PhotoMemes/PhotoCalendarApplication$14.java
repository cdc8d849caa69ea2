/*
 * Saves a calendar through the application's calendar service in the background, under a partial
 * wake lock, then reports the result on the main thread. The task takes a Long id and the
 * ContentValues to store. A ServiceResult always reaches code 300011, and a fallback result is
 * built when the save fails.
 */
package com.brilaro.PhotoMemes;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication

class PhotoCalendarApplication$14 extends AsyncTask {

    PhotoCalendarApplication$14(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected void onPreExecute() {
    }

    protected ServiceResult saveCalendarEntry(Object aobj[]) {
        PowerManager powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        ContentValues content_values = (ContentValues) aobj[1];
        long l = ((Long) aobj[0]).longValue();
        ServiceResult serviceresult;
        // An id of -1 means a new calendar
        boolean flag = l == -1L;

        try {
            wakelock.acquire();
            serviceresult = application.calendarService.saveCalendar(l, content_values);
            if (serviceresult != null) {
                // "is_new" is set both here and on the fallback below, so receivers of 300011 can
                // always read it.
                serviceresult.dataBundle.putBoolean("is_new", flag);
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
            serviceresult = null;
        } finally {
            wakelock.release();
        }
        if (serviceresult == null) {
            // A null return or any exception from the service ends up here, giving an empty result
            // that carries only "is_new".
            serviceresult = new ServiceResult();
            serviceresult.dataBundle.putBoolean("is_new", flag);
        }
        return serviceresult;
    }

    protected void postSaveResult(ServiceResult serviceresult) {
        // The save message goes out before any follow-up user action the service attached.
        application.dispatchPendingMessage(300011, 1, 0, serviceresult);
        if (!serviceresult.actionBundle.isEmpty())
            application.dispatchUserAction(serviceresult.actionBundle);
    }

    protected Object doInBackground(Object aobj[]) {
        return saveCalendarEntry(aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        postSaveResult((ServiceResult) obj);
    }

    final PhotoCalendarApplication application;
}
