/*
 * Reads the backup status and notifies every listener with it, always passing false as the second
 * flag, unlike SyncManager$2, which reads isRunning.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners the backup status after it was marked.
 */
class SyncManager$22 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$22(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		int status = manager.getBackupStatus((String) null);
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onFlagChanged(status, false);
		}
	}
}
