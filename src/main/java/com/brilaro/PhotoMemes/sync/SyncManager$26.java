/*
 * Passes the request and string in args[0] and args[1] to handleRequestCancelled with false, so
 * the item goes through cancellation rather than failure.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Ends an item that needs no sending as skipped.
 */
class SyncManager$26 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$26(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.handleRequestCancelled((JSONObject) args[0], (String) args[1], false);
	}
}
