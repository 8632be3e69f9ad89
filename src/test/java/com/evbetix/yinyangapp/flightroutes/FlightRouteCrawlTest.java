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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlightRouteCrawlTest {

    /**
     * The positions of the FlightAware stand-in's flight from one airport to another, as latitude,
     * longitude.
     */
    private static List<double[]> positions(String origin, String destination) throws Exception {
        List<double[]> positions = new ArrayList<>();
        String ident = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                FlightRouteCrawlTest.class.getResourceAsStream("/webstandin/flightaware_flights.csv")))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] v = line.split(",");
                if (ident == null && v[0].equals("F") && v[3].equals(origin) && v[6].equals(destination)) {
                    ident = v[1];
                } else if (v[0].equals("P") && v[1].equals(ident)) {
                    positions.add(new double[]{Double.parseDouble(v[3]), Double.parseDouble(v[4])});
                }
            }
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
        if (routes.exists()) {
            for (File f : routes.listFiles()) f.delete();
            routes.delete();
        }
        FlightRouteCache.main(new String[0]);

        // routes written whole, each as the data file has it
        List<FlightRoute> written = new ArrayList<>();
        FlightRouteCSV csv = new FlightRouteCSV();
        long end = System.currentTimeMillis() + 30000;
        while (written.size() < 3) {
            Thread.sleep(100);
            assertTrue("timed out", System.currentTimeMillis() < end);
            written.clear();
            for (File f : routes.listFiles()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    FlightRoute route = csv.loadFlightRoute(f.getName(), in);
                    if (route.getRoutePositions().size() == positions(route.getOriginICAO(), route.getDestinationICAO()).size()) {
                        written.add(route);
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
            }
        }
    }
}
