/*
 * Feeds one GPS fix through the shadowed LocationManager. It checks that LocationProvider passes
 * the coordinates to its listener and keeps the fix as lastLocation. The listener accepts every
 * update and records each position. The main looper is idled after the fix so the manager's
 * callback runs before the asserts.
 */
package com.brilaro.PhotoMemes.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A fix from the platform's LocationManager reaching LocationProvider's listener. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    @Test
    public void aGpsFixReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before updates start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final List<double[]> positions = new ArrayList<>();
        LocationProvider provider = new LocationProvider(app);
        provider.setListener(new LocationProvider.LocationChangeListener() {
            @Override public boolean shouldUpdate() { return true; }
            @Override public void onPositionChanged(double lat, double lng) { positions.add(new double[] {lat, lng}); }
        });
        provider.startUpdates();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setAccuracy(8f);
        // Milliseconds the Baidu client's time text drops, so the GPS listener's own fix is told apart.
        fix.setTime(System.currentTimeMillis() / 1000 * 1000 + 123);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // A tolerance of 1e-9 allows for floating-point round trips while still requiring the
        // exact coordinates.
        assertEquals(45.4642, positions.get(0)[0], 1e-9);
        assertEquals(9.19, positions.get(0)[1], 1e-9);
        // The kept fix has that exact time, so it is the GPS fix itself.
        assertEquals(fix.getTime(), provider.lastLocation.getTime());
    }
}
