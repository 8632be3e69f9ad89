/*
 * Fetches sunrise, sunset and twilight times from the Sunrise-Sunset.org JSON API and keeps the
 * latest as a Result. Nothing is scheduled on its own: each refreshNow queues one fetch on the
 * Timer thread. That fetch reads the GPSTracker's location and the Clock's date when it runs,
 * calls the URL through NDBCAPI.callURL and hands the text to parse. The new Result replaces the
 * old one under the lock; when there is no location, the call fails or the status is not OK, that
 * Result is null.
 */
package com.evbetix.yinyangapp.sunriseset;

import android.location.Location;
import android.util.Log;

import com.evbetix.yinyangapp.Clock;
import com.evbetix.yinyangapp.gps.GPSTracker;
import com.evbetix.yinyangapp.ndbc.NDBCAPI;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks Sunrise-Sunset.org for the sun times of the tracker's location on the clock's date, on a
 * Timer thread.
 */
public class SunRiseSetAPI {

    static final String LOG_STR = "SunRiseSetAPI";
    static final String URL = "http://api.sunrise-sunset.org/json";

    private final Object sync = new Object();
    private final Timer timer = new Timer();
    private final GPSTracker gpsTracker;
    private final Clock clock;
    private Result result;

    public SunRiseSetAPI(GPSTracker gpsTracker, Clock clock) {
        this.gpsTracker = gpsTracker;
        this.clock = clock;
    }

    /**
     * Null while there is no location or no answer for it.
     */
    public Result getResult() {
        synchronized (sync) {
            return result;
        }
    }

    public void refreshNow() {
        // Tasks run one after another on the single Timer thread, so several quick calls refresh
        // in order and the last one's answer is kept.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, 0);
    }

    private void refresh() {
        Location location = gpsTracker.getLocation();
        Date date = clock.getDate();
        Result newResult = null;
        if (location != null) {
            // Coordinates go in as Java's double text, such as lat=51.5074&lng=-0.1278.
            String url = URL + "?lat=" + location.getLatitude() + "&lng=" + location.getLongitude()
                    + "&date=" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "&formatted=0";
            try {
                newResult = parse(NDBCAPI.callURL(url), location, date);
            } catch (Exception e) {
                Log.d(LOG_STR, "Sunrise/set request failed: " + e.getMessage());
            }
        }
        synchronized (sync) {
            // Also stored when null, so a failed refresh clears the earlier result.
            result = newResult;
        }
    }

    /**
     * Turns the API's JSON into a Result; an answer whose status is not OK gives null.
     */
    static Result parse(String json, Location location, Date date) throws Exception {
        JSONObject answer = new JSONObject(json);
        // An answer without a status fails this check as well.
        if (!"OK".equals(answer.optString("status"))) {
            Log.d(LOG_STR, "Sunrise/set status " + answer.optString("status"));
            return null;
        }
        JSONObject r = answer.getJSONObject("results");
        Calendar dayLength = Calendar.getInstance();
        // clear removes the current time of day; without it the hour and minute of now would be
        // added to the length.
        dayLength.clear();
        dayLength.set(1970, Calendar.JANUARY, 1);
        // Extra seconds roll over into minutes and hours: 30600 s gives 08:30:00 on 1 January
        // 1970, local time.
        dayLength.add(Calendar.SECOND, r.getInt("day_length"));
        // A missing field makes getString throw, and refresh logs that and stores null.
        return new Result(location, date, time(r, "solar_noon"), dayLength.getTime(),
                time(r, "sunrise"), time(r, "sunset"),
                time(r, "civil_twilight_begin"), time(r, "civil_twilight_end"),
                time(r, "nautical_twilight_begin"), time(r, "nautical_twilight_end"),
                time(r, "astronomical_twilight_begin"), time(r, "astronomical_twilight_end"));
    }

    /**
     * XXX accepts offsets such as +00:00 or Z, so each value becomes an absolute instant whatever
     * the device's zone.
     */
    private static Date time(JSONObject results, String name) throws Exception {
        // ISO 8601 with its offset, e.g. 2016-12-16T08:03:21+00:00
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(results.getString(name));
    }
}
