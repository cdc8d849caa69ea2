/*
 * Fetches an event described by an int, two longs, an optional Bundle and an optional String
 * through app.handler on a worker thread under a partial wake lock. On the main thread it sends
 * the result to the app as message 300013 and applies any updates. An exception yields null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$22 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadBundleEvent(Object params[]) {
		int i;
		long l;
		// params[0] must be an Integer and params[1] and params[2] Longs; the unboxing casts throw
		// if any of them is null.
		i = (Integer) params[0];
		l = (Long) params[1];
		long l1 = (Long) params[2];
		Bundle bundle;
		String s;
		// the bundle argument is optional
		if (params.length == 4) {
			// Example: four entries (2, 10L, 20L, "x") give bundle null and s "x". With five
			// entries, the Bundle sits at index 3 and the String at index 4.
			s = null;
			if (params[3] != null)
				s = (String) params[3];
			bundle = null;
		} else {
			bundle = (Bundle) params[3];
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
			// The long from params[1] goes first and the int second, the reverse of their order in
			// params.
			serviceresult = app.handler.fetchBundleEvent(l, i,
					bundle, l1, s);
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
		app.dispatchPendingMessage(300013, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadBundleEvent(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$22(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
