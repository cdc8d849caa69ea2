/*
 * Job that ends a friend calendar request: it clears the pending tag only when it equals the given
 * tag, then calls finish(true).
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendCalendarModel$5 extends MyJob<String> {
	final ShareModel.FriendCalendarModel model;

	ShareModel$FriendCalendarModel$5(ShareModel.FriendCalendarModel model, String... params) {
		super(params);
		this.model = model;
	}
	
	@Override
	public void run() {
		String tag = args[0];
		
		// A stale tag leaves a newer pending request marked.
		if(model.pendingTag != null && model.pendingTag.equals(tag)) {
			model.pendingTag = null;
		}
		
		model.finish(true);
	}
}
