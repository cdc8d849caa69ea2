/*
 * Builds a fresh request with action 10 and passes it to queueDone, the same method SyncManager$16
 * feeds.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Asks for a new round (action 10) for a background id.
 */
class SyncManager$31 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$31(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = new JSONObject();
		MemeUtils.putInt(request, "action", 10);
		// A null id leaves the background_id key out of the request entirely.
		if (args[0] != null) {
			MemeUtils.putString(request, "background_id", (String) args[0]);
		}
		manager.queueDone(request);
	}
}
