/*
 * Reads backup.plist, sets its backup key to the integer in args[0], and writes the object back
 * through saveBackup.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;
import org.json.JSONObject;

/**
 * Stores the backup status in backup.plist.
 */
class SyncManager$28 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$28(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		JSONObject plist = manager.readBackup();
		// With nothing to read, a new object is saved, and it holds only the backup key.
		if (plist == null) {
			plist = new JSONObject();
		}
		MemeUtils.putInt(plist, "backup", ((Integer) args[0]).intValue());
		manager.saveBackup(plist);
	}
}
