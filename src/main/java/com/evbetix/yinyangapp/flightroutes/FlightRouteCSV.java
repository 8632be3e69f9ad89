/*
 * Reads and writes flight route tracks as CSV files named by origin, destination and scrape time.
 * writeToCSV turns a FlightRoute into one row per position under the routes directory.
 * loadFlightRoute parses one such CSV from a stream and rebuilds the FlightRoute from its rows and
 * its filename. The two loadFlightRoutes overloads feed it every entry of a zip archive, after
 * extracting each to disk, or every .csv file of a directory. Loading depends on the filename
 * keeping origin, destination and date as its first three underscore-separated parts.
 */
package com.evbetix.yinyangapp.flightroutes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FlightRouteCSV {
    /**
     * Pattern for the date part of a filename, shared by every loadFlightRoute call on this
     * instance; no zone is set, so it uses the device default.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static final String LOG_STR = "FlightRouteCSV";
    private DateFormat dfUTC =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.UK);

    public FlightRouteCSV() {
        dfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Subroutine to write a FlightRoute instance to a CSV file
     * @param flightRoute
     * @throws IOException
     */
    public void writeToCSV(FlightRoute flightRoute)
            throws IOException {
        // An empty route returns before any file is opened, so nothing is created and an earlier
        // file with the same name stays as it is.
        if (flightRoute.getRoutePositions().isEmpty()) {
            return; // Can't write anything
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm"); // Date format without timezone disambiguiation
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: origin AAAA, destination BBBB and a scrape at 14:05 UTC give
        // routes/AAAA_BBBB_yyyyMMdd_14_05_UTC.csv, which loadFlightRoute splits on '_' into AAAA,
        // BBBB and the yyyyMMdd date.
        String destICAO = flightRoute.getDestinationICAO();
        String origICAO = flightRoute.getOriginICAO();
        List<RoutePosition> routePositionList = flightRoute.getRoutePositions();
        // Filename constains the unique identifier dest/origin/date scrape. All times are in UTC
        String filename = "routes/" + origICAO + "_" + destICAO + "_" + sdf.format(flightRoute.getScrapeTime()) +
                "_UTC.csv";
        // The relative path resolves against the working directory, and the routes directory must
        // already exist or FileWriter throws; false overwrites any earlier file of the same name,
        // such as a second scrape in the same minute.
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename, false));
        // Each row is the UTC time as in the filename, latitude, longitude, course, then epoch
        // milliseconds, or NONE for both times when there is no time, as loadFlightRoute reads it.
        for (Iterator<RoutePosition> iter = routePositionList.iterator(); iter.hasNext(); ) {
            RoutePosition routePosition = iter.next();
            // Write CSV entry
            //Time (UTC), Latitude, Longitude, Heading, Time (epoch ms)
            String s = (routePosition.getTimeDate()==null?"NONE":sdf.format(routePosition.getTimeDate())) + "," +
                    routePosition.getLatitude() + "," + routePosition.getLongitude() + "," +
                    routePosition.getCourse() + "," + (routePosition.getTimeDate()==null?"NONE":routePosition.getTimeDate().getTime()) +  "\n";
            bw.write(s);
        }
        bw.flush();
        bw.close();
    }

    /**
     *
     * @param zipFile
     * @return ArrayList of FlightRoute objects
     * @throws IOException
     */
    public ArrayList<FlightRoute> loadFlightRoutes(ZipInputStream zipFile, String filedir)
            throws IOException {
        ArrayList<FlightRoute> flightRoutes = new ArrayList<FlightRoute>();
        // Unzip file to filedir so we can read it all as files
        ZipEntry entry;
        try
        {
            // One buffer is reused for every entry; each read fills at most 2048 bytes of the
            // current entry.
            byte[] buffer = new byte[2048];
            while ((entry = zipFile.getNextEntry()) != null)
            {
                String outpath = filedir + "/" + entry.getName();
                File file = new File(outpath);
                // The canonical-path check rejects entries such as "../x.csv" that would resolve
                // outside filedir; they are neither extracted nor loaded.
                if (!isInsideDirectory(new File(filedir + "/"), file)) {
                    Log.d(LOG_STR, "Skipping zip entry outside target directory: " + entry.getName());
                    continue;
                }

                // An entry already on disk is not rewritten, and the existing file is loaded
                // instead of the archive's copy.
                if(!file.exists())
                {
                    // unzip
                    FileOutputStream fileOut = null;

                    try
                    {
                        fileOut = new FileOutputStream(outpath);

                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((len = zipFile.read(buffer)) > 0)
                        {
                            fileOut.write(buffer, 0, len);
                        }
                    }
                    catch(Exception e)
                    {
                        // A failed copy is only logged, and the possibly partial file is still
                        // read below.
                        Log.d(LOG_STR, e.getMessage());
                    }
                    finally
                    {
                        // we must always close the output file
                        if(fileOut!=null)
                            fileOut.close();
                    }
                }
                FlightRoute flightRoute;
                // Only the file name, not its directory, goes to loadFlightRoute, so its
                // underscore parts decide origin, destination and date.
                try (FileInputStream fis = new FileInputStream(outpath)) {
                    flightRoute = loadFlightRoute(file.getName(), fis);
                }
                flightRoutes.add(flightRoute);
                // Loading stops after 500 routes; any remaining entries are neither extracted nor
                // read.
                if (flightRoutes.size() >= 500)
                    break;

                try {
                    // A short pause between entries; an interrupt is swallowed and loading carries
                    // on.
                    Thread.sleep(10);
                }
                catch(InterruptedException ie) { }

            }

            Log.d(LOG_STR, "Completed unzip load");
            return flightRoutes;
        }
        finally
        {
            // The archive stream is closed on every exit, including exceptions, so callers cannot
            // reuse it afterwards.
            zipFile.close();
        }
    }

    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/routes2/a.csv" from matching the
        // base "/data/routes".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     *
     * @param directory
     * @return ArrayList of FlightRoute Objects
     * @throws IOException
     */
    public List<FlightRoute> loadFlightRoutes(File directory)
            throws IOException {
        ArrayList<FlightRoute> list = new ArrayList<FlightRoute>();
        // Only names ending in ".csv" are read, and subdirectories are not searched; the list
        // follows listFiles order, which is not guaranteed.
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".csv");
            }
        });
        for (File f : files) {
            FlightRoute flightRoute;
            try (FileInputStream is = new FileInputStream(f)) {
                flightRoute = loadFlightRoute(f.getName(), is);
            }
            list.add(flightRoute);
        }
        return list;
    }

    /**
     *
     * @param filename Filename of the FlightRouteFile CSV
     * @param is InputStream to the CSV file
     * @return A FlightRoute object
     * @throws IOException
     */
    public FlightRoute loadFlightRoute(String filename, InputStream is)
            throws IOException {
        ArrayList<RoutePosition> routePositions = new ArrayList<RoutePosition>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String timezone = "";
        String line;

        // The third underscore-separated part of the name is the date; a name with fewer than
        // three parts throws ArrayIndexOutOfBoundsException, while a date that fails to parse is
        // ignored.
        String scrapeTime = filename.split("_")[2]; // scrape time
        try {
            sdf.parse(scrapeTime).getTime();
        } catch (ParseException pe) {
        }
        //Getting the new line
        while ((line = br.readLine()) != null)
        {
            // The first column, the formatted time, is never read; the time comes only from the
            // epoch column.
            String[] vals = line.split(",");
            long d = 0;
            // A missing fifth column, or "NONE" as writeToCSV writes it, leaves the time at 0, the
            // epoch start.
            if (vals.length > 4) {
                try {
                    d = Long.parseLong(vals[4]);
                } catch (java.lang.NumberFormatException nfe) { } // Leave date as 0
            }

            // Each line needs at least four fields with a numeric latitude and longitude and an
            // integer course, otherwise a runtime exception ends the whole load.
            float lat = Float.parseFloat(vals[1]);
            float lon = Float.parseFloat(vals[2]);
            int course = Integer.parseInt(vals[3]);
            final RoutePosition rp = new RoutePosition(lat, lon, course, d);
            routePositions.add(rp);
        }
        // The route's date string is the filename's date part, and the timezone passed on stays
        // empty.
        String[] v = filename.split("_");
        String origICAO = v[0];
        String destICAO = v[1];
        String datestr = v[2];
        return new FlightRoute(destICAO, origICAO, routePositions, timezone, datestr);
    }
}
