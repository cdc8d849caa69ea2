/*
 * Makes the same handleRequestFailed call as SyncManager$25: the request, a string, two false
 * flags, 0, and the caller's string from args[2].
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Ends an item whose file could not be sent.
 */
class SyncManager$27 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$27(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.handleRequestFailed((JSONObject) args[0], (String) args[1], false, false, 0, (String) args[2]);
	}
}
