/*
 * Handles an account-creation response (args: response, request data, UserStore) and dispatches
 * ApusAccountCreatedNotification.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$28 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$28(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[2];
		JSONObject dataJ = (JSONObject)this.args[1];
		JSONObject result;
		// storeAccount is called with false here; on success the response itself is echoed in the
		// result, and on failure store.defaultData is sent as the error.
		if (this.store.storeAccount(responseJ, userStore, false)) {
			result = this.store.buildResponse(responseJ, null, dataJ);
		} else {
			result = this.store.buildResponse(null, this.store.defaultData, dataJ);
		}
		this.store.dispatchNotification("ApusAccountCreatedNotification", result);
	}
}
