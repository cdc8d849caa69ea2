/*
 * Builds a new record for pavo_server.plist, so no earlier field carries over: the server url, the
 * current time in Unix seconds, the fixed flag from args[0], and error and count set to 0.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Stores a sync server in pavo_server.plist; enabled keeps it from later server checks.
 */
class SyncManager$7 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$7(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		boolean enabled = ((Boolean) args[0]).booleanValue();
		String server = (String) args[1];
		JSONObject plist = new JSONObject();
		MemeUtils.putString(plist, "url", server);
		MemeUtils.putInt(plist, "time", (int) (System.currentTimeMillis() / 1000L));
		MemeUtils.putBoolean(plist, "fixed", enabled);
		MemeUtils.putInt(plist, "error", 0);
		MemeUtils.putInt(plist, "count", 0);
		manager.saveJsonFile(plist, "pavo_server.plist");
	}
}
