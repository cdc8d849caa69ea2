/*
 * Forwards battery, power and screen broadcasts to one BatteryListener, and does nothing when the
 * listener is null.
 */
package com.brilaro.PhotoMemes.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Monitor the battery state in background and post event and values if there is
 * change.
 */
public class BatteryReceiver extends BroadcastReceiver {

  private BatteryListener listener = null;

  public BatteryReceiver(BatteryListener listener) {
    this.listener = listener;

  }

  /**
   * Covers battery level changes, the low and okay states, and charger plug and unplug; screen on
   * and off are not in this filter, so they arrive only if the caller registers for them
   * separately.
   */
  public IntentFilter createFilter() {
    final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction(Intent.ACTION_BATTERY_LOW);
    filter.addAction(Intent.ACTION_BATTERY_OKAY);
    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    filter.addAction(Intent.ACTION_POWER_CONNECTED);
    return filter;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (listener != null) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        listener.onScreenPower(false);
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        listener.onScreenPower(true);
      } else {
        // Every action other than screen off or on, including all five from createFilter, goes to
        // onBatteryIntent unchanged.
        listener.onBatteryIntent(intent);
      }
    }
  }

  public interface BatteryListener {

    void onBatteryIntent(Intent intent);

    void onScreenPower(boolean power);
  }
}
