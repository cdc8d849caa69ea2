/*
 * Registers this device with the XGPushManager push channel and tests whether a stored
 * registration key belongs to that channel. The reply to registration arrives asynchronously and
 * is not read here.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;

import com.tencent.android.tpush.XGPushManager;

/**
 * Registers the device with the Tencent push channel; the token comes back to
 * {@link TencentReceiver#onRegisterResult}, which stores it as a type 4 key.
 */
public class PushRegistrar {
  private final Context context;

  public PushRegistrar(Context context) {
    // The application context is kept, so an Activity passed in is not retained.
    this.context = context.getApplicationContext();
  }

  public void registerPush() {
    XGPushManager.registerPush(context);
  }

  /**
   * True when the stored key is not a Tencent one (type 4 keys end in "_qq_").
   */
  public static boolean isNotQqTag(String registrationKey) {
    // A null key counts as not a push-channel key; for example "abc_qq_" gives false and "abc"
    // gives true.
    return registrationKey == null || !registrationKey.endsWith("_qq_");
  }
}
