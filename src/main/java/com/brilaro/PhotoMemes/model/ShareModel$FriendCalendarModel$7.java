/*
 * Job that replaces the friend calendar order with a loaded list, empties that list and calls
 * finish(true).
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$FriendCalendarModel$7 extends MyJob<ArrayList<JSONObject>> {
	final ShareModel.FriendCalendarModel model;

	ShareModel$FriendCalendarModel$7(ShareModel.FriendCalendarModel model, ArrayList... params) {
		super(params);
		this.model = model;
	}

	@Override
	public void run() {
		ArrayList<JSONObject> list = args[0];
		model.calendarOrder.clear();
		model.calendarOrder.addAll(list);
		// The list is cleared only after its contents are copied into calendarOrder.
		list.clear();
		model.finish(true);
	}

}
