/*
 * Drives the weather, sunrise/set and shadow-check panels of the running activity through
 * AppHarness: each test starts it, taps a panel's toggle, waits for the panel's text and checks
 * its wording and visibility. With start(true) the text describes London; with start(false) the
 * panels give their no-data messages.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TextPanelJobsTest extends AppHarness {

    /**
     * The cast means an id that names another kind of view throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherShowsTheLocationsWeatherAndForecast() throws Exception {
        start(true);
        click(R.id.weatherToggleButton);
        // Waits on content, not time: the city line shows that the weather text has been filled
        // in, and the checks below then read it once.
        idleUntil(() -> text(R.id.weatherTextView).contains("City: London"));
        String weather = text(R.id.weatherTextView);
        assertTrue(weather, weather.contains("Weather Station at Lat 51.51 Lon -0.13"));
        assertTrue(weather, weather.contains(" 75.0% cloud 81 humidity Temp: 8.4 Min: 6.9 Max: 9.8"));
        // Only the part of a forecast line from the colon on is matched, so whatever comes before
        // the colon is not checked.
        assertTrue(weather, weather.contains("Forecasts\n") && weather.contains(":  Day temp 10 Night temp 6 Max 10 Min 6 Windspeed 5.2 Rain 0.6"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weatherTextView).getVisibility());
        click(R.id.weatherToggleButton);
        idleUntil(() -> activity.findViewById(R.id.weatherTextView).getVisibility() != View.VISIBLE);
    }

    @Test
    public void weatherWithoutALocationIsUnavailable() throws Exception {
        start(false);
        click(R.id.weatherToggleButton);
        idleFrames();
        assertEquals("Weather Data Unavailable", text(R.id.weatherTextView));
    }

    @Test
    public void sunriseSetShowsExternalTimesAndFollowsTeleportAndDate() throws Exception {
        start(true);
        click(R.id.sunrisesetToggleButton);
        idleUntil(() -> text(R.id.sunRiseSettextbox).contains("Data from Sunrise-Sunset.org for comparison"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        String times = text(R.id.sunRiseSettextbox);
        assertTrue(times, times.contains("Requested location Lat 51.51 Lon -0.13"));
        assertTrue(times, times.contains("Requested date: " + today));
        assertTrue(times, times.contains("Sunrise: ") && times.contains("Civil Twilight End: "));

        click(R.id.teleportButton);
        pick("Teleport to City:", "Tokyo");
        // The panel follows a teleport: the location line changes to Tokyo's coordinates with no
        // further toggle tap.
        idleUntil(() -> text(R.id.sunRiseSettextbox).contains("Requested location Lat 35.69 Lon 139.75"));
        click(R.id.plus24HButton);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Calendar.add on DAY_OF_YEAR carries over month and year ends, so on a month's last day
        // the expected date is the next month's first.
        idleUntil(() -> text(R.id.sunRiseSettextbox).contains("Requested date: " + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime())));
    }

    @Test
    public void sunriseSetWithoutALocationHasNoTimes() throws Exception {
        start(false);
        click(R.id.sunrisesetToggleButton);
        idleFrames();
        // Matched exactly, with its leading and trailing spaces.
        assertEquals(" No external sunrise/set times available ", text(R.id.sunRiseSettextbox));
    }

    @Test
    public void shadowCheckGivesTheSolarTimeOfTheCompassBearing() throws Exception {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The orientation sensor is registered before startDrawn, so that it already exists when
        // the activity starts.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        startDrawn();
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{350, 0, 0}).build());
        click(R.id.teleportButton);
        pick("Teleport to City:", "Sydney");
        click(R.id.shadowCheckToggleButton);
        // The pattern takes any whole hours and minutes and leaves the text between them and the
        // closing solar time unchecked.
        idleUntil(() -> text(R.id.shadowTimeTextView).matches("Shadows bearing 350\u00B0 = \\d+h \\d+m .*solar time"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shadowTimeTextView).getVisibility());
        click(R.id.shadowCheckToggleButton);
        // Checked right after the tap with no idling, so the text must be cleared and the view
        // GONE by the time click returns.
        assertEquals("", text(R.id.shadowTimeTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.shadowTimeTextView).getVisibility());
    }
}
