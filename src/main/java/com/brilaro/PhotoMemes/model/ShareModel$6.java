/*
 * Job that reloads both the incoming and the blocked calendar models from one copy of the calendar
 * model's current order.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$6 extends MyJob<Void> {
	final ShareModel shareModel;

	ShareModel$6(ShareModel shareModel, Void... params) {
		super(params);
		this.shareModel = shareModel;
	}

	@Override
	public void run() {
		ArrayList<JSONObject> list = shareModel.calendarModel.getCalendarOrder();
		ArrayList<JSONObject> copyList = new ArrayList<JSONObject>();
		copyList.addAll(list);

		// Both models receive the same copied list, so a change one model makes to its membership
		// is visible to the other.
		shareModel.getIncomingModel().onJsonLoaded(copyList);
		shareModel.getBlockedModel().onJsonLoaded(copyList);
	}

}
