/*
 * Fetches a record described by a long, an int, a Bundle, an optional second Bundle and an
 * optional String through app.handler on a worker thread under a partial wake lock. On the main
 * thread it delivers the result to the app as message 300026 and applies any updates. An exception
 * yields null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$23 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadBundleRecord(Object params[]) {
		long l = (Long) params[0];
		int i = (Integer) params[1];
		Bundle bundle = (Bundle) params[2];
		String s;
		Bundle bundle1;
		// the second bundle argument is optional
		if (params.length == 4) {
			// With four entries the String sits at index 3 and bundle1 is null; with five, bundle1
			// is at index 3 and the String at index 4.
			bundle1 = null;
			s = null;
			if (params[3] != null)
				s = (String) params[3];
		} else {
			bundle1 = (Bundle) params[3];
			s = null;
			if (params[4] != null)
				s = (String) params[4];
		}
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		try {
			wakelock.acquire();
			// The order differs from params: the first Bundle leads, and the long from params[0]
			// comes fourth.
			serviceresult = app.handler.fetchBundleRecord(bundle,
					i, bundle1, l, s);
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
		// A null result is dispatched as it is; only the update step checks for null.
		app.dispatchPendingMessage(300026, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadBundleRecord(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$23(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
