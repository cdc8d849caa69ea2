/*
 * Calls requestSync with the flag from args[2] only when the list in args[0] is non-null and
 * non-empty. A null or empty list does nothing.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Syncs when there are albums that back up by themselves.
 */
class SyncManager$38 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$38(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		ArrayList albums = (ArrayList) args[0];
		// args[2] must be a boxed Boolean, or the cast throws before the list is checked.
		boolean manual = ((Boolean) args[2]).booleanValue();
		if (albums != null && albums.size() > 0) {
			manager.requestSync(manual, (String) null);
		}
	}
}
