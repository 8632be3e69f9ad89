/*
 * Bundles the location and date that a sunrise/sunset request was made for with the times parsed
 * from its answer. All fields are set once by the constructor and only read afterwards.
 */
package com.evbetix.yinyangapp.sunriseset;

import android.location.Location;

import java.util.Date;

/**
 * One answer of Sunrise-Sunset.org for a location and a date. The day length is held as a Date
 * that many hours and minutes after a local midnight, so a time format prints it as a duration.
 */
public class Result {

    private Location location;
    /**
     * The clock's date when the request was made. It is kept beside the answer's times and is not
     * taken from them.
     */
    private Date requesteddate;
    /**
     * Every field but day_length is an absolute instant parsed with the answer's own UTC offset.
     */
    private Date solar_noon, day_length, sunrise, sunset;
    /**
     * Each begin falls before sunrise and each end after sunset, for the sun 6, 12 and 18 degrees
     * below the horizon, from civil through nautical to astronomical.
     */
    private Date civil_twilight_begin, civil_twilight_end;
    private Date nautical_twilight_begin, nautical_twilight_end;
    private Date astronomical_twilight_begin, astronomical_twilight_end;

    public Result(Location location, Date requesteddate, Date solar_noon, Date day_length, Date sunrise, Date sunset,
                  Date civil_twilight_begin, Date civil_twilight_end,
                  Date nautical_twilight_begin, Date nautical_twilight_end,
                  Date astronomical_twilight_begin, Date astronomical_twilight_end) {
        this.location = location;
        this.requesteddate = requesteddate;
        this.solar_noon = solar_noon;
        this.day_length = day_length;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.civil_twilight_begin = civil_twilight_begin;
        this.civil_twilight_end = civil_twilight_end;
        this.nautical_twilight_begin = nautical_twilight_begin;
        this.nautical_twilight_end = nautical_twilight_end;
        this.astronomical_twilight_begin = astronomical_twilight_begin;
        this.astronomical_twilight_end = astronomical_twilight_end;
    }

    public Location getLocation() {
        return location;
    }

    public Date getRequesteddate() {
        return requesteddate;
    }

    public Date getSolar_noon() {
        return solar_noon;
    }

    /**
     * Read its hour, minute and second in the default time zone: the Calendar that built it used
     * that zone, so its epoch milliseconds equal the duration only when that zone is UTC.
     */
    public Date getDay_length() {
        return day_length;
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    public Date getCivil_twilight_begin() {
        return civil_twilight_begin;
    }

    public Date getCivil_twilight_end() {
        return civil_twilight_end;
    }

    public Date getNautical_twilight_begin() {
        return nautical_twilight_begin;
    }

    public Date getNautical_twilight_end() {
        return nautical_twilight_end;
    }

    public Date getAstronomical_twilight_begin() {
        return astronomical_twilight_begin;
    }

    public Date getAstronomical_twilight_end() {
        return astronomical_twilight_end;
    }
}
