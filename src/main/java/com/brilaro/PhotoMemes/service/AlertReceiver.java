/*
 * Turns the alarm broadcast into a wakeful start of AlertService: the incoming intent keeps its
 * data URI, is retargeted to the service and given the action AlertService handles, and the wake
 * lock is held until the service completes it.
 */
package com.brilaro.PhotoMemes.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlertReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String act = intent.getAction();
    if (act.equalsIgnoreCase("com.brilaro.PhotoMemes.service.ALARM_RECEIVER")) {
      Intent service = intent.setComponent(new ComponentName(context.getPackageName(), AlertService.class.getName()));
      service.setAction("com.brilaro.Photomemes.local_alert");
      startWakefulService(context, service);
      setResultCode(Activity.RESULT_OK);
    }
  }
}
