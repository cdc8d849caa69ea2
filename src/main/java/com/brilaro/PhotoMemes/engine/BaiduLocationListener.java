/*
 * Receives Baidu readings for one BaiduLocator and drives its shared state: a fix that converts
 * resets the failure count and is forwarded, while readings that fail conversion are counted until
 * twenty of them in a row put the locator into low-power mode.
 */
package com.brilaro.PhotoMemes.engine;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

class BaiduLocationListener implements BDLocationListener
{
    final BaiduLocator	owner;

    BaiduLocationListener(BaiduLocator o)
    {
        owner = o;
    }

    public void onReceiveLocation(BDLocation location)
    {
        // A null reading re-arms the 30-second timeout, cancelling any pending copy first so only
        // one is ever queued.
        if (location == null)
        {
            owner.handler.removeCallbacks(owner.timeoutRunnable);
            owner.handler.postDelayed(owner.timeoutRunnable, 30000);
        }
        else {
            Location loc = owner.convertLocation(location);
            if (loc == null) {
                owner.failureCount++;
                if (owner.failureCount >= 20) {
                    owner.failureCount = 0;
                    owner.setLowPowerMode(true);
                }
            } else {
                owner.failureCount = 0;
                owner.notifyLocation(loc);
            }
        }
    }
}
