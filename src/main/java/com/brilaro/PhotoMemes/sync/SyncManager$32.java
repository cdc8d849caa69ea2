/*
 * Notifies every listener through onUploadDone with a null first argument and the integer from
 * args[0] turned into text, so 1 arrives as "1".
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners, on the main thread, how the backup ended (1 done).
 */
class SyncManager$32 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$32(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		int result = ((Integer) args[0]).intValue();
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onUploadDone(null, String.valueOf(result));
		}
	}
}
