/*
 * Handles an account-conversion response (args: response, request, UserStore). It stores the
 * account, points the sync manager at any returned server, and dispatches
 * ApusAccountConvertedNotification.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$27 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$27(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject response = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[2];
		JSONObject request = (JSONObject)this.args[1];
		boolean bool = this.store.storeAccount(response, userStore, true);
		String server = MemeUtils.optStringOrNull(response, "server");
		if (server != null) {
			boolean fixed = response.optBoolean("fixed", false);
			this.store.syncManager.setServer(server, fixed);
		}

		JSONObject error = null;
		// Sync is unpaused only when the account was stored; otherwise the notification carries
		// store.defaultData as its error and the pause state is untouched.
		if (bool) {
			this.store.syncManager.setPaused(false);
		} else {
			error = this.store.defaultData;
		}

		response = this.store.buildResponse(null, error, request);
		this.store.dispatchNotification("ApusAccountConvertedNotification", response);
	}

}
