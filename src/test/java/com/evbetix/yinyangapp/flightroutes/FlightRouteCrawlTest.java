/*
 * Runs the route crawler end to end and compares what it writes with the flight data it reads.
 * FlightRouteCache.main crawls into a local routes folder; the test polls it until enough complete
 * route files exist, then loads the folder through FlightRouteCache and checks each route's
 * positions against those positions() builds from the same CSV resource.
 */
package com.evbetix.yinyangapp.flightroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetix.yinyangapp.host.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlightRouteCrawlTest {

    /**
     * The positions of the FlightAware stand-in's flight from one airport to another, as latitude,
     * longitude and the UTC minute of the day. The minute is given only for departure zones that
     * the crawler reads with the data's offset (it reads SGT with Singapore's offset of 1970), and
     * only where one flight has the route's file; else it is NaN.
     */
    private static List<double[]> positions(String origin, String destination) throws Exception {
        List<double[]> positions = new ArrayList<>();
        String ident = null;
        double departure = Double.NaN;
        int flights = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                FlightRouteCrawlTest.class.getResourceAsStream("/webstandin/flightaware_flights.csv")))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] v = line.split(",");
                // F rows hold ident, origin, destination, departure time and zone at indices 1, 3,
                // 6, 7 and 8; flights counts every match, but only the first takes the ident,
                // since flights++ is 0 just then.
                if (v[0].equals("F") && v[3].equals(origin) && v[6].equals(destination) && flights++ == 0) {
                    ident = v[1];
                    if (Arrays.asList("GMT", "EST", "PST", "CET", "SAST", "GST", "BRT", "JST", "KST").contains(v[8])) {
                        // Departure as minute of the day from HH:MM, e.g. 14:35 gives 14 × 60 + 35
                        // = 875.
                        departure = Integer.parseInt(v[7].substring(0, 2)) * 60 + Integer.parseInt(v[7].substring(3));
                    }
                } else if (v[0].equals("P") && v[1].equals(ident)) {
                    // P rows hold ident, minutes after departure, latitude and longitude; with
                    // departure 875 and 600 minutes in, (875 + 600) % 1440 = 35. A NaN departure
                    // keeps the minute NaN.
                    positions.add(new double[]{Double.parseDouble(v[3]), Double.parseDouble(v[4]),
                            (departure + Integer.parseInt(v[2])) % 1440});
                }
            }
        }
        if (flights > 1) {
            // More than one matching flight leaves the departure ambiguous, so every time is
            // cleared to NaN.
            for (double[] position : positions) position[2] = Double.NaN;
        }
        return positions;
    }

    private static FlightRoute route(Iterable<FlightRoute> routes, String origin, String destination) {
        for (FlightRoute route : routes) {
            if (route.getOriginICAO().equals(origin) && route.getDestinationICAO().equals(destination)) return route;
        }
        throw new AssertionError("no route " + origin + " to " + destination);
    }

    @Test
    public void crawlFromTheDefaultAirportsWritesRoutesThatLoadBack() throws Exception {
        WebStandIn.startAsProxy();
        File routes = new File("routes");
        // A routes folder from an earlier run is emptied and removed first, so its files cannot
        // pass for new ones.
        if (routes.exists()) {
            for (File f : routes.listFiles()) f.delete();
            routes.delete();
        }
        FlightRouteCache.main(new String[0]);

        // routes written whole, each as the data file has it, one at least with its times known
        List<FlightRoute> written = new ArrayList<>();
        FlightRouteCSV csv = new FlightRouteCSV();
        long end = System.currentTimeMillis() + 30000;
        int timedRoutes = 0;
        // Repeats until at least three complete routes are seen and one has times to check; each
        // pass recounts from scratch, and the 30-second deadline is tested after each 100 ms
        // sleep.
        while (written.size() < 3 || timedRoutes == 0) {
            Thread.sleep(100);
            assertTrue("timed out", System.currentTimeMillis() < end);
            written.clear();
            timedRoutes = 0;
            for (File f : routes.listFiles()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    // A line cut off mid-write throws NumberFormatException; that file is skipped
                    // and read again on the next pass.
                    FlightRoute route = csv.loadFlightRoute(f.getName(), in);
                    List<double[]> want = positions(route.getOriginICAO(), route.getDestinationICAO());
                    // A route counts only once it has every position the data gives, so a file
                    // still being written is not taken.
                    if (route.getRoutePositions().size() == want.size()) {
                        written.add(route);
                        if (!Double.isNaN(want.get(0)[2])) timedRoutes++;
                    }
                } catch (NumberFormatException partlyWritten) {
                }
            }
        }

        FlightRouteCache loaded = new FlightRouteCache();
        loaded.loadFromDirectory(routes);
        for (FlightRoute route : written) {
            List<RoutePosition> got = route(loaded.getCachedRoutes(), route.getOriginICAO(), route.getDestinationICAO()).getRoutePositions();
            List<double[]> want = positions(route.getOriginICAO(), route.getDestinationICAO());
            assertEquals(want.size(), got.size());
            for (int i = 0; i < want.size(); i++) {
                assertEquals(want.get(i)[0], got.get(i).getLatitude(), 1e-4);
                assertEquals(want.get(i)[1], got.get(i).getLongitude(), 1e-4);
                // each position's time, read on the track log's 12-hour clock in its zone
                if (!Double.isNaN(want.get(i)[2])) {
                    // getTime() / 60000 is minutes since the epoch and % 1440 the UTC minute of
                    // the day, e.g. 90,060,000 ms gives 1501 and then 61; the match must be exact.
                    assertEquals(route.getOriginICAO() + " " + i, want.get(i)[2], got.get(i).getTimeDate().getTime() / 60000 % 1440, 0);
                }
            }
        }
    }
}
