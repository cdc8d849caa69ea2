/*
 * When run, forwards its first JSONObject to the store listener's onShareChanged2, and skips the
 * call entirely if no listener is set.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$14 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$14(CalendarModel store, JSONObject... args) {
		super(args);
		this.store = store;
	}

	@Override
	public void run() {
		JSONObject obj = this.args[0];
		if (this.store.listener != null) {
			this.store.listener.onShareChanged2(obj);
		}
	}
}
