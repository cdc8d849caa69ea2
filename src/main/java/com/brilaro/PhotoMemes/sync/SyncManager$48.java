/*
 * Takes the request stored under args[0] out of manager.responses and reports it to
 * handleRequestFailed with its data, request id, stored retry count and round.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Ends an upload whose file could not be prepared.
 */
class SyncManager$48 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$48(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) manager.responses.remove((String) args[0]);
		// Only the first call for a key finds the request; later calls see null and report
		// nothing. An absent "retry" gives 0 and an absent "round" gives null.
		if (request != null) {
			manager.handleRequestFailed((JSONObject) MemeUtils.optObject(request, "data"),
					MemeUtils.optStringOrNull(request, "requestId"), false, false,
					MemeUtils.optIntOrDefault(request, "retry", 0), MemeUtils.optStringOrNull(request, "round"));
		}
	}
}
