/*
 * Every site is served by one local server that treats all request methods alike, and query
 * parameters other than those read below are ignored, so an API key such as OpenWeatherMap's appid
 * is never checked, whereas the real service refuses a request without a valid key.
 */
package com.evbetix.yinyangapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.shredzone.commons.suncalc.SunTimes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web services the app reads, which can't be reached here: one HTTP server on
 * 127.0.0.1 that the app reaches as its http proxy (http.proxyHost / http.proxyPort), so the URLs
 * in the code stay as they are. By the site the request names it answers:
 * - www.ndbc.noaa.gov latest_obs.txt: the buoy stations of webstandin/latest_obs.txt;
 * - api.sunrise-sunset.org /json: that place's and day's sun times computed by commons-suncalc;
 * - api.openweathermap.org /data/2.5/weather and /forecast/daily: the nearest place of
 *   webstandin/weather_places.csv and its rows of weather_daily.csv (a plain stand-in);
 * - opensky-network.org /api/states/all: the flights of webstandin/opensky_states.csv inside the
 *   lamin/lomin/lamax/lomax box when one is asked for (a plain stand-in);
 * - flightaware.com: the pages of FlightAwareStandIn.
 * Anything else is 404.
 */
public class WebStandIn {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /**
     * Starts the server once per JVM and makes it the JVM's http proxy.
     */
    public static synchronized void startAsProxy() throws Exception {
        if (System.getProperty("webstandin.port") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebStandIn::handle);
        server.start();
        String port = Integer.toString(server.getAddress().getPort());
        System.setProperty("webstandin.port", port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            if (host.endsWith("ndbc.noaa.gov") && path.equals("/data/latest_obs/latest_obs.txt")) {
                body = String.join("\n", lines("latest_obs.txt")) + "\n";
            } else if (host.equals("api.sunrise-sunset.org") && path.equals("/json")) {
                body = sunriseSunset(query);
                status = body.contains("\"OK\"") ? 200 : 400;
            } else if (host.equals("api.openweathermap.org") && path.equals("/data/2.5/weather")) {
                body = currentWeather(query);
            } else if (host.equals("api.openweathermap.org") && path.equals("/data/2.5/forecast/daily")) {
                body = dailyForecast(query);
            } else if (host.equals("opensky-network.org") && path.equals("/api/states/all")) {
                body = openSkyStates(query);
            } else {
                body = host.endsWith("flightaware.com") ? FlightAwareStandIn.page(path) : null;
            }
            if (body == null) {
                status = 404;
                body = "Not found";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static List<String> lines(String name) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WebStandIn.class.getResourceAsStream("/webstandin/" + name), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Sunrise-Sunset.org's JSON (formatted=0): times in UTC for the local day of the date asked
     * (today when none), the day length in seconds.
     */
    static String sunriseSunset(Map<String, String> q) {
        double lat, lng;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
        } catch (RuntimeException e) {
            return "{\"results\":\"\",\"status\":\"INVALID_REQUEST\"}";
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return "{\"results\":\"\",\"status\":\"INVALID_REQUEST\"}";
        }
        ZoneOffset local = ZoneOffset.ofTotalSeconds((int) Math.round(lng / 15.0) * 3600);
        String date = q.get("date");
        LocalDate day = date == null || date.equals("today") ? LocalDate.now(local) : LocalDate.parse(date);
        ZonedDateTime midnight = day.atStartOfDay(local);
        SunTimes sun = SunTimes.compute().on(midnight).at(lat, lng).oneDay().execute();
        long dayLength = sun.getRise() != null && sun.getSet() != null
                ? sun.getSet().toEpochSecond() - sun.getRise().toEpochSecond() : (sun.isAlwaysUp() ? 86400 : 0);
        StringBuilder r = new StringBuilder("{\"results\":{");
        r.append("\"sunrise\":").append(iso(sun.getRise()));
        r.append(",\"sunset\":").append(iso(sun.getSet()));
        r.append(",\"solar_noon\":").append(iso(sun.getNoon()));
        r.append(",\"day_length\":").append(dayLength);
        for (SunTimes.Twilight twilight : new SunTimes.Twilight[]{SunTimes.Twilight.CIVIL, SunTimes.Twilight.NAUTICAL, SunTimes.Twilight.ASTRONOMICAL}) {
            SunTimes t = SunTimes.compute().on(midnight).at(lat, lng).oneDay().twilight(twilight).execute();
            String name = twilight.name().toLowerCase();
            r.append(",\"").append(name).append("_twilight_begin\":").append(iso(t.getRise()));
            r.append(",\"").append(name).append("_twilight_end\":").append(iso(t.getSet()));
        }
        return r.append("},\"status\":\"OK\"}").toString();
    }

    private static String iso(ZonedDateTime time) {
        // The API gives 1970-01-01T00:00:01+00:00 for a time that doesn't happen that day.
        ZonedDateTime t = time == null ? ZonedDateTime.of(1970, 1, 1, 0, 0, 1, 0, ZoneOffset.UTC) : time;
        return "\"" + ISO.format(t.withZoneSameInstant(ZoneOffset.UTC)) + "\"";
    }

    private static String[] nearestPlace(Map<String, String> q) throws java.io.IOException {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        List<String> places = lines("weather_places.csv");
        for (String line : places.subList(1, places.size())) {
            String[] f = line.split(",");
            double dlat = Double.parseDouble(f[3]) - lat;
            double dlon = (Double.parseDouble(f[4]) - lon) * Math.cos(Math.toRadians(lat));
            if (dlat * dlat + dlon * dlon < best) {
                best = dlat * dlat + dlon * dlon;
                nearest = f;
            }
        }
        return nearest;
    }

    /**
     * OpenWeatherMap's current weather, on one line as owm-japis reads only the last one.
     */
    static String currentWeather(Map<String, String> q) throws java.io.IOException {
        String[] p = nearestPlace(q);
        // Both main and description take the same condition text here, whereas OpenWeatherMap
        // gives a group such as Clouds in main and a longer phrase in description; dt is the time
        // of the request, not of an observation.
        return "{\"coord\":{\"lon\":" + q.get("lon") + ",\"lat\":" + q.get("lat") + "},"
                + "\"weather\":[{\"main\":\"" + p[5] + "\",\"description\":\"" + p[5] + "\"}],"
                + "\"main\":{\"temp\":" + p[8] + ",\"pressure\":" + p[11] + ",\"humidity\":" + p[7]
                + ",\"temp_min\":" + p[9] + ",\"temp_max\":" + p[10] + "},"
                + "\"wind\":{\"speed\":" + p[12] + ",\"deg\":" + p[13] + "},\"clouds\":{\"all\":" + p[6] + "},"
                + "\"dt\":" + System.currentTimeMillis() / 1000 + ",\"sys\":{\"country\":\"" + p[2] + "\"},"
                + "\"id\":" + p[0] + ",\"name\":\"" + p[1] + "\",\"cod\":200}";
    }

    static String dailyForecast(Map<String, String> q) throws java.io.IOException {
        String[] p = nearestPlace(q);
        int count = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 7;
        List<String> days = new ArrayList<>();
        long dt = System.currentTimeMillis() / 1000;
        for (String line : lines("weather_daily.csv")) {
            String[] d = line.split(",", -1);
            if (d[0].equals(p[0]) && days.size() < count) {
                days.add("{\"dt\":" + (dt + 86400L * Integer.parseInt(d[1])) + ",\"temp\":{\"day\":" + d[4]
                        + ",\"min\":" + d[3] + ",\"max\":" + d[4] + ",\"night\":" + d[6] + ",\"eve\":" + d[5]
                        + ",\"morn\":" + d[2] + "},\"pressure\":" + d[7] + ",\"humidity\":" + d[8]
                        + ",\"speed\":" + d[9] + ",\"deg\":" + d[10] + ",\"clouds\":" + d[11]
                        + (d[12].isEmpty() ? "" : ",\"rain\":" + d[12]) + "}");
            }
        }
        return "{\"city\":{\"id\":" + p[0] + ",\"name\":\"" + p[1] + "\",\"coord\":{\"lon\":" + p[4] + ",\"lat\":" + p[3]
                + "},\"country\":\"" + p[2] + "\"},\"cod\":\"200\",\"cnt\":" + days.size() + ",\"list\":["
                + String.join(",", days) + "]}";
    }

    /**
     * The OpenSky Network's state vectors: index 5 longitude, index 6 latitude, null without a
     * position.
     */
    static String openSkyStates(Map<String, String> q) throws java.io.IOException {
        List<String> states = new ArrayList<>();
        List<String> rows = lines("opensky_states.csv");
        long now = System.currentTimeMillis() / 1000;
        for (String line : rows.subList(1, rows.size())) {
            String[] f = line.split(",", -1);
            if (!f[3].isEmpty() && q.containsKey("lamin")) {
                double lat = Double.parseDouble(f[4]), lon = Double.parseDouble(f[3]);
                if (lat < Double.parseDouble(q.get("lamin")) || lat > Double.parseDouble(q.get("lamax"))
                        || lon < Double.parseDouble(q.get("lomin")) || lon > Double.parseDouble(q.get("lomax"))) {
                    continue;
                }
            }
            // Both time_position and last_contact are set to the request time, sensors is always
            // null, spi is false and position_source is 0, whereas OpenSky reports each aircraft's
            // own values for these.
            states.add("[\"" + f[0] + "\",\"" + f[1] + "\",\"" + f[2] + "\"," + now + "," + now + ","
                    + orNull(f[3]) + "," + orNull(f[4]) + "," + orNull(f[5]) + "," + f[6] + "," + orNull(f[7]) + ","
                    + orNull(f[8]) + "," + orNull(f[9]) + ",null," + orNull(f[10]) + ",\"" + f[11] + "\",false,0]");
        }
        return "{\"time\":" + now + ",\"states\":[" + String.join(",", states) + "]}";
    }

    private static String orNull(String value) {
        return value.isEmpty() ? "null" : value;
    }
}
