/*
 * Queues the batched request from args[0] as one task, and then each entry of the list in args[1]
 * as its own task, all with -1.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Queues the batched request and each separate item removal that sendChanges built.
 */
@SuppressWarnings("unchecked")
class SyncManager$21 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$21(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) args[0];
		ArrayList<JSONObject> separate = (ArrayList<JSONObject>) args[1];
		int action = ((Integer) args[2]).intValue();
		// The batched task's type comes from args[2], not from the request's own action field.
		if (request != null) {
			JSONObject task = new JSONObject();
			MemeUtils.putInt(task, "task", manager.mapActionToType(action));
			MemeUtils.putObject(task, "data", request);
			manager.enqueueTask(task, -1);
		}
		// Each separate entry maps its own action, using -2 when it has none. A null list or null
		// request is skipped, and list order is queue order.
		if (separate != null) {
			for (JSONObject entry : separate) {
				JSONObject task = new JSONObject();
				MemeUtils.putInt(task, "task", manager.mapActionToType(MemeUtils.optIntOrDefault(entry, "action", -2)));
				MemeUtils.putObject(task, "data", entry);
				manager.enqueueTask(task, -1);
			}
		}
	}
}
