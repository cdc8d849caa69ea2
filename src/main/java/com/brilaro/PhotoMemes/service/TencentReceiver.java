/*
 * Handles the push library's callbacks. A successful registration stores its token through
 * PushManager, a text message's custom JSON is flattened into a Bundle for
 * PushManager.handlePushMessage, and unregistration results are logged. The tag, click and shown
 * callbacks do nothing.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Mobile Push Notification.
 */
public class TencentReceiver extends XGPushBaseReceiver {

  @Override
  public void onDeleteTagResult(Context context, int errorCode, String tagName) {
  }

  @Override
  public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {
  }

  @Override
  public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {
  }

  @Override
  public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
    // A null context or result, or any error code other than 0, ignores the callback; the 4 is
    // passed to storeRegistration as it stands.
    if (context == null || result == null || errorCode != 0)
      return;
    String token = result.getToken();
    PushManager.storeRegistration(context, token, 4, null);
    return;
  }

  @Override
  public void onSetTagResult(Context context, int errorCode, String tagName) {
  }

  @Override
  public void onTextMessage(Context context, XGPushTextMessage message) {
    String content = message.getCustomContent();
    if (content != null && content.length() != 0) {
      try {
        JSONObject json = new JSONObject(content);
        if (json != null) {
          Bundle extras = new Bundle();
          // Only top-level keys are copied, and a nested object or array is stored as its JSON
          // text. For {"type":2,"id":"7"} the bundle gets int type 2 and string id 7, while
          // 5000000000 parses as Long and is stored as a string.
          for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object obj_item = json.get(key);
            // Any value that is not an Integer is stored as its String form.
            if (obj_item instanceof Integer)
              extras.putInt(key, ((Integer) obj_item).intValue());
            else
              extras.putString(key, String.valueOf(obj_item));
          }
          PushManager.handlePushMessage(context, extras);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onUnregisterResult(Context context, int errorCode) {
    if (context == null)
      return;
    String info = "反注册成功";
    if (errorCode == 0) {
      info = "反注册成功";
      Log.d("PhotoCalendar", info);
    } else {
      info = "反注册失败" + errorCode;
      Log.d("PhotoCalendar", info);
    }
  }

}
