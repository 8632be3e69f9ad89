package com.evbetix.yinyangapp.host;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.evbetix.yinyangapp.YinYangActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Host stand-in for the start command: plays the Android device under Robolectric. It grants the
 * app's permissions, gives the device a GPS fix (start.lat, start.lon; London by default), points
 * the JVM's http proxy at the web-services stand-in, launches YinYangActivity as the launcher
 * would, idles the main looper for start.seconds printing each toast, and writes the whole
 * window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebStandIn.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_NETWORK_STATE,
                WRITE_EXTERNAL_STORAGE, INTERNET);
        giveFix(app, Double.parseDouble(System.getProperty("start.lat", "51.5074")),
                Double.parseDouble(System.getProperty("start.lon", "-0.1278")));

        Activity activity = Robolectric.buildActivity(YinYangActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "20"));
        int toastsShown = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Toast> toasts = shadowOf(app).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                System.out.println("TOAST: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
            }
            Thread.sleep(20);
        }
        savePng(activity.getWindow().getDecorView(), System.getProperty("basedir", ".") + "/target/start.png");
    }

    /**
     * What the phone's GPS would report.
     */
    public static void giveFix(Application app, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static void savePng(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + path);
    }
}
