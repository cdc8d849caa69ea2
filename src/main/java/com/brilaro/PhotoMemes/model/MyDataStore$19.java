/*
 * When run, passes its single JSONObject response to store.handleSyncCalendarList, which does all
 * the processing; the job adds no checks.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$19 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$19(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = this.args[0];
		this.store.handleSyncCalendarList(responseJ);
	}
}
