/*
 * Bulk-inserts a list of photos into PhotoDatabase on a worker thread under a partial wake lock.
 * It returns null on both success and failure, and the main-thread step does nothing.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.service.ServiceResult;

import java.util.ArrayList;

class PhotoCalendarApplication$26 extends
		AsyncTask {
	/**
	 * Not set by the constructor, so it must be assigned before execute; processPhotoList uses it
	 * first to get the power service.
	 */
	PhotoCalendarApplication app;

	protected ServiceResult processPhotoList(Object params[]) {
		ArrayList arraylist = (ArrayList) params[0];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		try {
			wakelock.acquire();
			// Failures are only printed, and the caller is not told whether the insert succeeded.
			PhotoDatabase.bulkInsertPhotos(app,
					arraylist);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		} finally {
			wakelock.release();
		}
		return null;
	}

	protected void deliverResult(ServiceResult serviceresult) {
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return processPhotoList(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$26() {
	}
}
