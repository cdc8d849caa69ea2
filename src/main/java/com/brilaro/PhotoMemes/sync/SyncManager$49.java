package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Uploads a file once the file fetcher prepared it.
 */
class SyncManager$49 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$49(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String key = (String) args[0];
		JSONObject request = (JSONObject) manager.responses.remove(key);
		if (request != null) {
			SyncManager2.access$4200(manager, request, key, -1);
		}
	}
}
