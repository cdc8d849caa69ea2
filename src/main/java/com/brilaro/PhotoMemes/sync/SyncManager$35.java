/*
 * Records a calendar's status and notifies listeners. Value 3 triggers onUploadStarted, and any
 * other value triggers onUploadDone.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Stores a calendar's status in the round and tells the listeners when it starts (3) or ends.
 */
class SyncManager$35 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$35(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String calendar = (String) args[0];
		int value = ((Integer) args[2]).intValue();
		// For 3 the time argument is -1. Otherwise it is the current Unix time in seconds minus
		// 1252479600, cast to int; the other numeric fields stay -1.
		manager.updateCalendarStatus(calendar, value, -1, -1, (String) null, value == 3 ? -1 : (int) (System.currentTimeMillis() / 1000L) - 1252479600, -1);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			if (value == 3) {
				l.onUploadStarted(calendar, (String) null);
			} else {
				l.onUploadDone(calendar, (String) null);
			}
		}
	}
}
