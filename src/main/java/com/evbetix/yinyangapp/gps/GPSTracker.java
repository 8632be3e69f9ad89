package com.evbetix.yinyangapp.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * The location the app works from: an override chosen by the user while one is set, otherwise the
 * device's latest fix from GPS or the network, otherwise null.
 */
public class GPSTracker implements LocationListener {

    static final String LOG_STR = "GPSTracker";
    static final long UPDATE_INTERVAL_MS = 60000;

    private final Object sync = new Object();
    private final LocationManager locationManager;
    private Location deviceLocation;
    private Location overrideLocation;

    /**
     * The activity asks for the location permission; until it is granted the device gives no fix
     * and updateLocation is called again once it is answered.
     */
    public GPSTracker(Context context, Activity activity) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        updateLocation();
    }

    public Location getLocation() {
        synchronized (sync) {
            return overrideLocation != null ? overrideLocation : deviceLocation;
        }
    }

    /**
     * A null location clears the override, so the device's fix is used again.
     */
    public void setOverrideLocation(Location location) {
        synchronized (sync) {
            overrideLocation = location;
        }
    }

    /**
     * Reads the last fix of GPS, else of the network, and listens to both for new ones.
     */
    public void updateLocation() {
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(LOG_STR, "No location from " + provider + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (sync) {
            deviceLocation = location;
        }
    }
}
