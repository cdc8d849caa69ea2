/*
 * Merges fixes from the platform LocationManager and from a BaiduLocator into one best-known fix
 * and reports position changes to a LocationChangeListener. setActive(true) resumes Baidu, seeds
 * lastLocation from the cached GPS, network, passive and Baidu fixes, then registers GPS and
 * network listeners and starts Baidu high-accuracy scanning. setActive(false) removes these and
 * stops Baidu. Baidu fixes arrive in onLocation, which keeps a fix only when isBetterLocation
 * prefers it over lastLocation. Static helpers validate, compare and measure fixes.
 */
package com.brilaro.PhotoMemes.engine;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class LocationProvider implements BaiduLocator.LocationCallback
{
    public static interface LocationChangeListener
    {
        public boolean shouldUpdate();
        public void onPositionChanged(double lat, double lnt);
    }

    LocationChangeListener	listener = null;
    Location	lastLocation = null;
    private final Context context;
    private final BaiduLocator	baiduLocator;
    private int status = 0;
    private LocationManager locationManager = null;
    /**
     * Bound to the constructing thread's looper; the dispatch methods post listener calls there.
     */
    final Handler	handler = new Handler();

    public LocationProvider(Context context)
    {
        this.context = context;
        locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
        // The locator gets this object as its callback, so its fixes arrive in onLocation.
        baiduLocator = new BaiduLocator(this.context, this);
    }

    private final LocationListener gpsListener = new GpsLocationListener(this);
    private final LocationListener networkListener = new NetworkLocationListener(this);

    /**
     * Two shared scratch objects let distanceBetween reuse Location.distanceTo without allocating
     * per call.
     */
    private static final Location sourceLocation = new Location("src");
    private static final Location destLocation = new Location("dst");
    /**
     * Returns metres, or 0 when the points are equal or either fails isValid; for example, an
     * endpoint at (0,0) counts as invalid and gives 0.
     */
    public static float distanceBetween(double lat1, double lng1, double lat2, double lng2)
    {
        float d = 0f;

        if (lat1 != lat2 || lng1 != lng2)
        {
            sourceLocation.setLatitude(lat1);
            sourceLocation.setLongitude(lng1);
            if (isValid(sourceLocation))
            {
                destLocation.setLatitude(lat2);
                destLocation.setLongitude(lng2);
                if (isValid(destLocation))
                    d = sourceLocation.distanceTo(destLocation);
            }
        }

        return (float) d;
    }

    // Determines whether one Location reading is better than the current Location fix
    // @param location  The new Location that you want to evaluate
    // @param currentBestLocation  The current Location fix, to which you want to compare the new one
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean	betterLoc = false;

        if (currentBestLocation != null)
        {
            // An invalid candidate is never better than an existing fix, but when there is no
            // current fix any candidate is accepted, even null.
            if (!isValid(location))
                ;
            else {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                // 120000 ms is two minutes in either direction.
                boolean isSignificantlyNewer = timeDelta > 120000L;
                boolean isSignificantlyOlder = timeDelta < -120000L;
                boolean isNewer = timeDelta > 0;

                // If it's been more than two minutes since the current location, use the new location
                if (isSignificantlyNewer)
                    betterLoc = true;
                    // If the new location is more than two minutes older, it must be worse
                else if (isSignificantlyOlder)
                    betterLoc = false;
                else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    // The delta is truncated to whole metres. New 50.5 m against old 20 m gives
                    // 30: less accurate but not significantly, so a newer fix from the same
                    // provider still wins.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = equalProviders(location.getProvider(),
                            currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate)
                        betterLoc = true;
                    else if (isNewer && !isLessAccurate)
                        betterLoc = true;
                    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                        betterLoc = true;
                }
            }
        }
        else
            // A new location is always better than no location
            betterLoc = true;

        return betterLoc;
    }

    // Checks whether two providers are the same
    private static boolean equalProviders(String provider1, String provider2)
    {
        // Two null providers count as equal; one null and one non-null do not.
        boolean	eq = true;

        if (provider1 == null)
            eq = provider2 == null;
        else if (provider2 == null)
            eq = provider1 == null;
        else
            eq = provider1.equals(provider2);

        return eq;
    }

    public static boolean isValid(Location location)
    {
        boolean	valid = false;
        if (location != null)
        {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // Out-of-range coordinates are rejected, as is any point within 1e-7 degrees of (0,0),
            // which is treated as no fix.
            if (lon > 180.0 || lat > 90.0 || lon < -180.0 || lat < -90.0)
                ;
            else if (Math.abs(lat) < 0.0000001 && Math.abs(lon) < 0.0000001)
                ;
            else
                valid = true;
        }
        return valid;
    }

    public static boolean isUnreliable(Location location)
    {
        // Null or invalid fixes are unreliable. Otherwise a fix timestamped more than 300000 ms
        // ahead of the current clock is unreliable, as is one with no accuracy or with accuracy
        // above 30 m.
        boolean	unreliable = true;

        if (location != null && isValid(location))
        {
            unreliable = location.getTime() - System.currentTimeMillis() > 5 * 60 * 1000;
            if (!unreliable)
                unreliable = !location.hasAccuracy() || location.getAccuracy() > 30.0f;
        }

        return unreliable;
    }

    /**
     * Posts so the listener runs on the handler's thread, and a null location is sent as (0, 0).
     * The listener is read when the task runs, so clearing it in between drops the update.
     */
    final void dispatchLocation(Location location)
    {
        final double x = location == null ? 0 : location.getLatitude();
        final double y = location == null ? 0 : location.getLongitude();

        handler.post(() ->
        {
                if (listener != null)
                    listener.onPositionChanged(x, y);
        });
    }

    /**
     * Behaves exactly like dispatchLocation, including sending (0, 0) for null.
     */
    final void dispatchLastLocation(Location location)
    {
        final double x = location == null ? 0 : location.getLatitude();
        final double y = location == null ? 0 : location.getLongitude();

        handler.post(() ->
        {
                if (listener != null)
                    listener.onPositionChanged(x, y);
        });
    }

    @Override
    public void onLocationUnavailable()
    {
        // Each removal has its own try, so a failure removing GPS updates still lets the network
        // listener be removed.
        try
        {
            locationManager.removeUpdates(gpsListener);
        }
        catch (Exception e)
        {e.printStackTrace();}

        try
        {
            locationManager.removeUpdates(networkListener);
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    @Override
    public void onLocation(Location location)
    {
        // Runs on BaiduLocator's handler thread; the listener is called directly, and only when
        // the fix replaces lastLocation.
        if (isBetterLocation(location, lastLocation))
        {
            lastLocation = location;

            if (listener != null)
                listener.onPositionChanged(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    public void setListener(LocationChangeListener l)
    {
        listener = l;
        // The listener is also handed to BaiduLocator, which stores it.
        baiduLocator.setListener(l);
    }

    public void setActive(boolean active)
    {
        // Order matters for Baidu: resume creates the client, getLastLocation refreshes it and
        // reads its cached fix, and startUpdates reapplies high-accuracy mode.
        if (active)
        {
            // Baidu.
            baiduLocator.resume();

            getLastLocation();
            startUpdates();
        }
        else
            stopUpdates();
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Each platform provider is read only with fine or coarse permission; invalid cached fixes and
     * exceptions leave that provider null.
     */
    public Location getLastLocation()
    {
        Location	net = null;
        Location	gps = null;
        Location	passive = null;

        try
        {
            gps = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (!isValid(gps))
                    gps = null;
            }
        }
        catch (Exception e)
        {}

        try
        {
            net = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (!isValid(net))
                    net = null;
            }
        }
        catch (Exception e)
        {}

        try
        {
            passive = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                passive = locationManager.getLastKnownLocation("passive");
                if (!isValid(passive))
                    passive = null;
            }
        }
        catch (Exception e)
        {}

        try
        {
            // When neither GPS nor network has a valid fix, lastLocation becomes null here,
            // discarding any earlier value before passive and Baidu are checked. When both are
            // present, GPS wins if isBetterLocation prefers it over the network fix.
            if (gps != null && net != null)
            {
                if (isBetterLocation(gps, net))
                    lastLocation = gps;
                else
                    lastLocation = net;
            }
            else if (gps == null)
                lastLocation = net;
            else if (net == null)
                lastLocation = gps;

            if (passive != null)
            {
                if (lastLocation == null)
                    lastLocation = passive;
                else if (isBetterLocation(passive, lastLocation))
                    lastLocation = passive;
            }
        }
        catch (Exception e)
        {e.printStackTrace();}

        // Refreshing also starts Baidu high-accuracy scanning. Its cached fix replaces
        // lastLocation only if it is better.
        baiduLocator.refresh();

        try
        {
            Location lastLoc = baiduLocator.getLocation();
            if (lastLoc != null && isBetterLocation(lastLoc, lastLocation))
                lastLocation = lastLoc;
        }
        catch (Exception e)
        {e.printStackTrace();}

        return lastLocation;
    }

    public void startUpdates()
    {
        try
        {
            // Removing before requesting keeps repeated calls from stacking registrations. GPS
            // asks for updates every 5000 ms or 20 m, network every 5000 ms or 100 m.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(gpsListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 20, gpsListener);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
        try
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(networkListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, networkListener);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}

        baiduLocator.startHighAccuracy();
    }

    /**
     * Called by the GPS and network jobs after a reliable fix: the updates are requested again.
     */
    void retryUpdates()
    {
        // Going through startUpdates also reapplies Baidu high-accuracy mode and resets its
        // failure count.
        startUpdates();
    }

    /**
     * Removes both platform listeners when a location permission is held, then stops the Baidu
     * client through setLowPowerMode(true).
     */
    public void stopUpdates()
    {
        try
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(gpsListener);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}

        try
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(networkListener);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}

        baiduLocator.stop();
    }

    public Intent getSettingsIntent()
    {
        // The explicit component picks the Settings app's SecuritySettings activity, and NEW_TASK
        // lets a non-activity context start it.
        ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
