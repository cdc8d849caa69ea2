/*
 * Drops a calendar from the backup record, purges its pending tasks, and then notifies listeners
 * with the same calendar string.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Forgets a removed calendar: its backup entry and its queued tasks; the listeners hear of it.
 */
class SyncManager$14 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$14(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendar = (String) args[0];
		// Both removal calls return before any onRemoved callback runs.
		manager.removeCalendarEntry(calendar);
		manager.purgePendingCalendar(calendar);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onRemoved(calendar);
		}
	}
}
