/*
 * Saves a set of ContentValues through app.handler on a worker thread under a partial wake lock.
 * When the save result carries alarm info, it schedules an alert, then reports to the app as
 * message 300020 with a success flag. When no result is produced, a new one is built with id -1
 * plus the type and calendar read from the values, so the main-thread step always receives a
 * non-null result.
 */
package com.brilaro.PhotoMemes;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.service.ServiceResult;

class PhotoCalendarApplication$24 extends
		AsyncTask {
	final PhotoCalendarApplication app;

	protected ServiceResult saveContentValues(Object params[]) {
		ContentValues contentvalues = (ContentValues) params[0];
		Bundle bundle = (Bundle) params[1];
		String s = null;
		if (params[2] != null)
			s = (String) params[2];
		// "calendar" and "type" must both be present: getAsLong or getAsInteger returns null for
		// an absent key, and the unboxing then throws before the wake lock is created. Both are
		// read here so the fallback result can be filled in.
		long l = contentvalues.getAsLong("calendar").longValue();
		int i = contentvalues.getAsInteger("type").intValue();
		android.os.PowerManager.WakeLock wakelock = ((PowerManager) app
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PhotoMemes lock ");
		ServiceResult serviceresult = null;
		try {
			wakelock.acquire();
			// serviceresult is assigned before alert scheduling, so an exception from
			// scheduleAlert keeps the saved result in place rather than the fallback.
			serviceresult = app.handler.saveValues(contentvalues,
					bundle, s);
		    if (serviceresult.extrasBundle.containsKey("alarm_info"))
                {
                    Bundle bundle1 = serviceresult.extrasBundle.getBundle("alarm_info");
                    app.alarms.scheduleAlert(bundle1);
                }
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			wakelock.release();
		}
		// Example: if saveValues throws, the result gets id -1, the type from "type", and a
		// timestamp set to the "calendar" value.
		if (serviceresult == null) {
			serviceresult = new ServiceResult();
			ServiceResult serviceresult1 = serviceresult;
			DayInfo.setId(serviceresult1.extrasBundle, -1L);
			DayInfo.setType(serviceresult1.extrasBundle, i);
			serviceresult1.timestamp = l;
		}
		return serviceresult;
	}

	protected void deliverResult(ServiceResult serviceresult) {
		boolean flag;
		// id -1 gives flag false and 0 as the second argument; any other id gives 1.
		if (DayInfo.getId(serviceresult.extrasBundle) != -1L)
			flag = true;
		else
			flag = false;
		app.dispatchPendingMessage(300020, ((flag) ? 1 : 0),
				0, serviceresult);
		// Applies the updates through applyUpdates, as the other tasks do.
		if (serviceresult.updates != null && !serviceresult.updates.isEmpty())
			app.applyUpdates(serviceresult.updates);
	}

	@Override
	protected Object doInBackground(Object params[]) {
		return saveContentValues(params);
	}

	@Override
	protected void onPostExecute(Object obj) {
		deliverResult((ServiceResult) obj);
	}

	@Override
	protected void onPreExecute() {
	}

	PhotoCalendarApplication$24(PhotoCalendarApplication photocalendarapplication) {
		app = photocalendarapplication;
	}
}
