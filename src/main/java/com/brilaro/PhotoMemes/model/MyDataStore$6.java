/*
 * When run, hands its single JSONObject argument to the store listener's notifyNewCalendar, and
 * does nothing if no listener is set.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$6 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$6(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject dataJ = this.args[0];
		if (this.store.listener != null) {
			this.store.listener.notifyNewCalendar(dataJ);
		}
	}
}
