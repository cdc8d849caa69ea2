/*
 * Builds a snapshot request for the calendar id in args[0]. When one comes back, it wraps the
 * request in a task and queues it through enqueueTask with -1.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Queues a changed calendar for sending.
 */
class SyncManager$12 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$12(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		// args[0] must be a boxed Long; any other type throws ClassCastException.
		long calendarId = ((Long) args[0]).longValue();
		JSONObject request = manager.buildCalendarSnapshot(calendarId);
		if (request != null) {
			JSONObject task = new JSONObject();
			// The task type comes from the request's action field, or from -2 when the request has
			// no action.
			MemeUtils.putInt(task, "task", manager.mapActionToType(MemeUtils.optIntOrDefault(request, "action", -2)));
			MemeUtils.putObject(task, "data", request);
			manager.enqueueTask(task, -1);
		}
	}
}
