/*
 * Job that applies a loaded batch of followers: it clears the pending tag, stamps a new request
 * id, clears loading and resets the model, then stores the users.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class ShareModel$CalendarFollowerModel$2 extends MyJob<Object> {
    final ShareModel.CalendarFollowerModel model;

    ShareModel$CalendarFollowerModel$2(ShareModel.CalendarFollowerModel model, Object... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        ArrayList userList = (ArrayList) args[0];

        boolean clearFirst = (Boolean)args[1];
        model.pendingTag = null;

        // Whole seconds since the epoch, cast to int.
        model.requestId = (int) (System.currentTimeMillis() / 1000);

        model.loading = false;
        model.reset(true);

        // With clearFirst false the users are appended after the existing followers; with true
        // they replace them.
        if(clearFirst) {
            model.followers.clear();
        }

        model.followers.addAll(userList);

        model.finish(true);
    }
}
