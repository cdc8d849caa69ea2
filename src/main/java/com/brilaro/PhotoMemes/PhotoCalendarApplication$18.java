/*
 * Runs one photo fetch through app.handler on a worker thread while holding a partial wake lock.
 * On the main thread it reports the outcome through dispatchPendingMessage and applies any updates
 * the result carries. A thrown exception or a null from the handler becomes a fallback result
 * whose id is -1, so the main-thread step always receives a non-null result.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$18 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadPhotoEvent(Object params[]) {
		// params must hold a Long, a Boolean, then a String that may be null.
		long l = ((Long) params[0]).longValue();
		boolean flag = ((Boolean) params[1]).booleanValue();
		String s = null;
		if (params[2] != null)
			s = (String) params[2];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		// The partial wake lock keeps the CPU running during the fetch; releasing it in finally
		// frees it on both the success and the exception path.
		try {
			wakelock.acquire();
			serviceresult = app.handler.fetchPhoto(l, flag, s);
			// The value read here is discarded. If reading it throws, control goes to the catch
			// block and the fallback below is used.
			serviceresult.extrasBundle.getLong("id");
		} catch (Exception exception) {
			exception.printStackTrace();
			serviceresult = null;
		} finally {
			wakelock.release();
		}
		// Covers both a thrown exception and a null from fetchPhoto; "photo_only" is stored so the
		// main thread picks the same message code it would on success.
		if (serviceresult == null) {
			serviceresult = new ServiceResult();
			serviceresult.extrasBundle.putLong("id", -1L);
			serviceresult.extrasBundle.putBoolean("photo_only", flag);
		}
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		Long id = serviceresult.extrasBundle.getLong("id");
		int i;
		boolean flag;
		// Example: id -1 gives i = 0 and any other id gives i = 1, which is passed as the third
		// argument below.
		if (id.longValue() == -1L)
			i = 0;
		else
			i = 1;
		flag = serviceresult.extrasBundle.getBoolean("photo_only");
		PhotoCalendarApplication photocalendarapplication = app;
		int j;
		// The photo_only flag read back from the extras picks 300024 when true and 300025 when
		// false.
		if (flag)
			j = 300024;
		else
			j = 300025;
		photocalendarapplication.dispatchPendingMessage(j, 1, i, id);
		if (serviceresult.updates != null && !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadPhotoEvent(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$18(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
