/*
 * When run, stores the account from its first argument, a JSONObject, into its second, a
 * UserStore, via storeAccount with false; the boolean result goes unused.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$32 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$32(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[1];
		this.store.storeAccount(responseJ, userStore, false);
	}
}
