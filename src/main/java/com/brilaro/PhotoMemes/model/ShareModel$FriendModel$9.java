/*
 * Runnable that calls finish(true) on the friend model, so completion can run as a task.
 */
package com.brilaro.PhotoMemes.model;

class ShareModel$FriendModel$9 implements Runnable {
    final ShareModel.FriendModel model;

    ShareModel$FriendModel$9(ShareModel.FriendModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.finish(true);
    }
}
