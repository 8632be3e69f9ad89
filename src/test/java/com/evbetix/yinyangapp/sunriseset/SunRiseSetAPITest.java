/*
 * Checks SunRiseSetAPI.parse on an answer shaped like the Sunrise-Sunset.org JSON: its times
 * become Dates, the place and requested day come back equal to those given, and a non-OK status
 * gives null.
 */
package com.evbetix.yinyangapp.sunriseset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunRiseSetAPITest {

    @Test
    public void answerBecomesAResultAndAFailedOneNull() throws Exception {
        Location place = new Location("test");
        Date day = new Date();
        // All times carry a +00:00 offset; day_length is in seconds.
        String ok = "{\"results\":{\"sunrise\":\"2016-12-16T08:03:21+00:00\",\"sunset\":\"2016-12-16T15:51:02+00:00\","
                + "\"solar_noon\":\"2016-12-16T11:57:11+00:00\",\"day_length\":28061,"
                + "\"civil_twilight_begin\":\"2016-12-16T07:22:34+00:00\",\"civil_twilight_end\":\"2016-12-16T16:31:49+00:00\","
                + "\"nautical_twilight_begin\":\"2016-12-16T06:38:13+00:00\",\"nautical_twilight_end\":\"2016-12-16T17:16:10+00:00\","
                + "\"astronomical_twilight_begin\":\"2016-12-16T05:57:05+00:00\",\"astronomical_twilight_end\":\"2016-12-16T17:57:17+00:00\"},"
                + "\"status\":\"OK\"}";
        Result result = SunRiseSetAPI.parse(ok, place, day);
        SimpleDateFormat utc = new SimpleDateFormat("HH:mm:ss");
        // Formatting in UTC makes the expected times match the +00:00 input whatever the machine's
        // zone.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("08:03:21", utc.format(result.getSunrise()));
        assertEquals("17:57:17", utc.format(result.getAstronomical_twilight_end()));
        // 28061 s is 7 × 3600 + 47 × 60 + 41, so HH:mm shows 07:47 and the 41 seconds drop.
        assertEquals("07:47", new SimpleDateFormat("HH:mm").format(result.getDay_length()));
        assertEquals(place, result.getLocation());
        assertEquals(day, result.getRequesteddate());

        // An INVALID_REQUEST status, with results as an empty string, gives null rather than a
        // Result.
        assertNull(SunRiseSetAPI.parse("{\"results\":\"\",\"status\":\"INVALID_REQUEST\"}", place, day));
    }
}
