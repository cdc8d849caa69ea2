/*
 * Runs store.notifyBackupItemMetaDone with its single JSONObject argument, exactly as
 * MyDataStore$20 and MyDataStore$22 do, and adds nothing else.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class MyDataStore$21 extends MyJob<JSONObject> {
	final CalendarModel store;

	MyDataStore$21(CalendarModel store, JSONObject... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responJ = this.args[0];
		this.store.notifyBackupItemMetaDone(responJ);
	}
}
