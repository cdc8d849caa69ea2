/*
 * Fetches an event through app.handler using two longs, a String and an optional String, on a
 * worker thread under a partial wake lock. On the main thread it hands the result to the app as
 * message 300018 and then applies any updates. On an exception it returns a new result with id -1
 * instead.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$20 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadEventWithExtra(Object params[]) {
		// params hold a Long, a Long, a String, then a String that may be null. params[2] is cast
		// without a null check, and a null there passes through the cast as null.
		long l = ((Long) params[0]).longValue();
		long l1 = ((Long) params[1]).longValue();
		String s = (String) params[2];
		String s1 = null;
		if (params[3] != null)
			s1 = (String) params[3];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		try {
			wakelock.acquire();
			serviceresult = app.handler.fetchEventWithExtra(l,
					l1, s, s1);
		} catch (Exception exception) {
			exception.printStackTrace();
			serviceresult = new ServiceResult();
			DayInfo.setId(((ServiceResult) (serviceresult)).extrasBundle, -1L);
			return serviceresult;
		} finally {
			wakelock.release();
		}
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		// A null result from the handler reaches here unchanged; the check below guards the update
		// step.
		app.dispatchPendingMessage(300018, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadEventWithExtra(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	PhotoCalendarApplication$20(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
