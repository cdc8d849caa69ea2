/*
 * Reads a server string from args and passes it to every listener's onError, walking a copy of the
 * listener list so listeners may change that list meanwhile.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners, on the main thread, which sync server is used now.
 */
class SyncManager$6 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$6(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String server = (String) args[0];
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onError(server);
		}
	}
}
