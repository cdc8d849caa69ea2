/*
 * Queries data for one day through app.handler on a worker thread under a partial wake lock. It
 * reports the result to the app as message 300023, with a success flag derived from the result's
 * id. Any exception yields null, which the main-thread step treats as failure.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$21 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult queryDayData(Object params[]) {
		// params hold a Long, three Strings, and a fifth entry that may be null.
		long l = ((Long) params[0]).longValue();
		String s = (String) params[1];
		String s1 = (String) params[2];
		String s2 = (String) params[3];
		String s3 = null;
		if (params[4] != null)
			s3 = (String) params[4];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		try {
			wakelock.acquire();
			// Arguments are passed in a different order from params: the optional fifth entry goes
			// second, and params[1] goes fourth, after params[2].
			serviceresult = app.handler.fetchDayData(l,
					s3, s1, s, s2);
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
		boolean flag;
		// Example: a null result or id -1 gives flag false and 0 as the second argument; any other
		// id gives 1.
		if (serviceresult != null && DayInfo.getId(serviceresult.extrasBundle) != -1L)
			flag = true;
		else
			flag = false;
		app.dispatchPendingMessage(300023, ((flag) ? 1 : 0),
				0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return queryDayData(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$21(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
