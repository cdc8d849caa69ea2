/*
 * Takes the request stored under the key in args[0] out of manager.responses, then reports its
 * "data" and "requestId" to handleRequestCancelled.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Ends an upload the file fetcher dropped for a newer request, as skipped.
 */
class SyncManager$47 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$47(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) manager.responses.remove((String) args[0]);
		// An unknown or already removed key yields null, so a second call for the same key does
		// nothing.
		if (request != null) {
			manager.handleRequestCancelled((JSONObject) MemeUtils.optObject(request, "data"),
					MemeUtils.optStringOrNull(request, "requestId"), false);
		}
	}
}
