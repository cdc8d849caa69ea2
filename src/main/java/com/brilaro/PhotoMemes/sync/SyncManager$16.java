/*
 * Passes the JSON request in args[0] to queueDone and does nothing else, so every choice about
 * starting a round is made there.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Hands a sync request (action 10) on; it starts a round now or once the pending requests are done.
 */
class SyncManager$16 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$16(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.queueDone((JSONObject) args[0]);
	}
}
