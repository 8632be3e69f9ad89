package com.evbetix.yinyangapp.flightroutes;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One point of a route. The position time is held as epoch milliseconds.
 */
public class RoutePosition {
    final static String LOG_STR = "RoutePosition";
    private Long timeDate;
    private int course;
    /**
     * Static, so every instance shares one parser. The hour is on the 12-hour clock of the AM/PM
     * marker. With Z, it accepts offsets such as "GMT+07:00" after the abbreviations below are
     * replaced.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("E hh:mm:ss a Z");
    float latitude;
    float longitude;
    /**
     * These take the device default zone and are reused only by the parsing constructor.
     */
    Calendar caltime = Calendar.getInstance();
    Calendar cal = Calendar.getInstance();

    /**
     * No check -> just  initialize from stored version
     * @param latitude
     * @param longitude
     * @param course
     * @param positionTime
     */
    public RoutePosition(float latitude, float longitude, Integer course, long positionTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.timeDate = positionTime;
    }

    /**
     * @param latitude
     * @param longitude
     * @param course True degrees
     * @param time Time of the GPS datapoint in the provided timezones
     * @param scrapeTimeDate Date that the data was scraped - it was scraped today
     */
    public RoutePosition(float latitude, float longitude, Integer course, String time, long scrapeTimeDate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        //WIB, AEST, AWST, WAT, CEST, EEST, BST, IST, SAST, MUT, CEST, WEST, IDT,
        //EET, PKT, GST, JST, KST, PHT, CLT, SAMT/AMT vs UTC-4, ART, BRT, BOT,ALMT
        // SAMT must be replaced before AMT, or "SAMT" would become "SUTC-04:00" and fail to parse.
        String timestr = time.replaceAll("WIB", "GMT+07:00") // Western Indonesia
                .replaceAll("AEST", "UTC+10:00")
                .replaceAll("AWST", "UTC+08:00")
                .replaceAll("WAT", "UTC+01:00")
                .replaceAll("CEST", "UTC+02:00")
                .replaceAll("EEST", "UTC+03:00")
                .replaceAll("BST", "UTC+01:00")
                .replaceAll("IST", "UTC+05:30")
                .replaceAll("SAST", "UTC+02:00")
                .replaceAll("MUT", "UTC+04:00")
                .replaceAll("CEST", "UTC+02:00")
                .replaceAll("WEST", "UTC+01:00")
                .replaceAll("IDT", "UTC+03:00")
                .replaceAll("EET", "UTC+02:00")
                .replaceAll("PKT", "UTC+05:00")
                .replaceAll("GST", "UTC+04:00")
                .replaceAll("JST", "UTC+09:00")
                .replaceAll("KST", "UTC+09:00")
                .replaceAll("PHT", "UTC+08:00")
                .replaceAll("CLT", "UTC-04:00")
                .replaceAll("SAMT", "UTC+04:00")
                .replaceAll("AMT", "UTC-04:00")
                .replaceAll("ART", "UTC-03:00")
                .replaceAll("BRT", "UTC-03:00")
                .replaceAll("BOT", "UTC-04:00")
                .replaceAll("ALMT", "UTC+06:00")
                .replaceAll("CET", "UTC+01:00")
                .replaceAll("UTC", "GMT"); // Z reads "UTC" as a zone name and drops the offset
        Date td;
        try
        {
            td = sdf.parse(timestr);
        }
        catch (java.text.ParseException pe)
        {
            String msg = "Failed to parse: " + timestr;
            Log.d(LOG_STR, msg);
            // An unparseable time falls back to the current time.
            td = Calendar.getInstance().getTime();
        }
        // FIXME Convert new Date(scrapeTimeDate) into the timezone(s) contained in the string from the CSV entry
        // "Sat 12:29:29 PM PST"
        cal.setTime(new Date(scrapeTimeDate));
        // Only hour and minute come from the parsed time. The date and seconds stay those of the
        // scrape time.
        caltime.setTime(td);
        cal.set(Calendar.HOUR_OF_DAY, caltime.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, caltime.get(Calendar.MINUTE));
        // Example: a scrape on Sunday at 00:10 and a position on "Sat 23:50" first give Sunday
        // 23:50, which moves back to Saturday 23:50. Only a one-day step is applied.
        if (cal.get(Calendar.DAY_OF_WEEK) != caltime.get(Calendar.DAY_OF_WEEK))
        {
            // The position belongs to the day before the scrape
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        timeDate = cal.getTime().getTime();
    }

    /**
     * A new Date is returned on each call.
     */
    public Date getTimeDate() {
        return new Date(timeDate);
    }
    public double getLatitude() { return this.latitude;}
    public int getCourse() { return this.course;}


    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public String toString() {
        return "RoutePosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", course=" + course +
                ", timeDate=" + timeDate +
                '}';
    }
}
