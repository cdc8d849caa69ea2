/*
 * Notifies every registered listener that pending uploads finished, passing null for both
 * onUploadDone arguments.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners that the pending uploads are done.
 */
class SyncManager$11 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$11(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		// The loop walks a copy, so a callback that adds or removes listeners cannot break it.
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onUploadDone(null, null);
		}
	}
}
