/*
 * Job that reloads the incoming calendar model from the calendar model's current order.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$3 extends MyJob<Void> {
	final ShareModel shareModel;

	ShareModel$3(ShareModel shareModel, Void... params) {
		super(params);
		this.shareModel = shareModel;
	}

	@Override
	public void run() {
		ShareModel.IncomingCalendarTemplateModel model = shareModel.getIncomingModel();

		ArrayList<JSONObject> inboxList = new ArrayList<JSONObject>();
		// The list is new but holds the same JSON objects, so adding or removing items from it
		// does not change the calendar order list.
		inboxList.addAll(shareModel.calendarModel.getCalendarOrder());

		model.onJsonLoaded(inboxList);
	}

}
