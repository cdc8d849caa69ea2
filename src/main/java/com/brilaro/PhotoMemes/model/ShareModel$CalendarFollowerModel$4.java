/*
 * Job that handles a follower refresh request: it either finishes at once or starts a request when
 * the model is refreshable and not already loading.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class ShareModel$CalendarFollowerModel$4 extends MyJob<Boolean> {
    final ShareModel.CalendarFollowerModel model;

    ShareModel$CalendarFollowerModel$4(ShareModel.CalendarFollowerModel model, Boolean... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        args[0].booleanValue();
        boolean isLoadMore = args[1];

        if(model.isRefreshable()) {
            // A refresh that is not a load-more calls finish first, and can still start a new
            // request below.
            if(!isLoadMore)
                model.finish(true);
            // The loading flag keeps a second request from starting while one runs; listeners are
            // notified before the request is sent.
            if(!model.isLoading()) {
                model.loading = true;
                model.notifyListeners(true, null);
                model.requestFollowers(false, isLoadMore);
            }
        }
        else {
            model.finish(true);
        }
    }
}
