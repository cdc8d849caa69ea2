/*
 * Re-reads pavo_server.plist, passes its contents to checkServer with 0, and then runs
 * checkAndConvert, in that order.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Reads pavo_server.plist again and checks the sync server if that is due (refresh).
 */
class SyncManager$4 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$4(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.checkServer(0, manager.readJsonFile("pavo_server.plist"));
		manager.checkAndConvert();
	}
}
