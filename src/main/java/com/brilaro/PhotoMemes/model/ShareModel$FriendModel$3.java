/*
 * Job that tells the friend model's listener, if one is set, that the model finished, passing null
 * data.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendModel$3 extends MyJob<Void> {
	final ShareModel.FriendModel model;

	ShareModel$FriendModel$3(ShareModel.FriendModel model, Void... params) {
		super(params);
		this.model = model;
	}

	@Override
	public void run() {
		if (model.listener != null) {
			model.listener.onFinished(model, null);
		}

	}

}
