/*
 * When run, passes its first JSONObject to store.handleMetaFetchDone, leaving all parsing and
 * notification to that store method.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$25 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$25(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject json = args[0];
		store.handleMetaFetchDone(json);
	}
}
