/*
 * Forwards a progress update to every listener: three strings and a float, unpacked from the job
 * arguments in order.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.ArrayList;

/**
 * Tells the listeners how far a step of the round is.
 */
class SyncManager$29 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$29(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		String taskName = (String) args[0];
		String data = (String) args[1];
		String parameter = (String) args[2];
		// args[3] must be a boxed Float; a Double or an Integer there throws ClassCastException.
		float progress = ((Float) args[3]).floatValue();
		for (SyncManager2.SyncListener l : new ArrayList<SyncManager2.SyncListener>(manager.listeners)) {
			l.onProgressFloat(taskName, data, parameter, progress);
		}
	}
}
