/*
 * Holds one flight's recorded positions between an origin and a destination, together with a
 * scrape date and a display colour. The colour comes from a random generator seeded by the
 * destination, so the same destination always gets the same colour. Routes sort with the most
 * positions first, and duration, distance and average speed all measure from the first position to
 * the last position only.
 */
package com.evbetix.yinyangapp.flightroutes;

import com.evbetix.yinyangapp.utils.PointPolar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class FlightRoute implements Comparable {

    /**
     * Shared formatter for dates written as year, month and day digits with no separators.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public String getOriginICAO() {
        return originICAO;
    }

    private String originICAO;
    private String timezone;
    private int color;
    private String destinationICAO;
    private ArrayList<RoutePosition> routePositions;

    private long scrapeTime;

    public Date getScrapeTime() {
        return new Date(scrapeTime);
    }

    public FlightRoute(String destinationICAO, String originICAO, ArrayList<RoutePosition> routePositions, String timezone, String scrapeDateStr) {

        this.originICAO = originICAO;
        this.timezone = timezone;
        this.destinationICAO = destinationICAO;

        try {
            // An unparsable date string falls back to the current time instead of failing
            // construction.
            scrapeTime = sdf.parse( scrapeDateStr ).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            scrapeTime = Calendar.getInstance().getTime().getTime();
        }

        this.routePositions = routePositions;

        // Colour derived deterministically from the destination
        Random r = new Random(getDestinationICAO().hashCode());
        // Seeding with the destination hash makes a, b and c repeat for equal destination codes.
        float a = r.nextFloat(), b = r.nextFloat(), c = r.nextFloat();
        color = getIntFromColor(a, b, c);

    }

    public int getIntFromColor(float Red, float Green, float Blue){
        int R = Math.round(255 * Red);
        int G = Math.round(255 * Green);
        int B =  Math.round(255 * Blue);

        R = (R << 16) & 0x00FF0000;
        G = (G << 8) & 0x0000FF00;
        B = B & 0x000000FF;

        // Each channel is scaled to the range 0..255 and packed as opaque ARGB; for example, 0.5,
        // 0 and 1 give R 128, G 0 and B 255, which is 0xFF8000FF.
        return 0xFF000000 | R | G | B;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getDestinationICAO() {
        return destinationICAO;
    }

    public ArrayList<RoutePosition> getRoutePositions() {
        return routePositions;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int compareTo(Object another) {

        FlightRoute other = (FlightRoute) another;
        // The arguments are swapped to sort in descending order: a route with 10 positions against
        // one with 5 gets Integer.compare(5, 10) = -1 and comes first.
        return Integer.compare(other.routePositions.size(), routePositions.size());

    }

    @Override
    public boolean equals(Object o) {

        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        FlightRoute that = (FlightRoute) o;

        // Null-safe: two null origin codes count as equal, and the destination check below works
        // the same way.
        if ( originICAO != null ? !originICAO.equals(that.originICAO) : that.originICAO != null )
            return false;

        return !( destinationICAO != null ? !destinationICAO.equals(that.destinationICAO) : that.destinationICAO != null );
    }

    @Override
    public int hashCode() {

        int result = originICAO != null ? originICAO.hashCode() : 0;
        result = 31 * result + ( destinationICAO != null ? destinationICAO.hashCode() : 0 );

        return result;
    }


    /**
     * Return flight duration in seconds
     */
    public long getFlightDurationSeconds() {
        if (routePositions.size() < 2) return 0;
        RoutePosition first = routePositions.get(0);
        RoutePosition last = routePositions.get(routePositions.size() - 1);
        // Timestamps are in milliseconds, so dividing by 1000 gives whole seconds, with any
        // remainder truncated.
        return (last.getTimeDate().getTime() - first.getTimeDate().getTime()) / 1000;
    }

    public double getFlightDistanceNM() {
        if (routePositions.size() < 2) return 0.0;
        RoutePosition first = routePositions.get(0);
        RoutePosition last = routePositions.get(routePositions.size() - 1);
        PointPolar pp1 = new PointPolar(first.getLongitude(), first.getLatitude());
        PointPolar pp2 = new PointPolar(last.getLongitude(), last.getLatitude());
        // Takes PointPolar's distance between the two endpoints, each built as longitude then
        // latitude, and scales it by 60. Intermediate positions are ignored.
        return pp1.distanceFrom(pp2) * 60.0;
    }

    public Double getAverageSpeed() {
        final double flownm = getFlightDistanceNM();
        // This is floating-point division, so a zero duration gives NaN when the distance is also
        // zero and Infinity otherwise. For example, 300 over 3600 seconds gives 300.
        final double flynmperhour = (flownm / getFlightDurationSeconds()) * 3600.0;
        return flynmperhour;
    }
}
