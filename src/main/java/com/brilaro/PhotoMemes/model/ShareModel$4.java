/*
 * Job that sends a calendar store or removal result to every share listener; its arguments are a
 * notification id, the JSON response array and a success flag.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONArray;

class ShareModel$4 extends MyJob<Object> {
	ShareModel shareModel;

	@Override
	public void run() {
		int notificationId = (Integer)args[0];

		JSONArray response = (JSONArray)args[1];

		boolean okay = (Boolean)args[2];

		for(ShareModel.ShareListener listener : shareModel.listeners) {
			// Id 102 reports removals and 103 reports stores; any other id reaches no listener
			// callback.
			if (notificationId == 102) {
				listener.onCalendarsRemoved(response, okay);
			}
			else if (notificationId == 103) {
				listener.onCalendarsStored(response, okay);
			}
		}
	}

	protected ShareModel$4() {
		super(null);
	}

}
