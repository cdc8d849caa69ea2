/*
 * Each network fix is wrapped in a MyLocationMgr$4 job and posted to the owning LocationProvider's
 * handler instead of being handled inside the platform callback.
 */
package com.brilaro.PhotoMemes.engine;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives the platform's network fixes and hands each one to the provider's handler as a job.
 */
class NetworkLocationListener implements LocationListener
{
    final LocationProvider owner;

    NetworkLocationListener(LocationProvider owner)
    {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Posting queues the job on the handler's looper thread, so fixes are processed there in
        // the order they were posted.
        owner.handler.post(new MyLocationMgr$4(owner, location));
    }
}
