/*
 * Checks how taps on the astrolabe image set a new location. A tap that follows an earlier tap,
 * close enough and soon enough, moves the GPS tracker to the tapped latitude and longitude. Every
 * test starts the activity drawn before it taps, and reads the result from the tracker, the latest
 * toast or the red mark in the bitmap. paris() gives Paris's bitmap point with the map turned by
 * London's longitude.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class AstrolabeTouchTest extends AppHarness {

    /**
     * Longitude of the starting location, passed to place as the map's rotation so bitmap points
     * match the drawn image.
     */
    private static final double LONDON_LON = -0.1278;

    private PointF paris() {
        return place(48.866667, 2.333333, LONDON_LON, astrolabe().getWidth());
    }

    private int redPixels() {
        // Red above 200 with green and blue under 80 picks out the tap mark from the other layers.
        return count(astrolabe(), c -> Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80);
    }

    @Test
    public void doubleTapTeleportsToThePlaceTappedAndMarksTheFirstTap() throws Exception {
        startDrawn();
        tapAstrolabe(paris());
        // The first tap of the run only brings this hint.
        assertEquals("Zoom and pan then double tap to teleport", ShadowToast.getTextOfLatestToast());
        // Base count for the mark that the next tap draws; the wait after it needs over 1000 new
        // red pixels.
        int red = redPixels();
        tapAstrolabe(paris());
        idleUntil(() -> redPixels() > red + 1000);
        // This tap is near and soon after the marked one, so it teleports; the 0.7 degree
        // tolerance covers the pixel rounding of the tap point.
        tapAstrolabe(paris());
        Location l = activity.getGpsTracker().getLocation();
        assertEquals(48.87, l.getLatitude(), 0.7);
        assertEquals(2.33, l.getLongitude(), 0.7);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set location to Clicked location"));
    }

    @Test
    public void panAndPinchMoveTheImageAndTapsStillLandUnderTheFinger() throws Exception {
        startDrawn();
        TouchImageView view = activity.findViewById(R.id.astrolabeImageView);
        tapAstrolabe(paris());
        // A copy keeps the values from before the drag to compare with.
        Matrix before = new Matrix(view.getMatrix());
        touch(view, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, MotionEvent.ACTION_MOVE, 230, 320);
        touch(view, MotionEvent.ACTION_MOVE, 260, 340);
        touch(view, MotionEvent.ACTION_UP, 260, 340);
        float[] moved = new float[9], was = new float[9];
        view.getMatrix().getValues(moved);
        before.getValues(was);
        // The drag went from (200, 300) to (260, 340), so the translation must grow by exactly 60
        // across and 40 down.
        assertEquals(was[Matrix.MTRANS_X] + 60, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(was[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.01);
        pinch(view, 240, 300, 150, 300);
        view.getMatrix().getValues(moved);
        assertTrue(moved[Matrix.MSCALE_X] > was[Matrix.MSCALE_X] * 1.5);
        // Once the pinch is over the view is back at mode 0.
        assertEquals(0, view.getMode());

        // paris() is still a bitmap point, so these two taps pass only if touches are mapped back
        // through the panned and zoomed matrix.
        tapAstrolabe(paris());
        tapAstrolabe(paris());
        Location l = activity.getGpsTracker().getLocation();
        assertEquals(48.87, l.getLatitude(), 0.5);
        assertEquals(2.33, l.getLongitude(), 0.5);
    }

    @Test
    public void secondTapCountsOnlyWithin40PixelsAnd5Seconds() throws Exception {
        startDrawn();
        tapAstrolabe(paris());
        // Sixty pixels to the right, beyond the 40 pixel range of a second tap.
        PointF far = new PointF(paris().x + 60, paris().y);
        tapAstrolabe(paris());
        tapAstrolabe(far);
        // Still London's latitude: the far tap did not pair with the mark.
        assertEquals(51.5074, activity.getGpsTracker().getLocation().getLatitude(), 1e-6);

        // Sixty pixels back from the far tap, so this also starts a new mark.
        tapAstrolabe(paris());
        // Moving the stored last-touch time back 5001 milliseconds makes the next tap just over
        // five seconds late, without waiting.
        Field time = YinYangActivity.class.getDeclaredField("lastTouchedTime");
        time.setAccessible(true);
        time.setLong(activity, time.getLong(activity) - 5001);
        tapAstrolabe(paris());
        assertEquals(51.5074, activity.getGpsTracker().getLocation().getLatitude(), 1e-6);
        tapAstrolabe(paris());
        // Near and inside five seconds of the tap before it, so this one teleports.
        assertEquals(48.87, activity.getGpsTracker().getLocation().getLatitude(), 0.7);
    }
}
