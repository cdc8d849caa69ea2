/*
 * Stores the integer from args[1] as the calendar's status and tells every listener the upload
 * started, whatever that value is.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Stores a calendar's status (3 while it runs) and tells the listeners.
 */
class SyncManager$39 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$39(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String local = (String) args[0];
		int action = ((Integer) args[1]).intValue();
		// Every other status field passes as -1 or null, so only the status itself is set.
		manager.updateCalendarStatus(local, action, -1, -1, (String) null, -1, -1);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onUploadStarted(local, (String) null);
		}
	}
}
