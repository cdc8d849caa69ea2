/*
 * Unschedules an alert from a Bundle through app.alarms on a worker thread under a partial wake
 * lock. It passes the outcome to the app as message 300032 on the main thread. The result holds
 * the id returned by unscheduleAlert, or is null when that id is -1.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$29 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult resolveAlarmTime(Object params[]) {
		Bundle bundle = (Bundle) params[0];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult = null;
		try {
			wakelock.acquire();
			serviceresult = null;
			// Example: a return of 42 gives a result with id 42, while a return of -1 leaves
			// serviceresult null. An exception thrown by unscheduleAlert also leaves it null.
			long l = app.alarms.unscheduleAlert(bundle);
			if (l != -1L) {
				serviceresult = new ServiceResult();
				ServiceResult serviceresult1 = serviceresult;
				DayInfo.setId(serviceresult1.extrasBundle, l);
				serviceresult = serviceresult1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return serviceresult;
		} finally {
			wakelock.release();
		}
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		// No updates are applied here, and the result may be null.
		app.dispatchPendingMessage(300032, 1, 0, serviceresult);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return resolveAlarmTime(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$29(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
