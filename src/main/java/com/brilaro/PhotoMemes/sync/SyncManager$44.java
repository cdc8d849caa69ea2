/*
 * Takes the same steps as SyncManager$43: one change is stored through saveChanges in a
 * single-element array, and the result is sent with the action, calendar and calendar sid taken
 * from the change.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs a change and sends it.
 */
class SyncManager$44 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$44(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject change = (JSONObject) args[0];
		String calendar = MemeUtils.optStringOrNull(change, "calendar");
		JSONArray array = new JSONArray();
		array.put(change);
		ArrayList<JSONObject> changes = manager.saveChanges(array);
		// Absent keys fall back to -2 for the action and to null for both calendar values.
		manager.sendChanges(changes, MemeUtils.optIntOrDefault(change, "action", -2), calendar,
				MemeUtils.optStringOrNull(change, "calendar_sid"));
	}
}
