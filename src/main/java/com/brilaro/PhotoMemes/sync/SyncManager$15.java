/*
 * Notifies each listener that an upload started, taking two strings from the job arguments.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners that an upload started.
 */
class SyncManager$15 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$15(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String second = (String) args[0];
		String first = (String) args[1];
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			// The order is swapped here: args[1] is passed first and args[0] second.
			l.onUploadStarted(first, second);
		}
	}
}
