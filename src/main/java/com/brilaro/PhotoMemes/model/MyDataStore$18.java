/*
 * When run, hands the response JSONObject and the UserStore, its first two arguments in that
 * order, to store.handleData for processing.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$18 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$18(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[1];
		this.store.handleData(responseJ, userStore);
	}
}
