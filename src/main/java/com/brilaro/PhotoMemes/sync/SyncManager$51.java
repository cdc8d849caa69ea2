/*
 * Given a calendar's local key, removes its backup entry, then deletes its records with the key as
 * a one-element second array and null as the first, and lastly purges its pending tasks.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONArray;

/**
 * Clears a deleted calendar: its backup entry, its action log rows and its queued tasks.
 */
class SyncManager$51 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$51(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendarLocal = (String) args[0];
		manager.removeCalendarEntry(calendarLocal);
		JSONArray ids = new JSONArray();
		ids.put(calendarLocal);
		manager.deleteCalendarRecords((JSONArray) null, ids);
		manager.purgePendingCalendar(calendarLocal);
	}
}
