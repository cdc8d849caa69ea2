/*
 * Job that unpacks a received share message and passes its content to every share listener.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class ShareModel$5 extends MyJob<JSONObject> {
    final ShareModel shareModel;

    ShareModel$5(ShareModel shareModel, JSONObject... params) {
        super(params);
        this.shareModel = shareModel;
    }

    @Override
    public void run() {
        JSONObject response = args[0];
        // optJSONObject gives null when "msg" is missing or is not an object, so listeners can
        // receive null content.
        JSONObject contentObject = response.optJSONObject("msg");

        String sharerName = MemeUtils.optStringOrNull(response, "sender");
        // The sender id, or null when absent, is what listeners receive as the sharer tag.
        String sharerTag = MemeUtils.optStringOrNull(response,
                "sender_id");
        for(ShareModel.ShareListener listener : shareModel.listeners)
            listener.onShareDataLoaded(contentObject, sharerTag);
    }
}
