/*
 * When run, sends its first JSONObject to listener.onRequestData together with the requestId
 * string read from its second JSONObject; nothing is sent if no listener is set.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$33 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$33(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject dataJ = this.args[0];
		String rid = MemeUtils.optStringOrNull(this.args[1], "requestId");
		if (this.store.listener != null) {
			this.store.listener.onRequestData(dataJ, rid);
		}
	}
}
