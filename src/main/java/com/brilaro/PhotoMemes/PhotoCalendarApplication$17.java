/*
 * Blocks a calendar through the application's calendar service in the background and reports the
 * outcome on the main thread. The task takes a Long id and the calendar's CalendarInfo, whose
 * position goes to the service. A result timestamp of -1, which the failure fallback always sets,
 * unblocks the matching stored entry again, notifies listeners and shows an error. Every result
 * then goes out under code 300043, followed by any user action it carries.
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

class PhotoCalendarApplication$17 extends AsyncTask {

    PhotoCalendarApplication$17(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected void onPreExecute() {
    }

    protected ServiceResult blockCalendarInBackground(Object aobj[]) {
        long l = ((Long) aobj[0]).longValue();
        int i = ((CalendarInfo) aobj[1]).position;
        PowerManager powermanager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoMemes lock ");
        ServiceResult serviceresult;
        try {
            wakelock.acquire();
            serviceresult = application.calendarService.blockCalendar(l, i);
            long l1 = serviceresult.timestamp;
        } catch (Exception exception) {
            serviceresult = null;
            exception.printStackTrace();
        } finally {
            wakelock.release();
        }
        // Any exception, including the one a null service result causes on the read above, lands
        // here. The fallback records the id so postBlockResult can find the entry.
        if (serviceresult == null) {
            serviceresult = new ServiceResult();
            serviceresult.extrasBundle.putInt("old_pos", -1);
            serviceresult.extrasBundle.putLong("old_id", l);
            serviceresult.timestamp = -1L;
        }
        return serviceresult;
    }

    protected void postBlockResult(ServiceResult serviceresult) {
        // Failure here is judged by the timestamp, not by "old_pos", even though the fallback sets
        // both.
        if (serviceresult.timestamp == -1L) {
            long l = serviceresult.extrasBundle.getLong("old_id", -1L);
            // The -1 default skips the lookup when no id was recorded; the error message is shown
            // either way.
            if (l != -1L) {
                CalendarInfo calendarinfo = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).findEntry(l);
                if (calendarinfo != null) {
                    calendarinfo.blocked = false;
                    ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).notifyListeners(true, null);
                }
            }
            application.showMessageResource(R.string.error_block_calendar, true, 1);
        }
        application.dispatchPendingMessage(300043, 1, 0, serviceresult);
        if (!serviceresult.actionBundle.isEmpty())
            application.dispatchUserAction(serviceresult.actionBundle);
    }

    protected Object doInBackground(Object aobj[]) {
        return blockCalendarInBackground(aobj);
    }

    protected void onPostExecute(Object obj) {
        postBlockResult((ServiceResult) obj);
    }

    final PhotoCalendarApplication application;
}
