/*
 * Calls checkAndConvert on the manager and reads none of its own arguments.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Converts an account that may not sync yet.
 */
class SyncManager$23 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$23(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.checkAndConvert();
	}
}
