/*
 * Job that installs a loaded page of friend calendars. It updates the request id and page size
 * when the reply matches the pending tag or is the first page. It then calls finish and, given a
 * token, requests more.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel$FriendCalendarModel$4 extends MyJob<Object> {
	final ShareModel.FriendCalendarModel model;

	ShareModel$FriendCalendarModel$4(ShareModel.FriendCalendarModel model, Object... params) {
		super(params);
		this.model = model;
	}

	@Override
	public void run() {
		ArrayList<JSONObject> list = (ArrayList<JSONObject>) args[0];
		int size = (Integer) args[1];
		boolean isFirst = (Boolean)args[2];
		int pageSize = (Integer)args[3];
		String tag = (String)args[4];
		String authToken = (String)args[5];
		
		model.calendarOrder.clear();
		model.calendarOrder.addAll(list);
		list.clear();
		
		// A matching tag also clears the pending tag; either branch stamps the request id in whole
		// seconds and takes the received size as page size.
		if(model.pendingTag != null && tag.equals(model.pendingTag)) {
			model.pendingTag = null;
			model.requestId = (int) (System.currentTimeMillis() / 1000);
			model.pageSize = size;
		} else if(isFirst) {
			model.requestId = (int) (System.currentTimeMillis() / 1000);
			model.pageSize = size;
		}
		
		model.finish(true);
		
		// The follow-up request uses the pageSize argument, not the received size.
		if(authToken != null) {
			model.requestCalendars(authToken, pageSize);
		}

	}
}
