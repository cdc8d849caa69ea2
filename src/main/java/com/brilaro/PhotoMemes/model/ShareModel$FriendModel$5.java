/*
 * Job that handles a friend load result: a matching tag clears the pending tag and records the
 * load time, then the model is reset and refreshed.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendModel$5 extends MyJob<String> {
    final ShareModel.FriendModel model;

    ShareModel$FriendModel$5(ShareModel.FriendModel model, String... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        String tag = args[0];

        if (model.pendingTag != null && tag != null && tag.equals(model.pendingTag)) {
            model.pendingTag = null;
            // The load time is in whole seconds since the epoch and changes only when the tag
            // matches.
            model.lastLoad = (int) (System.currentTimeMillis() / 1000L);
        }
        model.reset(true);
        model.refreshFriendModel(false);
    }

}
