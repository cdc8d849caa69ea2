/*
 * When run, forwards its single JSONObject response unchanged to store.onSyncResponse; all
 * handling lives in that store method.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$23 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$23(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responJ = this.args[0];
		this.store.onSyncResponse(responJ);
	}
}
