/*
 * When run, dispatches ApusContentMetaFetchedNotification with the whole response. Then, if the
 * data section has friends and a listener is set, it passes that section to onRequestData with no
 * request id.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$36 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$36(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject dataJ = this.args[0];
		JSONObject statusDataJ = dataJ.optJSONObject("data");
		this.store.dispatchNotification("ApusContentMetaFetchedNotification", dataJ);
		if (statusDataJ.has("friends") && this.store.listener != null)
			this.store.listener.onRequestData(statusDataJ, null);
	}
}
