/*
 * Checks that CanvasView's matrix follows a one-finger drag and keeps pinch zoom between scales
 * 0.1 and 5. value reads one entry of the view's mMatrix, and each step asserts on the matrix the
 * previous step left.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CanvasViewTest extends AppHarness {

    private static float value(CanvasView view, int index) {
        float[] values = new float[9];
        view.mMatrix.getValues(values);
        return values[index];
    }

    @Test
    public void dragPansAndPinchZoomsWithinItsLimits() {
        CanvasView view = new CanvasView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 300);
        float x = value(view, Matrix.MTRANS_X), y = value(view, Matrix.MTRANS_Y);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 130);
        touch(view, MotionEvent.ACTION_UP, 150, 130);
        // the frame follows the finger: centred at the display's centre moved by (50, 30)
        int[] screen = {view.getResources().getDisplayMetrics().widthPixels, view.getResources().getDisplayMetrics().heightPixels};
        // Display centre plus the (50, 30) drag, minus half the 400 by 300 layout; on a 480 pixel
        // wide display that is 240 + 50 - 200 = 90.
        assertEquals(screen[0] / 2 + 50 - 200, value(view, Matrix.MTRANS_X), 0.01);
        assertEquals(screen[1] / 2 + 30 - 150, value(view, Matrix.MTRANS_Y), 0.01);

        pinch(view, 200, 150, 200, 400);
        assertTrue(value(view, Matrix.MSCALE_X) > 1.5);
        // Repeated spreading pinches push the scale up to its cap of 5.
        for (int i = 0; i < 3; i++) pinch(view, 200, 150, 200, 600);
        assertEquals(5.0, value(view, Matrix.MSCALE_X), 0.001);
        // Repeated pinches of this shape drive the scale down to its floor of 0.1.
        for (int i = 0; i < 5; i++) pinch(view, 200, 150, 600, 180);
        assertEquals(0.1, value(view, Matrix.MSCALE_X), 0.001);
    }
}
