/* Stand-in for the Baidu location SDK (not served by a registry): a client that hands on to the platform's
 * LocationManager. High accuracy listens to GPS and the network, battery saving to the network only. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final PlatformListener platformListener = new PlatformListener();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (started) {
            manager.removeUpdates(platformListener);
            requestUpdates();
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!started) {
            started = true;
            requestUpdates();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            manager.removeUpdates(platformListener);
        }
    }

    /** Hands the newest known fix to the listeners at once; later fixes follow the scan span. */
    public void requestLocation() {
        BDLocation last = getLastKnownLocation();
        if (started && last != null) {
            deliver(last);
        }
    }

    public BDLocation getLastKnownLocation() {
        Location best = null;
        for (String provider : providers()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or the device lacks it
            }
        }
        return best == null ? null : new BDLocation(best);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps && option.mode == LocationClientOption.LocationMode.Hight_Accuracy) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void requestUpdates() {
        for (String provider : providers()) {
            try {
                if (option.scanSpan >= 1000) {
                    manager.requestLocationUpdates(provider, option.scanSpan, 0f, platformListener, Looper.getMainLooper());
                } else {
                    manager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or the device lacks it
            }
        }
    }

    private void deliver(BDLocation location) {
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private final class PlatformListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new BDLocation(location));
        }
    }
}
