/*
 * Wraps a request in a task object, with the mapped type under "task" and the request under
 * "data", then enqueues it on the manager with -1 as the second argument.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Queues a request as a task of its type.
 */
class SyncManager$42 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$42(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject request = (JSONObject) args[0];
		JSONObject task = new JSONObject();
		// A request without an "action" key hands -2 to mapActionToType.
		MemeUtils.putInt(task, "task", manager.mapActionToType(MemeUtils.optIntOrDefault(request, "action", -2)));
		MemeUtils.putObject(task, "data", request);
		manager.enqueueTask(task, -1);
	}
}
