/*
 * Handles a password response whose args are the response, the request and the UserStore. Any
 * embedded account is stored, another_day is saved as pwd for a qualifying user, and
 * ApusPasswordDoneNotification is dispatched.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$17 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$17(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
    }

	@Override
	public void run() {
		JSONObject response = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[2];
		JSONObject request = (JSONObject)this.args[1];
		MemeUtils.optStringOrNull(response, "day_theme");
		String pwDay = MemeUtils.optStringOrNull(response, "another_day");
		MemeUtils.optStringOrNull(response, "msg");
		boolean found = this.store.readBoolean(response, "found", false);
		this.store.readBoolean(response, "sent", false);
		MemeUtils.optStringOrNull(response, "email");
		JSONObject account = response.optJSONObject("account");
		if (null != account) {
			this.store.storeAccount(account, userStore, true);
		}
		int i = 0;
		if (null != userStore.getSid()) {
			int type = userStore.getType();
			// i is 1 only when there is a sid and the type shares a bit with 3; for example, type
			// 2 gives 2&3=2, so 1, but type 4 gives 0.
			if ((3 & type) >= 1) {
				i = 1;
			}
		}
		boolean saved = false;
		// Without found, saved stays false; a found response for a non-qualifying user counts as
		// saved with nothing written.
		if (found) {
			if (i != 0) {
				ContentValues cv = userStore.getValues();
				cv.put("pwd", pwDay);
				saved = userStore.saveValues(cv);
			} else {
				saved = true;
			}
		}
		JSONObject error = null;
		// A qualifying user whose save succeeded unpauses sync and has the UserStore copied into
		// accountState through mainHandler; a failure sends defaultData as the error.
		if (saved) {
			if (i != 0) {
				this.store.syncManager.setPaused(false);

				this.store.mainHandler.post(new MyDataStore$17$1(this, userStore));
			}
		} else {
			error = this.store.defaultData;
		}

		this.store.dispatchRecord(response, error, request, "ApusPasswordDoneNotification");
	}
}
