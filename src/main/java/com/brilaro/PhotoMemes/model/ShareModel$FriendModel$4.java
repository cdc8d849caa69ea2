/*
 * Job that clears the friend model's pending tag when it equals the given tag, then requests
 * friends with the given token and count.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendModel$4 extends MyJob<Object> {
    final ShareModel.FriendModel model;

    ShareModel$FriendModel$4(ShareModel.FriendModel model, Object... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        String token = (String) args[0];
        String tag = (String) args[1];
        int count = (Integer) args[2];

        if (model.pendingTag != null && tag != null && tag.equals(model.pendingTag)) {
            model.pendingTag = null;
        }

        // The request runs whether or not the tag matched, so a stale or null tag still starts a
        // fetch.
        model.requestFriends(token, count);

    }

}
