/*
 * Parses an airport table from a comma-separated stream on a one-shot timer thread, publishes the
 * resulting list under a shared lock and then notifies Observable observers. Every lookup and
 * selection method reads through getAirports, so before loading completes they all see the empty
 * initial list. loadAirports acts only on its first call, and observers are notified on the
 * timer's thread rather than on the caller's thread.
 */
package com.evbetix.yinyangapp.flightroutes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class AirportsCache extends Observable {

    private static final String LOG_STR = "AirportsCache";

    /**
     * Public lock guarding both the replacement of the airports reference and reads of it.
     */
    public Object sync = new Object();
    private boolean active = false;

    final String APPID = "YOUR_APP_ID";
    final String APPKEY = "YOUR_APP_KEY";
    Logger logger = Logger.getLogger( AirportsCache.class.getName() );

    private ArrayList<Airport> airports;
    /**
     * Set on the first loadAirports call so that later calls do nothing and the stream is read
     * only once per cache.
     */
    private boolean requestedload;
    private Timer timer;

    public AirportsCache() {

        airports = new ArrayList<>();
        requestedload = false;
        timer = new Timer();

    }

    public ArrayList<Airport> getAirports() {

        synchronized ( sync ) {
            // Hands back the same list object the loader published.
            return airports;
        }

    }

    public ArrayList<Airport> getAirportsForSelection() {
        return getAirportsForSelection(null);
    }

    /**
     * Linear scan returning the first airport whose ICAO code matches, or null when none does,
     * which includes every call made before loading finishes.
     */
    public Airport getAirportByICAO(String icao) {
        for ( Airport airport : getAirports() ) {
            if ( airport.getICAOcode().equals(icao) ) {
                return airport;
            }
        }
        return null;
    }


    /**
     * A null country keeps airports from all countries. In both cases, airports whose ICAO or FAA
     * code is empty are excluded.
     */
    public ArrayList<Airport> getAirportsForSelection(String country) {

        ArrayList<Airport> filtered = new ArrayList<Airport>();
        for ( Airport airport : getAirports() ) {

            if ( ( country == null || airport.getCountry().equals(country) ) &&
                    ( !airport.getICAOcode().isEmpty() && !airport.getFAACode().isEmpty() ) ) {
                filtered.add(airport);
            }

        }

        return filtered;
    }

    public String[] getCountriesForSelection() {

        HashSet<String> s = new HashSet<>();
        // Collects distinct countries only from selectable airports, so a country whose airports
        // all lack a code is never offered. The result is sorted alphabetically.
        for ( Airport airport : getAirportsForSelection() ) {
            s.add( airport.getCountry() );
        }

        String[] countries = s.toArray(new String[0]);
        Arrays.sort(countries);
        return countries;

    }

    /**
     * Performs the same first-match search as getAirportByICAO and returns null when the code is
     * absent.
     */
    public Airport getByICAO(String icao) {

        for ( Airport airport : getAirports() ) {

            if ( airport.getICAOcode().equals(icao) ) {
                return airport;
            }

        }

        // If not found
        return null;

    }

    public void loadAirports(final InputStream is) {
        // Only load once
        if (!requestedload) {
            requestedload = true;
            // The task runs about 100 ms after scheduling. Lines are handled one at a time, so a
            // malformed line is logged and skipped while the remaining lines still load.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // The only task, so the timer's thread ends after it
                    timer.cancel();
                    ArrayList<Airport> newairports = new ArrayList<Airport>();

                    try (is) {

                        // Read in response
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));

                        // Read first line - probably just column headers...
                        in.readLine();

                        // Read all the lines...
                        String x = in.readLine();
                        while (x != null) {

                            try {

                                // Parse item
                                String[] fields = x.split(",");
                                // A line must split into exactly 12 comma fields; a quoted value
                                // that contains a comma splits into more fields, and the line is
                                // logged and dropped.
                                if (fields.length != 12) {
                                    Log.d(LOG_STR, "Parse error: " + x);
                                } else {
                                    for (int i = 0; i < fields.length; i += 1) {
                                        // Strips every double quote, so a quoted field such as
                                        // "Berlin" becomes Berlin before it is parsed.
                                        String rem = fields[i].replaceAll("\"", "");
                                        fields[i] = rem;
                                    }
                                    // A non-numeric id, coordinate, altitude or timezone throws
                                    // NumberFormatException, which the catch below handles for
                                    // this line only.
                                    int id = Integer.parseInt(fields[0]);
                                    String name = fields[1];
                                    String city = fields[2];
                                    String country = fields[3];
                                    String fAACode = fields[4];
                                    String icaocode = fields[5];
                                    double latitude = Double.parseDouble(fields[6]);
                                    double longitude = Double.parseDouble(fields[7]);
                                    double altitude = Double.parseDouble(fields[8]);
                                    double timezone = Double.parseDouble(fields[9]);
                                    String dst = fields[10];
                                    String tzlong = fields[11];

                                    Airport airport = new Airport(id, name, city, country, fAACode, icaocode, latitude, longitude, altitude, timezone, dst, tzlong);
                                    newairports.add(airport);
                                }


                            } catch (Exception ex) {

                                Log.d(LOG_STR, "Parse error: " + x + ": " + ex.getMessage());

                            }

                            x = in.readLine();

                        }

                        in.close();
                        is.close();

                        // The list is fully built before this single assignment, so readers see
                        // either the old list or the complete new one.
                        synchronized (sync) {

                            airports = newairports;

                        }

                        logger.info("Loaded " + airports.size() + " airports");

                        // setChanged must come first, because notifyObservers does nothing unless
                        // the object is marked changed.
                        setChanged();
                        notifyObservers();

                    } catch (Exception ex) {

                        Log.d(LOG_STR, "Failed to load airports: " + ex.getMessage());
                    }

                }

            }, 100);
        }
    }
}
