/*
 * Takes a location when LocationProvider.isBetterLocation accepts it over lastLocation, stores it
 * and passes its latitude and longitude to any listener. Unless LocationProvider.isUnreliable
 * reports it, it then calls retryUpdates, and it finally drops the argument.
 */
package com.brilaro.PhotoMemes.engine;

import android.location.Location;

import com.brilaro.PhotoMemes.sync.MyJob;

class MyLocationMgr$4 extends MyJob<Location>
{

    final LocationProvider owner;

    MyLocationMgr$4(LocationProvider owner, Location... locations)
    {
        super(locations);
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Location location = args[0];
        if (location != null && LocationProvider.isBetterLocation(location, owner.lastLocation))
        {
            owner.lastLocation = location;
            if (owner.listener != null)
                owner.listener.onPositionChanged(location.getLatitude(), location.getLongitude());
        }
        if (!LocationProvider.isUnreliable(location))
            owner.retryUpdates();
        args[0] = null;
    }
}
