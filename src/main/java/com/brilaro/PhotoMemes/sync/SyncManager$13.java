/*
 * Rebuilds the request for one calendar item and queues it as a task, stamped with the start and
 * end values the caller passed.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Queues the request for one item of a calendar again, with the day range it covers.
 */
class SyncManager$13 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$13(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		long item = ((Long) args[1]).longValue();
		int deleteType = ((Integer) args[2]).intValue();
		// Type 21 builds a create request instead; any other type goes to buildItemRequest with
		// that type. Both calls get 1 as their second argument.
		JSONObject request = deleteType == 21 ? manager.buildItemCreateRequest(item, 1)
				: manager.buildItemRequest(item, 1, deleteType);
		// A null request means nothing is queued, and the start and end values are dropped with
		// it.
		if (request != null) {
			// args[3] and args[4] overwrite any start or end already present in the request.
			MemeUtils.putInt(request, "start", ((Integer) args[3]).intValue());
			MemeUtils.putInt(request, "end", ((Integer) args[4]).intValue());
			JSONObject task = new JSONObject();
			MemeUtils.putInt(task, "task", manager.mapActionToType(MemeUtils.optIntOrDefault(request, "action", -2)));
			MemeUtils.putObject(task, "data", request);
			manager.enqueueTask(task, -1);
		}
	}
}
