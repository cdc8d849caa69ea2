/*
 * Reads the backup status and the running flag once, then notifies every listener with that same
 * pair, so all listeners get one consistent snapshot.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners the backup status and whether a round runs (isRunning with notify).
 */
class SyncManager$2 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$2(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		int status = manager.getBackupStatus((String) null);
		boolean running = manager.isRunning(false);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onFlagChanged(status, running);
		}
	}
}
