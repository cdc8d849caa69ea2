/*
 * Job that tells the friend model's listener it finished, but only when the given tag equals the
 * pending tag, which is cleared first.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$FriendModel$6 extends MyJob<String> {
    final ShareModel.FriendModel model;

    ShareModel$FriendModel$6(ShareModel.FriendModel model, String... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        String tag = args[0];

        // A null or stale tag does nothing, so an outdated reply cannot end the current request.
        if (model.pendingTag != null && tag != null && tag.equals(model.pendingTag)) {
            model.pendingTag = null;
            if (model.listener != null) {
                model.listener.onFinished(model, null);
            }
        }
    }
}
