package com.evbetix.yinyangapp.opensky;

import android.content.Context;
import android.util.Log;

import com.evbetix.yinyangapp.ndbc.NDBCAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live flights from the OpenSky Network's all-states call, polled on a Timer thread while active.
 */
public class OpenSky {

    static final String LOG_STR = "OpenSky";
    static final String URL = "http://opensky-network.org/api/states/all";
    static final int REFRESH_INTERVAL_MS = 15000;

    private final Object sync = new Object();
    private final Timer timer = new Timer();
    private boolean active = false;
    private ArrayList<Flight> flights = new ArrayList<>();

    /**
     * Built by the activity that draws the flights; polling starts with setActive(true).
     */
    public OpenSky(Context context) {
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
     * Switching on polls at once.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refresh();
                }
            }, 0);
        }
    }

    /**
     * The flights of the latest answer; empty before the first one.
     */
    public ArrayList<Flight> getFlights() {
        synchronized (sync) {
            return flights;
        }
    }

    private void refresh() {
        try {
            JSONArray states = new JSONObject(NDBCAPI.callURL(URL)).getJSONArray("states");
            ArrayList<Flight> newflights = new ArrayList<>();
            for (int i = 0; i < states.length(); i++) {
                // A state vector holds the longitude at index 5 and the latitude at 6, null
                // while the aircraft has no position.
                JSONArray state = states.getJSONArray(i);
                if (!state.isNull(5) && !state.isNull(6)) {
                    newflights.add(new Flight(state.getDouble(6), state.getDouble(5)));
                }
            }
            synchronized (sync) {
                flights = newflights;
            }
            Log.d(LOG_STR, newflights.size() + " flights");
        } catch (Exception e) {
            Log.d(LOG_STR, "Flights request failed: " + e.getMessage());
        }
    }
}
