/*
 * Fetches a photo list through app.handler on a worker thread under a partial wake lock. On the
 * main thread it reports the result to the app as message 300029 and applies any updates. A null
 * or failed fetch becomes a new result with resultCode -1 and its timestamp set to the given long,
 * so the main-thread step never receives null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

import java.util.ArrayList;

class PhotoCalendarApplication$30 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadPhotoList(Object params[]) {
		// params hold the ArrayList at index 0, a Long at index 1, and a String that may be null
		// at index 2.
		long l = ((Long) params[1]).longValue();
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
			serviceresult = app.handler.fetchPhotoList(arraylist,
					l, s);
		} catch (Exception exception) {
			exception.printStackTrace();
			serviceresult = null;
		} finally {
			wakelock.release();
		}
		if (serviceresult == null) {
			serviceresult = new ServiceResult();
			ServiceResult serviceresult1 = serviceresult;
			serviceresult1.resultCode = -1;
			serviceresult1.timestamp = l;
			serviceresult = serviceresult1;
		}
		// Requests a garbage collection after the fetch; the VM may treat this only as a hint.
		System.gc();
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		app.dispatchPendingMessage(300029, 1, 0, serviceresult);
		// No null check is done here because the fallback above always supplies a result.
		if (serviceresult.updates != null && !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadPhotoList(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$30(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
