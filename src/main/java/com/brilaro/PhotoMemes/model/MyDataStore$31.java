/*
 * When run, forwards its single JSONObject response to store.handleAcceptChanged, which does the
 * processing; the job itself adds nothing.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$31 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$31(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = this.args[0];
		this.store.handleAcceptChanged(responseJ);
	}
}
