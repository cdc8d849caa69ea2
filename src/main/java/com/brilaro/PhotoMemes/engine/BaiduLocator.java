/*
 * Wraps a Baidu LocationClient. initClient builds the client, its timeout task and a
 * BaiduLocationListener once. refresh reads the client's cached fix and switches it to
 * high-accuracy scanning, and stop unregisters the listener and stops the client. Readings from
 * the listener go through convertLocation and are posted via the handler to the LocationCallback.
 * After a null reading, the timeout task moves a running client to a 30-second battery-saving
 * scan.
 */
package com.brilaro.PhotoMemes.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaiduLocator
{
    LocationClient	client = null;
    private final Context	context;
    private BDLocationListener	locationListener = null;
    /**
     * Created on the constructing thread, so it posts to that thread's looper; both notifyLocation
     * callbacks and the timeout task run there.
     */
    final Handler	handler = new Handler();
    /**
     * Set by initClient; the task clears this field when it runs, and setLowPowerMode cancels it
     * while it is still pending.
     */
    Runnable	timeoutRunnable = null;
    /**
     * Only loadLastKnownLocation sets this, and only with a valid fix; live fixes go to the
     * callback instead.
     */
    Location	lastLocation;
    LocationCallback	callback;
    LocationProvider.LocationChangeListener	listener;
    /**
     * Single-letter fields also accept unpadded numbers; parsing uses the default time zone.
     */
    private final SimpleDateFormat	dateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
    /**
     * Consecutive failed conversions, counted by BaiduLocationListener and reset on success and by
     * startHighAccuracy.
     */
    int	failureCount;

    public static interface LocationCallback
    {
        public void onLocationUnavailable();
        /**
         * Notify the client about a new location update.
         *
         * @param location The new location.
         */
        public void onLocation(Location location);
    }

    public BaiduLocator(Context context, LocationCallback callback)
    {
        failureCount = 0;
        this.context = context;
        this.callback = callback;
        initClient();
    }

    /**
     * Returns null for null input, for a reading without a time string, or on any exception, so
     * callers treat null as no fix. GPS and network readings get the platform provider names, and
     * every other type gets "Baidu".
     */
    Location convertLocation(BDLocation location)
    {
        Location loc = null;
        String provider;
        try
        {
            if (location != null)
            {
                if (location.getLocType() == BDLocation.TypeGpsLocation)
                    provider = LocationManager.GPS_PROVIDER;
                else if (location.getLocType() == BDLocation.TypeNetWorkLocation)
                    provider = LocationManager.NETWORK_PROVIDER;
                else
                    provider = "Baidu";

                loc = new Location(provider);

                loc.setLatitude(location.getLatitude());
                loc.setLongitude(location.getLongitude());
                if (location.hasAltitude())
                    loc.setAltitude(location.getAltitude());
                if (location.hasRadius())
                    loc.setAccuracy(location.getRadius());
                if (location.hasSpeed())
                    loc.setSpeed(location.getSpeed());

                String time;
                time = location.getTime();
                if (time != null)
                {
                    try
                    {
                        Date d = dateFormat.parse(time);
                        if (d != null)
                            loc.setTime(d.getTime());
                    }
                    catch (Exception e)
                    {
                        // An unparsable time falls back to the current clock instead of discarding
                        // the fix.
                        e.printStackTrace();
                        loc.setTime(System.currentTimeMillis());
                    }
                }
                else
                    loc = null;
            }
        }
        catch (Exception e)
        {
            loc = null;
        }
        return loc;
    }

    void notifyLocation(Location location)
    {
        final Location loc = location;

        // Posting moves the callback off the thread that delivered the reading and onto the
        // handler's thread.
        handler.post(new Runnable() {
            public void run() {
                callback.onLocation(loc);
            }});
    }

    /**
     * Does nothing unless the client exists and is started, and any pending timeout is cancelled
     * first. true unregisters the listener and stops the client; false keeps it running with a
     * 30000 ms battery-saving scan. Exceptions are ignored.
     */
    void setLowPowerMode(boolean lowPower)
    {
        if (client != null && client.isStarted())
        {
            try
            {
                if (timeoutRunnable != null)
                    handler.removeCallbacks(timeoutRunnable);

                if (!lowPower)
                {
                    LocationClientOption option = new LocationClientOption();
                    option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                    option.setScanSpan(30000);
                    option.setIsNeedAddress(false);
                    option.setNeedDeviceDirect(true);
                    option.setOpenGps(true);
                    client.setLocOption(option);
                }
                else
                {
                    client.unRegisterLocationListener(locationListener);
                    client.stop();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public Location getLocation()
    {
        return lastLocation;
    }

    public void setListener(LocationProvider.LocationChangeListener l)
    {
        listener = l;
    }

    /**
     * initClient must run first; the fix load and high-accuracy start are skipped when client
     * creation failed.
     */
    public void refresh()
    {
        initClient();
        if (client != null)
        {
            loadLastKnownLocation();
            startHighAccuracy();
        }
    }

    public void resume()
    {
        refresh();
    }

    void loadLastKnownLocation()
    {
        if (client != null)
        {
            // From API 23 the cached fix is read only with fine location permission; otherwise
            // lastLocation keeps its old value.
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            try {
                Location lastLoc = convertLocation(client.getLastKnownLocation());
                if (!LocationProvider.isValid(lastLoc))
                    lastLoc = null;
                if (lastLoc != null)
                    lastLocation = lastLoc;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void initClient()
    {
        // Runs once: after a success client is non-null, so later calls return at once. On failure
        // all three fields are reset so no half-built state remains.
        if (client == null)
        {
            try {
                client = new LocationClient(context);
                timeoutRunnable = new Runnable() {
                    public void run() {
                        timeoutRunnable = null;
                        setLowPowerMode(false);
                    }};
                locationListener = new BaiduLocationListener(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                client = null;
                timeoutRunnable = null;
                locationListener = null;
            }
        }
    }

    public void startHighAccuracy()
    {
        if (client == null)
            return;

        try {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setScanSpan(5000);
            option.setIsNeedAddress(false);
            option.setNeedDeviceDirect(true);
            option.setOpenGps(true);
            client.setLocOption(option);
            // Registering only when the client is not started keeps the listener from being added
            // twice; after stop it is registered again.
            if (!client.isStarted())
            {
                client.registerLocationListener(locationListener);
                client.start();
            }

            failureCount = 0;

            client.requestLocation();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as setLowPowerMode(true); refresh or startHighAccuracy restarts the client.
     */
    public void stop()
    {
        setLowPowerMode(true);
    }
}
