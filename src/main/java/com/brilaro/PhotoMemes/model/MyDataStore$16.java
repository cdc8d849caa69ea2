/*
 * Handles an account-creation response passed as args (response JSONObject, then UserStore). It
 * stores the account from the response's data section and points the sync manager at any named
 * server. It reports friend and calendar changes, then dispatches ApusAccountCreatedNotification.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$16 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$16(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		JSONObject responseJ = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[1];
		JSONObject dataJ = responseJ.optJSONObject("data");
		JSONObject friendChangeJ = responseJ.optJSONObject("friend");
		JSONObject sharedChangeJ = responseJ.optJSONObject("calendar");
		JSONObject requestJ = responseJ.optJSONObject("requestId");
		boolean pause = false;
		boolean hasShare = false;
		int i = requestJ.optInt("type", 0);
		// Request types 6 and 1 set pause; for example, type 6 gives true, while type 2 or a
		// missing type (read as 0) gives false.
		if (i == 6 || i == 1) {
			pause = true;
		}

		boolean stored = this.store.storeAccount(dataJ, userStore, true);
		String serverStr = MemeUtils.optStringOrNull(dataJ, "server");
		if (serverStr != null) {
			boolean fixed = dataJ.optBoolean("fixed", false);
			this.store.syncManager.setServer(serverStr, fixed);
		}

		// Friend and calendar updates and the pause setting happen only after storeAccount
		// succeeds; a failed store leaves them untouched.
		if (stored) {
			if (friendChangeJ != null) {
				if (this.store.listener != null) {
					this.store.listener.onEntryUpdated(friendChangeJ, null);
				}

				hasShare = true;
			}
			if (sharedChangeJ != null) {
				JSONObject sharedWrapper = new JSONObject();
				MemeUtils.putObject(sharedWrapper, "data", sharedChangeJ);
				this.store.handleSharedChanged(sharedWrapper);
				hasShare = true;
			}
			this.store.syncManager.setPaused(pause);
		}
		JSONObject result = new JSONObject();
		MemeUtils.putObject(result, "requestId", requestJ);
		// On failure the result carries store.defaultData under ApusErrorKey; otherwise it carries
		// has_share, which is true when a friend or calendar section was present.
		if (!stored) {
			MemeUtils.putObject(result, "ApusErrorKey", this.store.defaultData);
		} else {
			JSONObject jsonObject = new JSONObject();
			MemeUtils.putBoolean(jsonObject, "has_share", hasShare);
			MemeUtils.putObject(result, "data", jsonObject);
		}
		this.store.dispatchNotification("ApusAccountCreatedNotification", result);
	}
}
