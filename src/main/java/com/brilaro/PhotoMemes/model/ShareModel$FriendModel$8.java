/*
 * Job that ignores its arguments and calls reset(true) on the friend model, so a reset can run as
 * a job.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendModel$8 extends MyJob<Void> {
    final ShareModel.FriendModel model;

    ShareModel$FriendModel$8(ShareModel.FriendModel model, Void... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        model.reset(true);
    }
}
