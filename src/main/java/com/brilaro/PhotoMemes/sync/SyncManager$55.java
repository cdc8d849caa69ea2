/*
 * An AsyncTask: doInBackground takes a calendar id, asks the manager for two Bundles of this kind
 * and copies their "total" values into the first one as "count" and "synced". onPostExecute then
 * runs on the main thread and hands that Bundle, with the id as text, to every listener.
 */
package com.brilaro.PhotoMemes.sync;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts a calendar's photos (kind 0) and how many of them the server has, and hands the
 * counts to the listeners as type 33. SyncManager$56 to $58 count the other kinds the same way.
 */
class SyncManager$55 extends AsyncTask<Long, Integer, HashMap<String, Object>> {
	final SyncManager2 manager;
	private final int kind;
	private final int type;

	SyncManager$55(SyncManager2 manager) {
		this(manager, 0, 33);
	}

	SyncManager$55(SyncManager2 manager, int kind, int type) {
		this.manager = manager;
		this.kind = kind;
		this.type = type;
	}

	@Override
	protected HashMap<String, Object> doInBackground(Long... params) {
		// Only the first parameter is read; executing with no argument throws
		// ArrayIndexOutOfBoundsException.
		long calendarId = params[0].longValue();
		Bundle bundle = manager.countEvents(kind, calendarId);
		Bundle synced = manager.countActions(kind, calendarId);
		// The countEvents Bundle keeps its own keys and gains "count" and "synced"; for example,
		// totals of 10 and 4 give count 10 and synced 4.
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
			l.onBundleReady(type, bundle, calendar);
		}
	}
}
