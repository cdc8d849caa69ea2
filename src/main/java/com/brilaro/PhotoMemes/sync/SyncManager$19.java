/*
 * Starts a round in two fixed steps. First the client's sync manager marks the backup status,
 * given a null object. Then onStateChanged receives 3, only after that marking has returned.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Starts a round in backup.plist: the statuses of the last round are settled and the backup runs (status 3).
 * The file is settled by the model's engine, under the lock its own rounds write it with, also for a share round.
 */
class SyncManager$19 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$19(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.client.getSyncManager().markBackupStatus((JSONObject) null);
		manager.onStateChanged(3);
	}
}
