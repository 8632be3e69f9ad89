package com.evbetix.yinyangapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

public class StartTest extends AppHarness {

    @Test
    public void startShowsClockAndDrawsTheAstrolabe() throws Exception {
        startDrawn();
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        assertTrue(((TextView) activity.findViewById(R.id.clockTextView)).getText().toString().contains(today));
        assertTrue(((TextView) activity.findViewById(R.id.sunMoonLatTextView)).getText().toString().startsWith("Sun Lat: "));
        assertTrue(ShadowToast.showedToast("Welcome to Sun-Moon Flat Earth Astrolabe"));
        // the earth image, with the yellow sun icon on it
        assertTrue(count(astrolabe(), c -> Color.blue(c) > 150 && Color.red(c) < 50) > 100000);
        assertTrue(count(astrolabe(), 0xFFFFD600) > 100);
    }
}
