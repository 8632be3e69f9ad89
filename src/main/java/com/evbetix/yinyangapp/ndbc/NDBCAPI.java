/*
 * Polls the NDBC latest-observations text feed and keeps the parsed buoy readings for observers.
 * The constructor starts a timer that calls refresh about a second later and then every minute.
 * refresh downloads the text through callURL, parses each data row into a BuoyObservation, swaps
 * the new list in under a lock and notifies registered observers. Readers get the last fully
 * parsed list, which is replaced as a whole rather than changed in place.
 */
package com.evbetix.yinyangapp.ndbc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Interface to NDBC data live aggregator upstream
 */

public class NDBCAPI extends Observable {
    final int REFRESH_INTERVAL_MS = 60000;
    private Timer timer;
    final String LOG_STR = "NDBCAPI";
    final String URL = "http://www.ndbc.noaa.gov/data/latest_obs/latest_obs.txt";
    /**
     * Lock guarding the write and read of latestObservations between the timer thread and callers.
     */
    private Object sync = new Object();

    public List<BuoyObservation> getLatestObservations() {
        synchronized (sync) {
            return latestObservations;
        }
    }

    private List<BuoyObservation> latestObservations = new ArrayList<>();

    public NDBCAPI() {
        timer = new Timer();
        // A Timer runs its tasks on one background thread, so scheduled refreshes never overlap
        // each other.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, 1000, REFRESH_INTERVAL_MS);
    }

    public void refresh() {
        Log.d(LOG_STR, "Refreshing");

        try {
            String data = callURL(URL); // Poll NDBC
            ArrayList<BuoyObservation> observations = new ArrayList<>();
            String lines[] = data.split("[\n]");
            int c = 0;
            for (String line : lines) {
                c++;
                // Rows one and two hold the column names and units.
                if (c >= 3) { // Skip 2 line header
                    // Collapsing runs of spaces into one lets split(" ") index fixed columns: 0
                    // station, 1 latitude, 2 longitude, 8 wind direction, 9 wind speed, 17 air
                    // temperature and 18 water temperature.
                    String ll2 = line.replaceAll("[ ]{2,}", " ");
                    String s[] = ll2.split(" ");
                    String station = s[0];
                    String lat = s[1];
                    String lon = s[2];
                    // Latitude and longitude must parse; a bad row throws, the outer catch logs
                    // it, and the previous list is kept with no notification.
                    double latd = Double.parseDouble(lat);
                    double lond = Double.parseDouble(lon);
                    // Optional values fall back to NaN when their column is missing or not
                    // numeric.
                    Double airtemp = Double.NaN;
                    try {
                        airtemp = Double.parseDouble(s[17]);
                    } catch (Exception e) {

                    }
                    Double windspeed = Double.NaN;
                    try {
                        windspeed = Double.parseDouble(s[9]);
                    } catch (Exception e) {

                    }
                    Double waterTemp = Double.NaN;
                    try {
                        waterTemp = Double.parseDouble(s[18]);
                    } catch (Exception e) {

                    }
                    double windDirection = Double.NaN;
                    try {
                        windDirection = Double.parseDouble(s[8]);
                    } catch (Exception e) {

                    }
                    BuoyObservation o = new BuoyObservation(station, latd, lond, windDirection, windspeed, waterTemp, airtemp);
                    observations.add(o);
                }
            }
            synchronized (sync) {
                latestObservations = observations;
            }
            // The logged count includes the two header lines.
            Log.d(LOG_STR, lines.length + " buoy observations");
            // Without setChanged, notifyObservers does nothing; observers run on the thread that
            // called refresh, the timer thread for scheduled runs.
            this.setChanged();
            this.notifyObservers();
        } catch (Exception e) {
            Log.d(LOG_STR, e.getMessage());
        }
    }

    /**
     * Call a URL and return it's output as a string
     * @param myURL
     * @return
     * @throws Exception
     */
    public static String callURL(String myURL) throws Exception {
        System.out.println("Requested URL:" + myURL);
        StringBuilder sb = new StringBuilder();
        InputStreamReader in = null;
        URL url = new URL(myURL);
        URLConnection urlConn = url.openConnection();

        // A read that stalls for 60 seconds throws, which ends that refresh.
        if (urlConn != null)
            urlConn.setReadTimeout(60 * 1000);

        if (urlConn != null && urlConn.getInputStream() != null) {
            in =  new InputStreamReader(urlConn.getInputStream(),  Charset.defaultCharset());
            BufferedReader bufferedReader = new BufferedReader(in );
            if (bufferedReader != null) {
                int cp;
                // Reads one char at a time, decoded with the platform default charset, until the
                // end of the stream.
                while ((cp = bufferedReader.read()) != -1) {
                    sb.append((char) cp);
                }
                bufferedReader.close();
            }
        }

        in.close();
        return sb.toString();
    }

}
