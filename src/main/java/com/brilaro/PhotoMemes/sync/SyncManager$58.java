package com.brilaro.PhotoMemes.sync;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts a calendar's videos (kind 2) and how many of them the server has, and hands the
 * counts to the listeners as type 61.
 */
class SyncManager$58 extends AsyncTask<Long, Integer, HashMap<String, Object>> {
	final SyncManager2 manager;

	SyncManager$58(SyncManager2 manager) {
		this.manager = manager;
	}

	@Override
	protected HashMap<String, Object> doInBackground(Long... params) {
		long calendarId = params[0].longValue();
		Bundle bundle = SyncManager2.access$2800(manager, 2, calendarId);
		Bundle synced = SyncManager2.access$5100(manager, 2, calendarId);
		bundle.putInt("count", bundle.getInt("total"));
		bundle.putInt("synced", synced.getInt("total"));
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("bundle", bundle);
		result.put("calendar", String.valueOf(calendarId));
		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		Bundle bundle = (Bundle) result.get("bundle");
		String calendar = (String) result.get("calendar");
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onBundleReady(61, bundle, calendar);
		}
	}
}
