/*
 * Keeps the latest current weather and five-day forecast for the location the activity's
 * GPSTracker reports, fetched on this object's Timer thread. A fixed-rate task fires every period
 * but fetches only while active. setActive and refreshNow add a one-off task that runs at once.
 * Each refresh replaces both results together under the lock, so a missing location, a failed call
 * or an invalid answer clears them rather than leaving old data.
 */
package com.evbetix.yinyangapp.openweathermap;

import android.location.Location;
import android.util.Log;

import com.evbetix.yinyangapp.YinYangActivity;

import net.aksingh.owmjapis.CurrentWeather;
import net.aksingh.owmjapis.DailyForecast;
import net.aksingh.owmjapis.OpenWeatherMap;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Current weather and daily forecast for the activity's location from OpenWeatherMap, fetched on
 * a Timer thread while active.
 */
public class OpenWeatherMapAPI {

    static final String LOG_STR = "OpenWeatherMapAPI";
    static final String API_KEY = "YOUR_OWM_API_KEY";
    /**
     * 600000 ms is ten minutes; the first periodic run also waits this long.
     */
    static final int REFRESH_INTERVAL_MS = 600000;
    static final byte FORECAST_DAYS = 5;

    private final Object sync = new Object();
    private final Timer timer = new Timer();
    /**
     * Metric units, so temperatures come in degrees Celsius.
     */
    private final OpenWeatherMap openWeatherMap = new OpenWeatherMap(OpenWeatherMap.Units.METRIC, API_KEY);
    private final YinYangActivity activity;
    private boolean active = false;
    private CurrentWeather currentWeather;
    private DailyForecast dailyForecast;

    public OpenWeatherMapAPI(YinYangActivity activity) {
        this.activity = activity;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (active) {
                    refresh();
                }
            }
        }, REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS);
    }

    /**
     * Switching on fetches at once.
     */
    public void setActive(boolean active) {
        this.active = active;
        // When switched off, refreshNow does nothing, so deactivating only stops later runs; a
        // fetch already under way still stores its answer.
        refreshNow();
    }

    public void refreshNow() {
        if (active) {
            // Runs on the same single Timer thread as the periodic task, so two refreshes never
            // overlap.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refresh();
                }
            }, 0);
        }
    }

    /**
     * Null while there is no location or no valid answer for it.
     */
    public CurrentWeather getCurrentWeather() {
        synchronized (sync) {
            return currentWeather;
        }
    }

    public DailyForecast getDailyForecast() {
        synchronized (sync) {
            return dailyForecast;
        }
    }

    private void refresh() {
        Location location = activity.getGpsTracker().getLocation();
        CurrentWeather weather = null;
        DailyForecast forecast = null;
        if (location != null) {
            // Narrowed to float for the library calls below.
            float lat = (float) location.getLatitude();
            float lon = (float) location.getLongitude();
            try {
                weather = openWeatherMap.currentWeatherByCoordinates(lat, lon);
                // If the forecast call throws, the weather fetched just before is still stored.
                forecast = openWeatherMap.dailyForecastByCoordinates(lat, lon, FORECAST_DAYS);
            } catch (Exception e) {
                Log.d(LOG_STR, "Weather request failed: " + e.getMessage());
            }
        }
        synchronized (sync) {
            // An answer the library marks invalid counts the same as no answer.
            currentWeather = (weather != null && weather.isValid()) ? weather : null;
            dailyForecast = (forecast != null && forecast.isValid()) ? forecast : null;
        }
    }
}
