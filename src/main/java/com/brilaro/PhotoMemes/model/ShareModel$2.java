/*
 * Job that reloads the blocked calendar model from the calendar model's current order.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$2 extends MyJob<Void> {
	final ShareModel shareModel;

	ShareModel$2(ShareModel shareModel, Void... params) {
		super(params);
		this.shareModel = shareModel;
	}

	@Override
	public void run() {
		ShareModel.BlockedCalendarTemplateModel model = shareModel.getBlockedModel();

		ArrayList<JSONObject> inboxList = new ArrayList<JSONObject>();
		// The list is new but holds the same JSON objects, so adding or removing items from it
		// does not change the calendar order list.
		inboxList.addAll(shareModel.calendarModel.getCalendarOrder());

		model.onJsonLoaded(inboxList);
	}

}
