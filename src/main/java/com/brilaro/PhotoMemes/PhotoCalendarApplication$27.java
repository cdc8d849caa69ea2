/*
 * Fetches an event for a list and a long through app.handler on a worker thread under a partial
 * wake lock. On the main thread it sends the result to the app as message 300030 and applies any
 * updates. An exception yields null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

import java.util.ArrayList;

class PhotoCalendarApplication$27 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadListEvent(Object params[]) {
		// params hold the ArrayList at index 0, a Long at index 1, and a String that may be null
		// at index 2.
		long l = (Long) params[1];
		ArrayList arraylist = (ArrayList) params[0];
		String s = null;
		if (params[2] != null)
			s = (String) params[2];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		try {
			wakelock.acquire();
			// The long comes before the list here, the reverse of their order in params.
			serviceresult = app.handler.fetchListEvent(l,
					arraylist, s);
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
		// A null result is passed on as it is; only the update step checks for null.
		app.dispatchPendingMessage(300030, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadListEvent(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$27(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
