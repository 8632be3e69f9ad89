package com.evbetix.yinyangapp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

import com.evbetix.yinyangapp.host.StartApp;
import com.evbetix.yinyangapp.host.WebStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Calendar;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Starts YinYangActivity as the start command does (permissions granted, a GPS fix in London, the
 * web-services stand-in as proxy) and stops its timers after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected ActivityController<YinYangActivity> controller;
    protected YinYangActivity activity;

    protected YinYangActivity start(boolean withFix) throws Exception {
        WebStandIn.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_NETWORK_STATE,
                WRITE_EXTERNAL_STORAGE, INTERNET);
        if (withFix) {
            StartApp.giveFix(app, 51.5074, -0.1278);
        }
        controller = Robolectric.buildActivity(YinYangActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Starts the app with its clock at FIXED_TIME and waits until the astrolabe shows its first full
     * frame.
     */
    protected YinYangActivity startDrawn() throws Exception {
        start(true);
        setClock(FIXED_TIME);
        idleUntil(this::drawn);
        return activity;
    }

    /**
     * Whether the astrolabe shows a full frame.
     */
    protected boolean drawn() {
        return astrolabe() != null && count(astrolabe(), 0xFFFFFFFF) > 0;
    }

    /**
     * The sun, the moon and all that turns with them stand where the clock puts them, and may
     * cover a dot or a line that a pixel check looks for. At this instant they cover none.
     */
    protected static final long FIXED_TIME = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli();

    /**
     * Sets the clock to an instant through the date and time dialogs' callbacks.
     */
    protected void setClock(long instant) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(instant);
        activity.onDateSet(null, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        activity.onTimeSet(null, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Idles long enough for the drawing loop to show frames drawn after now.
     */
    protected void idleFrames() throws InterruptedException {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list dialog showing now, after checking its title; picking an item is a tap on it.
     */
    protected void pick(String title, String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        Adapter adapter = shadowOf(dialog).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not in " + title);
    }

    /**
     * Where the app draws a place on the astrolabe bitmap: angle 90 - longitude turned by the
     * map's rotation, (90 - latitude) degrees from the centre at 360 degrees per width.
     */
    protected PointF place(double lat, double lon, double rotation, int width) {
        double angle = Math.toRadians(90 - lon + rotation);
        double radius = (90 - lat) * width / 360.0;
        return new PointF((float) (width / 2 + radius * Math.cos(angle)), (float) (width / 2 + radius * Math.sin(angle)));
    }

    /**
     * A finger press and release on the astrolabe view at a bitmap point, through its matrix.
     */
    protected void tapAstrolabe(PointF bitmapPoint) {
        float[] p = {bitmapPoint.x, bitmapPoint.y};
        TouchImageView view = activity.findViewById(R.id.astrolabeImageView);
        view.getMatrix().mapPoints(p);
        touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(view, MotionEvent.ACTION_UP, p[0], p[1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Two fingers on a horizontal line through (x, y), moving from one span apart to another.
     */
    protected static void pinch(View view, float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x - fromSpan / 2, y);
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, fromSpan));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, x, y, fromSpan + (toSpan - fromSpan) * step / 10));
        }
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toSpan));
        touch(view, MotionEvent.ACTION_UP, x - toSpan / 2, y);
    }

    private static MotionEvent twoFingers(long down, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    protected Bitmap astrolabe() {
        return ((TouchImageView) activity.findViewById(R.id.astrolabeImageView)).getImageBitmap();
    }

    protected static int count(Bitmap bitmap, int color) {
        return count(bitmap, c -> c == color);
    }

    protected static int count(Bitmap bitmap, IntPredicate color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (int) IntStream.of(pixels).filter(color).count();
    }

    /**
     * The app's timers would go on posting to the main looper of later tests: they are cancelled,
     * and what they posted before is run here, where it finds its timer cancelled.
     */
    @After
    public void stopTimers() throws Exception {
        if (activity == null) return;
        cancelTimers();
        Thread.sleep(200);
        for (int i = 0; i < 100; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (IllegalStateException cancelled) {
            }
        }
    }

    private void cancelTimers() throws Exception {
        for (Field f : YinYangActivity.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object value = f.get(activity);
            if (value instanceof Timer) {
                ((Timer) value).cancel();
            } else if (value != null && value.getClass().getName().startsWith("com.evbetix")) {
                for (Field g : value.getClass().getDeclaredFields()) {
                    if (Timer.class.isAssignableFrom(g.getType())) {
                        g.setAccessible(true);
                        Timer timer = (Timer) g.get(value);
                        if (timer != null) timer.cancel();
                    }
                }
            }
        }
    }
}
