/*
 * Job that stores a new paging cursor, clears the pending tag and asks the follower model to
 * request followers again.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$CalendarFollowerModel$1 extends MyJob<String> {
    final ShareModel.CalendarFollowerModel model;

    ShareModel$CalendarFollowerModel$1(ShareModel.CalendarFollowerModel model, String... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        model.cursor = args[0];
        model.pendingTag = null;
        model.requestFollowers(true, false);
    }
}
