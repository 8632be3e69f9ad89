/*
 * Immutable holder for one buoy's latest reading: station id, position, wind direction and speed,
 * and water and air temperature, all set once in the constructor and read through getters.
 */
package com.evbetix.yinyangapp.ndbc;

/**
 * Class to hold the information from an individual live observation instance
 */
public class BuoyObservation {
    private double latitude;
    private double longitude;
    private String buoyid;
    private double windDirection;
    private double windSpeed;
    private double waterTemperature;
    private double airTemperature;

    /**
     * The getters box the primitive fields into Double, so a value that refresh could not parse
     * comes back as NaN rather than null.
     */
    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getBuoyid() {
        return buoyid;
    }

    public Double getWindDirection() {
        return windDirection;
    }

    public Double getWindSpeed() {
        return windSpeed;
    }

    public Double getWaterTemperature() {
        return waterTemperature;
    }

    public Double getAirTemperature() {
        return airTemperature;
    }

    /**
     * The argument order puts wind direction and speed before water and then air temperature,
     * matching the call in NDBCAPI.refresh.
     */
    public BuoyObservation(String buoyid, double latitude, double longitude, double windDirection, double windSpeed,
                           double waterTemperature, double airTemperature) {
        this.buoyid = buoyid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        this.waterTemperature =waterTemperature;
        this.airTemperature = airTemperature;
    }

    @Override
    public String toString() {
        return "BuoyObservation{" +
                "buoyid='" + buoyid + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", windDirection=" + windDirection +
                ", windSpeed=" + windSpeed +
                ", waterTemperature=" + waterTemperature +
                ", airTemperature=" + airTemperature +
                '}';
    }
}
