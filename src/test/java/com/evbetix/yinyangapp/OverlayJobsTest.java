/*
 * Switches the activity's overlay toggles and checks that the astrolabe bitmap and the map markers
 * change with them. The layers are cities, airports, structures, buoys, stars, live flights,
 * flight speeds, the location text, the yin yang arcs, the earth image and the compass lock. Each
 * layer is found by the count of pixels in one exact colour or matching a colour predicate.
 * Drawing lags the click, so checks after a click poll with idleUntil instead of asserting at
 * once. map() and marker read the map fragment's markers, with marker returning null while a title
 * is absent.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntPredicate;

public class OverlayJobsTest extends AppHarness {

    /**
     * Strong blue with little red matches the earth image.
     */
    private static final IntPredicate EARTH = c -> Color.blue(c) > 150 && Color.red(c) < 50;

    private GoogleMap map() {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private Marker marker(String title) {
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        return null;
    }

    /**
     * Pure black pixels in the middle of the disc, below the text band: the city dots.
     */
    private int cityDots(Bitmap b) {
        // Scans the square from a fifth to four fifths of the width on both axes, so a 1000 pixel
        // bitmap gives 600 by 600 pixels; the width bounds both loops, so the bitmap is taken as
        // square.
        int n = 0, w = b.getWidth();
        for (int y = w / 5; y < w * 4 / 5; y++) {
            for (int x = w / 5; x < w * 4 / 5; x++) {
                if (b.getPixel(x, y) == Color.BLACK) n++;
            }
        }
        return n;
    }

    @Test
    public void citiesToggleHidesDotsBandAndMapMarkers() throws Exception {
        startDrawn();
        // Waits for the London marker, over 500 city dots and over 1000 pixels in the band's exact
        // colour before toggling.
        idleUntil(() -> marker("London") != null && cityDots(astrolabe()) > 500 && count(astrolabe(), 0x96000000) > 1000);
        click(R.id.citiesToggleButton);
        idleUntil(() -> cityDots(astrolabe()) == 0 && count(astrolabe(), 0x96000000) == 0);
        // Every map marker is hidden, not only the cities.
        for (Marker m : map().getMarkers()) {
            assertFalse(m.getTitle(), m.isVisible());
        }
        click(R.id.citiesToggleButton);
        assertTrue(marker("London").isVisible());
    }

    @Test
    public void airportsToggleLoadsAirportsDrawsThemAndMarksNearbyOnes() throws Exception {
        startDrawn();
        // No pure blue pixel is drawn before the airports are on.
        assertEquals(0, count(astrolabe(), Color.BLUE));
        click(R.id.airportsToggleButton);
        assertTrue(ShadowToast.showedToast("Loading airport data"));
        idleUntil(() -> count(astrolabe(), Color.BLUE) > 100 && marker("London Heathrow Airport (EGLL)") != null);
        assertTrue(marker("London Heathrow Airport (EGLL)").isVisible());
        assertTrue(marker("Charles de Gaulle International Airport (LFPG)").getSnippet().contains("Paris, France, Alt: 392 ft"));
        // JFK is far from the London start, so it gets no marker.
        assertNull(marker("John F Kennedy International Airport (KJFK)"));
    }

    @Test
    public void structuresToggleDrawsThemAndShowsTheirMapMarkers() throws Exception {
        startDrawn();
        int before = count(astrolabe(), Color.CYAN);
        // The structure markers exist before the toggle but stay hidden.
        idleUntil(() -> marker("The Shard") != null);
        assertFalse(marker("The Shard").isVisible());
        click(R.id.structuresToggleButton);
        idleUntil(() -> count(astrolabe(), Color.CYAN) > before + 100);
        assertTrue(marker("The Shard").isVisible());
        assertEquals("Height: 309.6m Built: 2012  / 1016, Skyscraper, London, United Kingdom Tallest building in the United Kingdom",
                marker("The Shard").getSnippet());
    }

    @Test
    public void buoysToggleDrawsThemAndShowsTheirMapMarkers() throws Exception {
        startDrawn();
        idleUntil(() -> marker("Buoy 62304") != null);
        click(R.id.buoysToggleButton);
        // Over 20 pixels in the buoys' exact colour.
        idleUntil(() -> count(astrolabe(), 0xFFF06D2F) > 20);
        assertTrue(marker("Buoy 62304").isVisible());
        assertEquals("Air: 8.9C Water: 10.1C W/Speed:8.2m/s W/Dir: 230", marker("Buoy 62304").getSnippet());
        // K2 reports no air temperature ("MM")
        assertEquals("Water: 12.6C W/Speed:13.9m/s W/Dir: 260", marker("Buoy 62081").getSnippet());
    }

    @Test
    public void starsLiveFlightsAndFlightSpeedsDrawTheirLayers() throws Exception {
        startDrawn();
        int white = count(astrolabe(), Color.WHITE);
        click(R.id.starsToggleButton);
        // Stars add over 1000 pure white pixels.
        idleUntil(() -> count(astrolabe(), Color.WHITE) > white + 1000);

        int green = count(astrolabe(), Color.GREEN);
        click(R.id.liveFlightsToggleButton);
        // Live flights add over 30 pure green pixels.
        idleUntil(() -> count(astrolabe(), Color.GREEN) > green + 30);

        // Orange here means red at least 51 above blue with green above 60.
        IntPredicate orange = c -> Color.red(c) > Color.blue(c) + 50 && Color.green(c) > 60;
        int plain = count(astrolabe(), orange);
        click(R.id.flightSpeedsToggleButton);
        idleUntil(() -> count(astrolabe(), orange) > plain + 50000);
        click(R.id.flightSpeedsToggleButton);
        // Turning speeds off brings the orange count back near its base.
        idleUntil(() -> count(astrolabe(), orange) < plain + 1000);
    }

    @Test
    public void locationTextEarthAndYinYangTogglesHideTheirLayers() throws Exception {
        startDrawn();
        // Over 1000 pixels in the location text's exact colour before it is hidden.
        assertTrue(count(astrolabe(), 0xB4000000) > 1000);
        click(R.id.locationDataDisplayToggleButton);
        idleUntil(() -> count(astrolabe(), 0xB4000000) == 0);

        IntPredicate yellow = c -> Color.red(c) > 150 && Color.green(c) > 150 && Color.blue(c) < 100;
        int arcs = count(astrolabe(), yellow);
        click(R.id.yinyangToggleButton);
        // Hiding the yin yang removes over 2000 yellow pixels.
        idleUntil(() -> count(astrolabe(), yellow) < arcs - 2000);

        click(R.id.earthToggleButton);
        idleUntil(() -> count(astrolabe(), EARTH) < 1000);
    }

    @Test
    public void compassLockTurnsTheAstrolabeWithTheBearing() throws Exception {
        // The orientation sensor is added before the activity starts so it is there when the
        // activity looks for sensors.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        startDrawn();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The first value, 90, is the bearing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{90, 0, 0}).build());
        click(R.id.compassLockToggleButton);
        // rotation = longitude - bearing
        PointF london = place(51.514125, -0.093689, -0.1278 - 90, astrolabe().getWidth());
        idleUntil(() -> astrolabe().getPixel((int) london.x, (int) london.y) == Color.BLACK);
    }
}
