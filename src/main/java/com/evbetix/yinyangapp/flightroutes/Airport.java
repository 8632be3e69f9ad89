/*
 * Holds one airport's record, identified by its ICAO code: equality and hashing use only that
 * code, while sorting goes by country, then city, then name. An instance is built either in full
 * from a parsed data row or from just an ICAO code, in which case every other field stays null or
 * zero.
 */
package com.evbetix.yinyangapp.flightroutes;

import java.io.Serializable;

public class Airport implements Comparable, Serializable {


    @Override
    public String toString() {
        // Produces "Name, City, Country (FAA / ICAO)", printing "null" for any field the ICAO-only
        // constructor left unset.
        return getName() + ", " + getCity() + ", " + getCountry() + " (" + getFAACode() + " / " + getICAOcode() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Airport airport = (Airport) o;

        // Only the ICAO code counts, so an airport built with just the code equals a fully
        // populated one that carries the same code.
        if (!ICAOcode.equals(airport.ICAOcode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals checks, so equal airports always share a hash.
        int result = ICAOcode.hashCode();
        return result;
    }

    public Airport(String ICAOcode) {
        this.ICAOcode = ICAOcode;
    }

    private int id;
    private String name;
    private String city;
    private String country;
    private String FAACode;
    private String ICAOcode;
    private double latitude;
    private double longitude;
    private double alitutudeFeet;
    private double timezone;
    private String daylightSavingsTime;
    private String timezoneLong;
    public Airport(int id, String name,
                   String city,
                   String country,
                   String FAACode,
                   String ICAOcode,
                   double latitude,
                   double longitude,
                   double alitutudeFeet,
                   double timezone,
                   String daylightSavingsTime,
                   String timezoneLong) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.country = country;
        this.FAACode = FAACode;
        this.ICAOcode = ICAOcode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.alitutudeFeet = alitutudeFeet;
        this.timezone = timezone;
        this.daylightSavingsTime = daylightSavingsTime;
        this.timezoneLong = timezoneLong;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getFAACode() {
        return FAACode;
    }

    public String getICAOcode() {
        return ICAOcode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAlitutudeFeet() {
        return alitutudeFeet;
    }

    public double getTimezone() {
        return timezone;
    }

    public String getDaylightSavingsTime() {
        return daylightSavingsTime;
    }

    public String getTimezoneLong() {
        return timezoneLong;
    }

    @Override
    public int compareTo(Object another) {

        // A non-Airport argument throws ClassCastException.
        Airport other = (Airport) another;

        // First compare by country
        int countrycomp = country.compareTo(other.country);

        // If same, sort by city
        if ( countrycomp == 0) {

            // A country tie falls through to city and then to name. For two airports in the same
            // country, "Berlin" against "Munich" returns the negative city comparison. The
            // ordering ignores the ICAO code, so two airports with the same country, city and name
            // compare as 0 even when equals is false.
            int citycomp = city.compareTo(other.city);

            if ( citycomp != 0 ) {

                countrycomp = citycomp;

            } else {

                int namecomp = name.compareTo(other.name);
                countrycomp = namecomp;

            }

        }

        return countrycomp;
    }
}
