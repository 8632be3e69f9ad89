/*
 * Finds the airports that no cached flight route passes within MAX_RANGE_NM of, and keeps that set
 * for later calls. The calculation runs on a Timer thread started by ensureHiddenPlacesCalced,
 * which returns false until the result exists. Until then, getHiddenPlaces returns null. The set
 * can be written to a file with Java serialization and read back, so load can supply it without
 * running the calculation.
 */
package com.evbetix.yinyangapp.utils;

import android.util.Log;

import com.evbetix.yinyangapp.cities.CitiesCache;
import com.evbetix.yinyangapp.flightroutes.Airport;
import com.evbetix.yinyangapp.flightroutes.AirportsCache;
import com.evbetix.yinyangapp.flightroutes.FlightRoute;
import com.evbetix.yinyangapp.flightroutes.FlightRouteCache;
import com.evbetix.yinyangapp.flightroutes.RoutePosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class HiddenPlace
{
    private static String LOG_STR = "HiddenPlace";
    private static final String FILENAME = "hiddenplace";
    private static final double MAX_RANGE_NM = 60.0;
    /**
     * Sets a cheap bounding box of one degree, used on both latitude and longitude; one degree of
     * latitude is about 60 nautical miles, which matches MAX_RANGE_NM.
     */
    private static final double MAX_RANGE_DEGREE_BOX_LAT = 1.0; //use for lat and long
    private Timer timer;
    private CitiesCache citiesCache;
    private AirportsCache airportsCache;
    private FlightRouteCache flightRouteCache;
    private NumberFormat intnf = NumberFormat.getIntegerInstance();

    /**
     * Volatile, so a set assigned on the Timer thread is visible to the threads that read it
     * through getHiddenPlaces.
     */
    private volatile HashSet<Airport> hiddenPlaces = null;

    public HiddenPlace(CitiesCache citiesCache, AirportsCache airportsCache, FlightRouteCache flightRouteCache)
    {
        this.citiesCache = citiesCache;
        this.airportsCache = airportsCache;
        this.flightRouteCache = flightRouteCache;
        this.timer = new Timer();
    }

    public HashSet<Airport> getHiddenPlaces()
    {
        return hiddenPlaces;
    }

    public synchronized boolean ensureHiddenPlacesCalced()
    {
        if (hiddenPlaces != null)
        {
            return true;
        } else {
            // Each false return schedules another calculation 10 ms later on the single Timer
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    calcHiddenPlaces();
                }
            }, 10);
            return false;
        }
    }
    private void calcHiddenPlaces()
    {
        // Copies the cache contents so the loops below walk collections that belong only to this
        // calculation.
        ArrayList<Airport> airports = new ArrayList<>(airportsCache.getAirports());
        HashSet<FlightRoute> routes = new HashSet<>(flightRouteCache.getCachedRoutes());
        Log.d(LOG_STR, "Calc hidden airports start");
        long starttime = System.currentTimeMillis();
        HashSet<Airport> overFlown = new HashSet<>();
        // Every airport starts as a candidate, and overflown ones are removed after each route.
        HashSet<Airport> hiddenAirports = new HashSet<>(airports);
        int routecount = 0;
        for (FlightRoute r : routes)
        {
            for (RoutePosition rp : r.getRoutePositions())
            {
                double routelat = rp.getLatitude();
                double routelon = rp.getLongitude();
                for (Airport a : hiddenAirports)
                {
                    double airportlat = a.getLatitude();
                    double airportlon = a.getLongitude();
                    // The four box tests reject pairs more than one degree apart on either axis
                    // before any PointPolar objects are built.
                    if (routelat - airportlat > MAX_RANGE_DEGREE_BOX_LAT) continue;
                    if (airportlat - routelat > MAX_RANGE_DEGREE_BOX_LAT) continue;
                    if (routelon - airportlon > MAX_RANGE_DEGREE_BOX_LAT) continue;
                    if (airportlon - routelon > MAX_RANGE_DEGREE_BOX_LAT) continue;
                    // An overflown airport stays in hiddenAirports until the end of the current
                    // route, so this test skips the distance work for it.
                    if (overFlown.contains(a)) continue;
                    PointPolar airportPoint = new PointPolar(airportlon, airportlat);
                    PointPolar routePoint = new PointPolar(routelon, routelat);
                    // Longitude is used as the angle and latitude as the radius. For example,
                    // longitudes equal and latitudes 50 and 50.5 give sqrt(0.25) = 0.5 degrees,
                    // and 0.5 × 60 = 30 nm, which is below 60, so the airport counts as overflown.
                    double dist = airportPoint.distanceFrom(routePoint) * 60;
                    if (dist < MAX_RANGE_NM)
                    {
                        overFlown.add(a);
                    }
                }
            }
            // The removal waits until the route is finished, because removing entries while
            // iterating hiddenAirports would throw ConcurrentModificationException; afterwards it
            // shrinks the inner loop for the routes that follow.
            hiddenAirports.removeAll(overFlown);
            routecount++;
            long now = System.currentTimeMillis();
            Log.d(LOG_STR, routecount + "/" + routes.size() + " routes in " + intnf.format((now - starttime) / 1000) );
            Log.d(LOG_STR, overFlown.size() + " of " + airports.size() + " airports overflown on " + routecount + " routes");
        }
        hiddenAirports.removeAll(overFlown);

        // The complete set is published with one assignment, so readers see either null or the
        // finished result.
        hiddenPlaces = hiddenAirports;
        Log.d(LOG_STR, hiddenAirports.size() + " of " + airports.size() + " airports not on " + routes.size() + " routes");
    }

    /**
     * Writes the current set, which is null if no calculation or load has finished yet.
     */
    public synchronized void save(File f) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(f);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(hiddenPlaces);
        os.close();
        fos.close();
        Log.d(LOG_STR, "Saved OK: " + f.getAbsolutePath());
    }

    /**
     * Once this has run, ensureHiddenPlacesCalced returns true without scheduling a calculation.
     */
    public synchronized  void load(File f) throws IOException, ClassNotFoundException
    {
        FileInputStream fis = new FileInputStream(f);
        ObjectInputStream is = new ObjectInputStream(fis);
        HashSet<Airport> loadedHiddenPlace = (HashSet<Airport>)is.readObject();
        is.close();
        fis.close();
        this.hiddenPlaces = loadedHiddenPlace;
        Log.d(LOG_STR, "Loaded OK: " + f.getAbsolutePath());
    }
}
