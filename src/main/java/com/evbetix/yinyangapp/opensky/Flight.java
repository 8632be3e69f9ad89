/*
 * Holds one aircraft's latitude and longitude in degrees, set once by the constructor; OpenSky
 * builds these from states that report a position.
 */
package com.evbetix.yinyangapp.opensky;

/**
 * A live flight's position in degrees.
 */
public class Flight {
    private double latitude;
    private double longitude;

    public Flight(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
