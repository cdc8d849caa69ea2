/*
 * Job that hands a friends JSON response and an auth token, its first and second arguments, to the
 * share model's friend model for loading.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import org.json.JSONObject;

class ShareModel$1 extends MyJob<Object> {
	final ShareModel shareModel;

	ShareModel$1(ShareModel shareModel, Object... params) {
		super(params);
		this.shareModel = shareModel;
	}

	@Override
	public void run() {
		JSONObject response = (JSONObject)args[0];
		String authToken = (String)args[1];

		shareModel.getFriendModel().loadFriends(response, authToken);
	}

}
