/*
 * Job that replaces the friend calendar model's order with a loaded list, then empties the list it
 * was given.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$FriendCalendarModel$2 extends MyJob<ArrayList<JSONObject>> {
	final ShareModel.FriendCalendarModel model;

	ShareModel$FriendCalendarModel$2(ShareModel.FriendCalendarModel model, ArrayList... params) {
		super(params);
		this.model = model;
	}

	@Override
	public void run() {
        ArrayList<JSONObject> list = (ArrayList<JSONObject>) args[0];

        model.calendarOrder.clear();
        model.calendarOrder.addAll(list);
        // The list is cleared after addAll, so calendarOrder keeps the copied references; clearing
        // it first would leave the order empty.
        list.clear();
        model.finish(true);
	}

}
