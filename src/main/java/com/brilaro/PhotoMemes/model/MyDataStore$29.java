/*
 * Handles a user-sync response (args: response, request data, UserStore). When present, the user
 * section goes to storeAccount, the friend section to listener.onEntryUpdated, and the calendar
 * section to handleSharedChanged. The holiday section is passed to handleEmptyNotification even
 * when it is null.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class MyDataStore$29 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$29(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
    }

	@Override
	public void run() {
		JSONObject responseJ = (JSONObject)this.args[0];
		UserStore userStore = (UserStore)this.args[2];
		JSONObject dataJ = (JSONObject)this.args[1];
		JSONObject user = responseJ.optJSONObject("user");
		JSONObject friend = responseJ.optJSONObject("friend");
		JSONObject calendar = responseJ.optJSONObject("calendar");
		JSONObject holiday = responseJ.optJSONObject("holiday");
		if (user != null) {
			this.store.storeAccount(user, userStore, false);
		}
		if (friend != null && this.store.listener != null) {
			this.store.listener.onEntryUpdated(friend, null);
		}
		if (calendar != null) {
			// The calendar section is wrapped under data before handleSharedChanged, the same
			// shape MyDataStore$16 builds.
			JSONObject wrapper = new JSONObject();
			MemeUtils.putObject(wrapper, "data", calendar);
			this.store.handleSharedChanged(wrapper);
		}
		this.store.handleEmptyNotification(holiday);
		// Notification settings are handed to MyDataStore$29$1 through mainHandler, along with the
		// user's notification_token, which may be null.
		if (user != null && user.has("notification")) {
			JSONObject notification = user.optJSONObject("notification");
			if (notification != null) {
				String token = MemeUtils.optStringOrNull(user, "notification_token");
				this.store.mainHandler.post(new MyDataStore$29$1(this, notification, token));
			}
		}
	}
}
