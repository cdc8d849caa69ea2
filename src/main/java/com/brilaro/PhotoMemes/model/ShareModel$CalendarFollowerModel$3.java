/*
 * Runnable that ends a follower load by dropping the cursor and pending tag, clearing the loading
 * flag and calling finish(true).
 */
package com.brilaro.PhotoMemes.model;

class ShareModel$CalendarFollowerModel$3 implements Runnable {
    final ShareModel.CalendarFollowerModel model;

    ShareModel$CalendarFollowerModel$3(ShareModel.CalendarFollowerModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.cursor = null;
        model.pendingTag = null;
        model.loading = false;

        model.finish(true);
    }

}
