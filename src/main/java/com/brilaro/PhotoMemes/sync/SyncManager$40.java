/*
 * A job that passes a JSON array of items to saveChanges, then hands the list it returns, with the
 * action, calendar id and calendar sid, to sendChanges.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs changes in the action log and sends them.
 */
class SyncManager$40 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$40(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		// args must hold, in this order, a JSONArray, an Integer, a Long and a String; any other
		// type throws ClassCastException.
		JSONArray items = (JSONArray) args[0];
		int action = ((Integer) args[1]).intValue();
		long calendarId = ((Long) args[2]).longValue();
		String calendarSid = (String) args[3];
		ArrayList<JSONObject> changes = manager.saveChanges(items);
		manager.sendChanges(changes, action, String.valueOf(calendarId), calendarSid);
	}
}
