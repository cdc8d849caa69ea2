/*
 * When run, forwards its single JSONObject argument to the store listener's notifyAcceptChanged;
 * with no listener set, the argument is dropped.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$13 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$13(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject map = this.args[0];
		if (this.store.listener != null) {
			this.store.listener.notifyAcceptChanged(map);
		}
	}
}
