/*
 * Takes the request kept under args[0] out of manager.responses and runs its "data" again through
 * processTask with the same retry count, request id and round.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

/**
 * Sends an item again once the file fetcher prepared its file in the upload folder.
 */
class SyncManager$49 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$49(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) manager.responses.remove((String) args[0]);
		// Because the entry is removed first, this job hands each stored request on only once, and
		// a missing key is ignored.
		if (request != null) {
			manager.processTask((JSONObject) MemeUtils.optObject(request, "data"), MemeUtils.optIntOrDefault(request, "retry", 0),
					MemeUtils.optStringOrNull(request, "requestId"), MemeUtils.optStringOrNull(request, "round"));
		}
	}
}
