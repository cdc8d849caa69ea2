/*
 * A job that reads a status Integer from args and reports it, with false, through onFlagChanged to
 * every listener of the manager.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners the stored backup status.
 */
class SyncManager$41 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$41(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		int status = ((Integer) args[0]).intValue();
		// The loop walks a copy, so a listener that adds or removes listeners during its callback
		// does not disturb it.
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onFlagChanged(status, false);
		}
	}
}
