/*
 * Sends each message on this handler to the activity's handleMessage first, and uses the default
 * Handler handling only when that returns false.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Handler;
import android.os.Message;

class ActivityMessageHandler extends Handler {
    final BaseActivity activity;

    ActivityMessageHandler(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!this.activity.handleMessage(msg)) {
            super.handleMessage(msg);
        }
    }
}
