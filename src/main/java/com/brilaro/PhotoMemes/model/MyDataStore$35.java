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
		// No listener check here, so an unset listener throws.
		this.store.listener.notifyFailed(dataJ);
	}
}
