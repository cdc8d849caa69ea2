/*
 * Unpacks a request, an integer and two strings from the job arguments and hands them unchanged to
 * processTask.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Sends a request of the round.
 */
class SyncManager$30 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$30(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.processTask((JSONObject) args[0], ((Integer) args[1]).intValue(), (String) args[2], (String) args[3]);
	}
}
