/*
 * Tests the location jobs. These are teleporting to a listed city, measuring the distance to a
 * city with its line on the map and the astrolabe, asking for a location when none is set, and
 * returning home to the device's fix. location() reads the GPS tracker that all these jobs update.
 * start(false) is used where no location may exist and start(true) where London's fix is expected.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.widget.Adapter;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.IntStream;

public class LocationJobsTest extends AppHarness {

    private Location location() {
        return activity.getGpsTracker().getLocation();
    }

    @Test
    public void teleportListsCitiesSortedAndMovesThere() throws Exception {
        startDrawn();
        click(R.id.teleportButton);
        Adapter cities = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        // Comparing each neighbouring pair proves the list is in non-decreasing String order,
        // which is case-sensitive.
        for (int i = 1; i < cities.getCount(); i++) {
            assertTrue(cities.getItem(i - 1).toString().compareTo(cities.getItem(i).toString()) <= 0);
            // towns under 50000 people, or of no known population, are left out
            assertFalse(cities.getItem(i).toString().equals("Windsor") || cities.getItem(i).toString().equals("Giverny"));
        }
        pick("Teleport to City:", "Sydney");
        assertEquals(-33.86, location().getLatitude(), 0.01);
        assertEquals(151.21, location().getLongitude(), 0.01);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set location to Sydney Lat -33.86 Lon 151.21"));
        // the map now turns by Sydney's longitude: London's dot has moved there
        PointF london = place(51.514125, -0.093689, 151.205475, astrolabe().getWidth());
        idleUntil(() -> astrolabe().getPixel((int) london.x, (int) london.y) == Color.BLACK);
        // The map camera follows the new location too.
        assertEquals(-33.86, ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraTarget().latitude, 0.01);
    }

    /**
     * The astrolabe's pixels in the box round two bitmap points, ten pixels beyond each.
     */
    private int[] around(PointF a, PointF b) {
        // The box reaches ten pixels beyond each point, so points at x 100 and 160 give a box 80
        // wide from x 90; it must lie inside the bitmap or getPixels throws.
        int width = (int) Math.abs(a.x - b.x) + 20, height = (int) Math.abs(a.y - b.y) + 20;
        int[] pixels = new int[width * height];
        astrolabe().getPixels(pixels, 0, width, (int) Math.min(a.x, b.x) - 10, (int) Math.min(a.y, b.y) - 10, width, height);
        return pixels;
    }

    @Test
    public void distanceToCityShowsBothDistancesAndDrawsTheLine() throws Exception {
        startDrawn();
        int w = astrolabe().getWidth();
        // Both points use London's longitude as the rotation, matching the drawing before the
        // click.
        PointF a = place(51.5074, -0.1278, -0.1278, w), b = place(48.866667, 2.333333, -0.1278, w);
        int[] before = around(a, b);
        click(R.id.distanceToButton);
        pick("Distance to City:", "Paris");
        ShadowAlertDialog result = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Distance", result.getTitle().toString());
        String text = result.getMessage().toString();
        // on the WGS84 ellipsoid London to Paris is about 342 km, 213 miles, 185 nautical miles
        assertTrue(text, text.contains("If Earth became an oblate spheroid it would be:\n\n342 Kilometers\n213 miles\n185 Nautical Miles"));
        assertTrue(text, text.contains("On the flat Earth it is:\n\n"));
        // The first polyline is the distance line, and its second point is Paris.
        Polyline line = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines().get(0);
        assertEquals(48.87, line.getPoints().get(1).latitude, 0.01);
        // the line on the astrolabe from London to Paris, with its end rings and label; the clock
        // stands still, so nothing else changes there
        idleUntil(() -> {
            int[] now = around(a, b);
            // More than 50 pixels in the box must differ from the snapshot.
            return IntStream.range(0, now.length).filter(i -> now[i] != before[i]).count() > 50;
        });
    }

    @Test
    public void distanceWithoutAnyLocationAsksForOne() throws Exception {
        start(false);
        click(R.id.distanceToButton);
        pick("Distance to City:", "Paris");
        assertEquals("First select your own location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeGoesBackToTheDevicesFix() throws Exception {
        start(true);
        click(R.id.teleportButton);
        pick("Teleport to City:", "Tokyo");
        click(R.id.homeButton);
        // Home goes back to London's latitude even after the teleport to Tokyo.
        assertEquals(51.5074, location().getLatitude(), 1e-6);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set location to Home Lat 51.51 Lon -0.13"));
    }
}
