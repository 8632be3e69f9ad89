/*
 * Checks how GPSTracker chooses its location: none before any fix, then the device's latest fix,
 * and a user override above both until it is set to null.
 */
package com.evbetix.yinyangapp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    private static Location at(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void overrideWinsUntilClearedThenTheDevicesFixIsUsed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The activity is only built, not created, and is passed as both of GPSTracker's first two
        // arguments.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GPSTracker tracker = new GPSTracker(activity, activity);
        assertNull(tracker.getLocation());

        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).simulateLocation(at(LocationManager.NETWORK_PROVIDER, 10, 20));
        // updateLocation picks up the network fix just simulated, giving latitude 10.
        tracker.updateLocation();
        assertEquals(10, tracker.getLocation().getLatitude(), 0);
        shadowOf(device).simulateLocation(at(LocationManager.GPS_PROVIDER, 51.5, -0.1));
        // No updateLocation call here: idling the main looper alone brings the GPS fix of 51.5 to
        // the tracker.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.5, tracker.getLocation().getLatitude(), 0);

        tracker.setOverrideLocation(at("user", -33.9, 151.2));
        assertEquals(-33.9, tracker.getLocation().getLatitude(), 0);
        tracker.setOverrideLocation(null);
        // Clearing the override gives back the latest device fix, 51.5, not the earlier 10.
        assertEquals(51.5, tracker.getLocation().getLatitude(), 0);
    }
}
