/*
 * Calls requestSync with false, the flag that SyncManager$38 fills from its manual argument, and a
 * null string.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Tries an automatic sync request again.
 */
class SyncManager$17 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$17(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.requestSync(false, (String) null);
	}
}
