/*
 * Passes the string in args[0] to cancelAutoTask, and the job holds no other logic.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Sends a queued task once its delay is over.
 */
class SyncManager$18 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$18(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.cancelAutoTask((String) args[0]);
	}
}
