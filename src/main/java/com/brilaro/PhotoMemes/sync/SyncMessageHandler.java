/*
 * Routes messages on the given Looper's thread: what 101 passes msg.obj, cast to JSONObject, to
 * controller.queueCompletion, and 102 passes it to queueRequest.
 */
package com.brilaro.PhotoMemes.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

class SyncMessageHandler extends Handler{

    final SyncManager2 controller;

    SyncMessageHandler(SyncManager2 controller,  Looper looper){
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean found = false;

        switch (msg.what){
            case 101:
                found = true;
                this.controller.queueCompletion((JSONObject)msg.obj);
                break;
            case 102:
                found = true;
                this.controller.queueRequest((JSONObject)msg.obj);
                break;
            default:
                found = false;
        }
        // found stays false only for unrecognized codes, which go to Handler's default handling.
        if (!found) {
            super.handleMessage(msg);
        }
    }
}
