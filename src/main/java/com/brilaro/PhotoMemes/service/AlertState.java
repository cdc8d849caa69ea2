/*
 * Turns the sticky battery broadcast into a three-level score of 1, 0 or -1 from the charging
 * state, the plug type and the charge fraction. Each getAlerts call reads the battery afresh, and
 * the class keeps nothing but its context between calls.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the current battery state.
 */
class AlertState {
  /**
   * Context set in constructor.
   */
  private final Context context;

  /**
   * Create a new state reader.
   *
   * @param context the runtime context
   */
  public AlertState(final Context context) {
    this.context = context;
  }

  /**
   * Evaluate the battery level to {@code 1}, {@code 0}, {@code -1}.
   * <p>
   * <table>
   * <thead>
   * <tr>
   * <th>charging</th>
   * <th>AC plugged</th>
   * <th>level</th>
   * <th>result</th>
   * </tr>
   * </thead> <tbody>
   * <tr>
   * <td>true</td>
   * <td>true</td>
   * <td>*</td>
   * <td>1</td>
   * </tr>
   * <tr>
   * <td>true</td>
   * <td>false</td>
   * <td>&gt;= 0.9</td>
   * <td>1</td>
   * </tr>
   * <tr>
   * <td>true</td>
   * <td>false</td>
   * <td>&gt;= 0.5 and &lt; 0.9</td>
   * <td>0</td>
   * </tr>
   * <tr>
   * <td>true</td>
   * <td>false</td>
   * <td>&lt; 0.5</td>
   * <td>-1</td>
   * </tr>
   * <tr>
   * <td>false</td>
   * <td>*</td>
   * <td>&gt;= 0.9</td>
   * <td>1</td>
   * </tr>
   * <tr>
   * <td>false</td>
   * <td>*</td>
   * <td>&lt;= 0.3</td>
   * <td>-1</td>
   * </tr>
   * <tr>
   * <td>false</td>
   * <td>*</td>
   * <td>&gt; 0.3 and &lt; 0.9</td>
   * <td>0</td>
   * </tr>
   * </tbody>
   * </table>
   *
   * @return {@code 1}, {@code 0} or {@code -1}
   */
  @SuppressWarnings("deprecation")
  public int getAlerts() {
    // Registering with a null receiver just returns the last sticky battery intent; nothing stays
    // registered.
    final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    final Intent intent = context.registerReceiver(null, filter);
    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    // A full battery counts as charging and gets the charging thresholds; discharging,
    // not-charging and unknown statuses use the on-battery thresholds.
    final boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    // Only an AC plug counts here, so USB or wireless charging goes to the non-AC charging branch,
    // and a missing extra (-1) counts as not AC; the value matters only while charging.
    final boolean acCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;
    // Level divided by scale gives a fraction, e.g. level 45 with scale 100 gives 0.45. A missing
    // extra gives -1 for that part, which skews the value.
    final float batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // Example: charging over USB at 0.7 gives 0, and 0.7 on battery also gives 0. At 0.4, USB
    // charging gives -1, because it is below 0.5, while on battery it gives 0, because it is above
    // 0.3.
    int result;
    // AC charging always counts as good (1). Other charging sources need at least 0.9 for 1, and
    // anything below 0.5 gives -1.
    if (charging) {
      if (!acCharge) {
        if (batteryPct >= 0.9) {
          result = 1;
        } else if (batteryPct < 0.5) {
          result = -1;
        } else {
          result = 0;
        }
      } else {
        result = 1;
      }
    } else {
      // On battery, 0.3 or less gives -1, 0.9 or more gives 1, and anything between gives 0.
      if (batteryPct <= 0.3) {
        result = -1;
      } else if (batteryPct >= 0.9) {
        result = 1;
      } else {
        result = 0;
      }
    }
    return result;
  }

}
