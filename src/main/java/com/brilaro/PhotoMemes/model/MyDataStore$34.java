/*
 * Routes a response by the keys in its data section. A friends key sends the data to
 * listener.onRequestData with the request id. An items key sends the whole response to
 * handleSharedChanged.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$34 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$34(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = this.args[0];
		JSONObject dataJ = responseJ.optJSONObject("data");
		if (dataJ.has("friends") && this.store.listener != null) {
			JSONObject requestJ = responseJ.optJSONObject("requestId");
			// The id is read from the requestId object nested under the response's requestId key.
			String rid = MemeUtils.optStringOrNull(requestJ, "requestId");
			this.store.listener.onRequestData(dataJ, rid);
		}

		if (dataJ.has("items"))
			this.store.handleSharedChanged(responseJ);
	}
}
