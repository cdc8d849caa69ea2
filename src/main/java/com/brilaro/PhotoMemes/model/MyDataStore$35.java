/*
 * When run, passes its first JSONObject to the store listener's notifyFailed, reporting the
 * failure to whatever listener the store currently holds.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$35 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$35(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject dataJ = this.args[0];
		// The notification is skipped when no listener is set.
		if (this.store.listener != null) {
			this.store.listener.notifyFailed(dataJ);
		}
	}
}
