/*
 * Turns the two counts into a percent, stores it for the calendar, and sends that same percent to
 * every listener.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Stores how far a calendar's upload is and tells the listeners (percent).
 */
class SyncManager$36 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$36(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendar = (String) args[0];
		int current = ((Integer) args[1]).intValue();
		int total = ((Integer) args[2]).intValue();
		// The percent rises as current falls: total 8 and current 2 give (8 - 2) * 100 / 8 = 75. A
		// total of 0 or less gives 100 and avoids dividing by zero.
		int percent = total > 0 ? (total - current) * 100 / total : 100;
		manager.updateCalendarStatus(calendar, -1, percent, -1, (String) null, -1, -1);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onUploadProgress(calendar, (String) null, percent);
		}
	}
}
