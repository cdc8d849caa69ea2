/*
 * When run, forwards its first JSONObject to the store listener's onShareChanged, and does nothing
 * at all if no listener is set.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$9 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$9(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject dataJ = this.args[0];
		if (this.store.listener != null) {
			this.store.listener.onShareChanged(dataJ);
		}
	}
}
