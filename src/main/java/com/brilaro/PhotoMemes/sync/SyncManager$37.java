/*
 * Stores a time for the calendar, leaving every other status field at -1 or null, and notifies
 * listeners with onUploadDone.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Ends a calendar's part of the round with its done time.
 */
class SyncManager$37 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$37(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendar = (String) args[0];
		// The time is computed in long as current Unix seconds minus 1252479600, then cast to int.
		manager.updateCalendarStatus(calendar, -1, -1, -1, (String) null, (int) (System.currentTimeMillis() / 1000L) - 1252479600, -1);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onUploadDone(calendar, (String) null);
		}
	}
}
