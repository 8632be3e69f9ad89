package com.evbetix.yinyangapp.host;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for FlightAware's pages, which can't be reached here; WebStandIn serves them. Built from
 * webstandin/flightaware_flights.csv (flights between real airports, with their positions) and laid
 * out so that the route crawler's DOM walks read them, after JTidy, as they are written:
 * - /live/airport/ICAO/arrivals: the "prettyTable fullWidth" marker table inside an attribute-less
 *   table; a heading row, then a row per flight arriving there (ident, aircraft, origin with its
 *   "IATA / ICAO" codes, departure and arrival times with their zones);
 * - /live/flight/IDENT: the flight's history link, its "magic" segment (the departure time) third
 *   from the end;
 * - /live/flight/IDENT/history/yyyyMMdd/MAGIC/ORIG/DEST/tracklog: the track log as the second table
 *   from its fifth row, twelve values a position (time on that day, latitude, longitude, course, ...).
 * Any other page is null, a 404.
 */
public class FlightAwareStandIn {

    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("EEE hh:mma", Locale.US);
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("EEE hh:mm:ss a", Locale.US);

    /**
     * F fields: ident, aircraft, origin, origin IATA, origin name, destination, departure UTC,
     * origin zone, its offset, destination zone, its offset. P fields: ident, minutes after
     * departure, latitude, longitude, course, kts, feet.
     */
    private static class Flight {
        final String[] f;
        final List<String[]> positions = new ArrayList<>();

        Flight(String[] f) {
            this.f = f;
        }

        String magic() {
            return f[7].replace(":", "") + "Z";
        }

        LocalDateTime local(LocalDate day, int minutes, int offsetField) {
            return day.atTime(LocalTime.parse(f[7])).plusMinutes(minutes).plusHours(Long.parseLong(f[offsetField]));
        }

        int duration() {
            return Integer.parseInt(positions.get(positions.size() - 1)[2]);
        }
    }

    private static Map<String, Flight> flights() throws IOException {
        Map<String, Flight> flights = new LinkedHashMap<>();
        for (String line : WebStandIn.lines("flightaware_flights.csv")) {
            String[] v = line.split(",");
            if (v[0].equals("F")) {
                flights.put(v[1], new Flight(v));
            } else if (v[0].equals("P")) {
                flights.get(v[1]).positions.add(v);
            }
        }
        return flights;
    }

    static String page(String path) throws IOException {
        String[] p = path.split("/");
        Map<String, Flight> flights = flights();
        if (p.length < 4 || !p[1].equals("live")) {
            return null;
        }
        if (p.length == 5 && p[2].equals("airport") && p[4].equals("arrivals")) {
            return arrivals(p[3], flights);
        }
        Flight flight = p[2].equals("flight") ? flights.get(p[3]) : null;
        if (flight != null && p.length == 4) {
            return "<html><head><title>" + flight.f[1] + "</title></head><body><p><a href=\"/live/flight/" + flight.f[1]
                    + "/history/" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "") + "/" + flight.magic() + "/"
                    + flight.f[3] + "/" + flight.f[6] + "\">" + flight.f[1] + " track log</a></p></body></html>";
        }
        if (flight != null && p.length == 10 && p[4].equals("history") && p[6].equals(flight.magic())
                && p[7].equals(flight.f[3]) && p[8].equals(flight.f[6]) && p[9].equals("tracklog")) {
            return trackLog(flight, LocalDate.parse(p[5], DateTimeFormatter.BASIC_ISO_DATE));
        }
        return null;
    }

    private static String arrivals(String airport, Map<String, Flight> flights) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        StringBuilder html = new StringBuilder("<html><head><title>" + airport + " arrivals</title></head><body><table><tr><td>"
                + "<div>Recent arrivals</div><div>" + airport + "</div><table class=\"prettyTable fullWidth\">"
                + "<tr><th>Ident</th><th>Type</th><th>Origin</th><th>Departure</th><th>Arrival</th></tr>");
        for (Flight flight : flights.values()) {
            String[] f = flight.f;
            if (f[6].equals(airport)) {
                html.append("<tr><td><span><a href=\"/live/flight/").append(f[1]).append("\">").append(f[1]).append("</a></span></td>")
                        .append("<td><span><a href=\"/live/aircrafttype/").append(f[2]).append("\">").append(f[2]).append("</a></span></td>")
                        .append("<td><span><a href=\"/live/airport/").append(f[3]).append("\">").append(f[5]).append("</a></span> (<span>")
                        .append(f[4]).append(" / ").append(f[3]).append("</span>)</td>")
                        .append("<td>").append(DAY_TIME.format(flight.local(today, 0, 9))).append(" <span>").append(f[8]).append("</span></td>")
                        .append("<td>").append(DAY_TIME.format(flight.local(today, flight.duration(), 11))).append(" <span>").append(f[10])
                        .append("</span></td></tr>");
            }
        }
        return html.append("</table></td></tr></table></body></html>").toString();
    }

    private static String trackLog(Flight flight, LocalDate day) {
        StringBuilder html = new StringBuilder("<html><head><title>" + flight.f[1] + " track log</title></head><body>"
                + "<table><tr><td><a href=\"/live/\">Live flight tracking</a></td></tr></table><table><tr><td><table>"
                + "<tr><th>Time (" + flight.f[8] + ")</th><th>Latitude</th><th>Longitude</th><th>Course</th><th>kts</th><th>mph</th>"
                + "<th>km/h</th><th>feet</th><th>meters</th><th>Rate</th><th>Reporting Facility</th></tr>"
                + "<tr><td>Departure (" + flight.f[3] + ")</td></tr><tr><td>Taxi</td></tr><tr><td>Takeoff</td></tr>");
        for (String[] p : flight.positions) {
            int kts = Integer.parseInt(p[6]);
            int feet = Integer.parseInt(p[7]);
            html.append("<tr><td><span>").append(LOG_TIME.format(flight.local(day, Integer.parseInt(p[2]), 9))).append("</span></td>")
                    .append("<td>").append(p[3]).append("</td><td>").append(p[4]).append("</td><td>").append(p[5]).append("&deg;</td>")
                    .append("<td>").append(kts).append("</td><td>").append(Math.round(kts * 1.15078)).append("</td><td>")
                    .append(Math.round(kts * 1.852)).append("</td><td>").append(feet).append("</td><td>").append(Math.round(feet * 0.3048))
                    .append("</td><td>0</td><td><span><a href=\"/adsb/\">FlightAware ADS-B</a></span></td></tr>");
        }
        return html.append("</table></td></tr></table></body></html>").toString();
    }
}
