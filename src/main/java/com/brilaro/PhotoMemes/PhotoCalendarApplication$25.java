/*
 * Fetches an event selected by two longs and a boolean through app.handler on a worker thread
 * under a partial wake lock. On the main thread it sends the result to the app as message 300014
 * and applies any updates. An exception yields null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$25 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadBooleanEvent(Object params[]) {
		// params hold a Long, a Long, a Boolean, then a String that may be null.
		long l = ((Long) params[0]).longValue();
		long l1 = ((Long) params[1]).longValue();
		boolean flag = ((Boolean) params[2]).booleanValue();
		String s = null;
		if (params[3] != null)
			s = (String) params[3];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		try {
			wakelock.acquire();
			// The two longs are passed swapped: params[1] first, params[0] second.
			serviceresult = app.handler.fetchBooleanEvent(
					l1, l, flag, s);
		} catch (Exception exception) {
			exception.printStackTrace();
			serviceresult = null;
			return serviceresult;
		} finally {
			wakelock.release();
		}
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		// The result may be null here; the check below avoids reading updates from it.
		app.dispatchPendingMessage(300014, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadBooleanEvent(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$25(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
