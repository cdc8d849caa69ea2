/*
 * Reads a calendar key, an action and a count. It stores a time through updateCalendarStatus with
 * the other arguments at -1 or null, then passes the action and count to each listener's
 * onCountChanged.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Stores a calendar's done time and tells the listeners its count.
 */
class SyncManager$53 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$53(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendar = (String) args[0];
		int action = ((Integer) args[1]).intValue();
		int count = ((Integer) args[2]).intValue();
		// The stored time is the current Unix seconds minus 1252479600, narrowed to int.
		manager.updateCalendarStatus(calendar, -1, -1, -1, (String) null, (int) (System.currentTimeMillis() / 1000L) - 1252479600, -1);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onCountChanged(action, count, calendar);
		}
	}
}
