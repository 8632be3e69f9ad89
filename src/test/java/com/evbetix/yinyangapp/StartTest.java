/*
 * Checks the first screen after start: the clock shows today, the sun and moon text, the welcome
 * toast, and the earth and sun icon drawn. It also checks that tearing the activity down, once
 * after a full draw and once straight after start, leaves nothing thrown. The second test routes
 * uncaught exceptions from every thread into a list and restores the machine's handler in a
 * finally block.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartTest extends AppHarness {

    @Test
    public void startShowsClockAndDrawsTheAstrolabe() throws Exception {
        start(true);
        idleUntil(this::drawn);
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        assertTrue(((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().contains(today));
        assertTrue(((TextView) activity.findViewById(R.id.sunMoonLatTextView)).getText().toString().startsWith("Sun Lat: "));
        assertTrue(ShadowToast.showedToast("Welcome to Sun-Moon Flat Earth Astrolabe"));
        // the earth image, with the yellow sun icon on it
        assertTrue(count(astrolabe(), c -> Color.blue(c) > 150 && Color.red(c) < 50) > 100000);
        assertTrue(count(astrolabe(), 0xFFFFD600) > 100);
    }

    /**
     * Closing the app, while it draws and before its bitmaps are loaded, throws on no thread.
     */
    @Test
    public void closingStopsTheTimersBeforeTheirBitmapsAreRecycled() throws Exception {
        // A copy-on-write list lets failing threads add while the test thread reads.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler machine = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            startDrawn();
            controller.pause().stop().destroy();
            start(true);
            controller.pause().stop().destroy();
            // Running frames after destroy gives any timer still scheduled a chance to fail.
            idleFrames();
            // Comparing with an empty list makes a failure print what was thrown.
            assertEquals(new ArrayList<Throwable>(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(machine);
        }
    }
}
