/*
 * Reads pavo_server.plist, or starts a record with count 0 and fixed false when none is read. It
 * then sets the url and the current Unix time, either resets error and count or sets error to 1
 * and adds one to count, and saves the record.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Counts a failed (or clears the count on a good) request to the sync server in pavo_server.plist; checkServer reads these fields.
 */
class SyncManager$8 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$8(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		boolean running = ((Boolean) args[0]).booleanValue();
		String server = (String) args[1];
		JSONObject plist = manager.readJsonFile("pavo_server.plist");
		// A record that was read keeps its own "fixed" value; only a new record gets false.
		if (plist == null) {
			plist = new JSONObject();
			MemeUtils.putInt(plist, "count", 0);
			MemeUtils.putBoolean(plist, "fixed", false);
		}
		MemeUtils.putString(plist, "url", server);
		MemeUtils.putInt(plist, "time", (int) (System.currentTimeMillis() / 1000L));
		if (running) {
			MemeUtils.putInt(plist, "error", 0);
			MemeUtils.putInt(plist, "count", 0);
		} else {
			MemeUtils.putInt(plist, "error", 1);
			// Failures add up across calls: a stored count of 2 becomes 3, and a later good
			// request sets it back to 0.
			MemeUtils.putInt(plist, "count", MemeUtils.optIntOrDefault(plist, "count", 0) + 1);
		}
		manager.saveJsonFile(plist, "pavo_server.plist");
	}
}
