package com.evbetix.yinyangapp.utils;

import android.location.Location;

/**
 * Distance between two places if Earth became an oblate spheroid: the WGS84 ellipsoid, as
 * Location.distanceBetween computes it.
 */
public class DistanceCalculator {

    public enum Unit {
        Kilometers(1000.0), NauticalMiles(1852.0), Miles(1609.344);

        private final double metres;

        Unit(double metres) {
            this.metres = metres;
        }
    }

    public static double distance(Location from, Location to, Unit unit) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0] / unit.metres;
    }
}
