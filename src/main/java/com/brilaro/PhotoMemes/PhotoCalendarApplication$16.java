/*
 * Deletes a calendar through the application's calendar service in the background, then reports
 * the outcome on the main thread. The task takes a Long id and the calendar's CalendarInfo, whose
 * position goes to the service. When the result's old position is -1, which the failure fallback
 * always sets, the matching stored entry is made visible again, listeners are notified and a
 * message naming the calendar is shown. Every result then goes out under code 300012, followed by
 * any user action it carries.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.service.ServiceResult;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication, R

class PhotoCalendarApplication$16 extends AsyncTask {

    PhotoCalendarApplication$16(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected void onPreExecute() {
    }

    protected ServiceResult deleteCalendarInBackground(Object aobj[]) {
        CalendarInfo calendarinfo = (CalendarInfo) aobj[1];
        long l = ((Long) aobj[0]).longValue();
        int i = calendarinfo.position;
        PowerManager powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        ServiceResult serviceresult;
        try {
            wakelock.acquire();
            serviceresult = application.calendarService.deleteCalendar(l, i);
            if (serviceresult.extrasBundle.getInt("old_pos") != -1) {
                String s = calendarinfo.title;
                String s1 = calendarinfo.skin;
            }
        } catch (Exception exception) {
            serviceresult = null;
            exception.printStackTrace();
        } finally {
            wakelock.release();
        }
        // Any failure, including a null result from the service, which throws on the read above,
        // gives a result whose -1 position, id and name drive the restore path in
        // postDeleteResult.
        if (serviceresult == null) {
            serviceresult = new ServiceResult();
            serviceresult.extrasBundle.putInt("old_pos", -1);
            serviceresult.extrasBundle.putLong("old_id", l);
            serviceresult.extrasBundle.putString("name", calendarinfo.title);
        }
        return serviceresult;
    }

    protected void postDeleteResult(ServiceResult serviceresult) {
        if (serviceresult.extrasBundle.getInt("old_pos") == -1) {
            // The -1 default skips the store lookup when no id was recorded.
            long l = serviceresult.extrasBundle.getLong("old_id", -1L);
            if (l != -1L) {
                CalendarInfo calendarinfo = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).findEntry(l);
                // If the entry is no longer in the store it is skipped, but the message below is
                // still shown.
                if (calendarinfo != null) {
                    calendarinfo.visible = true;
                    ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).notifyListeners(true, null);
                }
            }
            String s = application.getString(R.string.msg_delete_calendar, new Object[]{
                serviceresult.extrasBundle.getString("name")
            });
            application.showMessage(s, true, 1);
        }
        application.dispatchPendingMessage(300012, 1, 0, serviceresult);
        if (!serviceresult.actionBundle.isEmpty())
            application.dispatchUserAction(serviceresult.actionBundle);
    }

    protected Object doInBackground(Object aobj[]) {
        return deleteCalendarInBackground(aobj);
    }

    protected void onPostExecute(Object obj) {
        postDeleteResult((ServiceResult) obj);
    }

    final PhotoCalendarApplication application;
}
