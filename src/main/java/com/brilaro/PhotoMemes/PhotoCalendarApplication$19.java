/*
 * Loads events for a range given by two longs through app.handler on a worker thread under a
 * partial wake lock. On the main thread it sends the result to the app as message 300019 and
 * applies any updates. An exception yields a new result whose id is set to -1 through DayInfo,
 * while a null from the handler is passed on as null.
 */
package com.brilaro.PhotoMemes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$19 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult loadEventRange(Object params[]) {
		// params hold two Longs, then a String that may be null.
		long l = ((Long) params[0]).longValue();
		long l1 = ((Long) params[1]).longValue();
		// projection is built but never used
		String columns[] = new String[1];
		columns[0] = "_id";
		String s = null;
		if (params[2] != null)
			s = (String) params[2];
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult;
		// The wake lock is released in finally, which still runs on the early return from the
		// catch block.
		try {
			wakelock.acquire();
			serviceresult = app.handler.fetchEventRange(l, l1, s);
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
		// The result may be null here, so the update check below tests it before reading updates.
		app.dispatchPendingMessage(300019, 1, 0, serviceresult);
		if (serviceresult != null && serviceresult.updates != null
				&& !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return loadEventRange(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	PhotoCalendarApplication$19(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
