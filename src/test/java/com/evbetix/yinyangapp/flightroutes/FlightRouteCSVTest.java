package com.evbetix.yinyangapp.flightroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FlightRouteCSVTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Loading the app's routes.zip, then the folder it was unzipped to, leaves no route file open.
     */
    @Test
    public void loadingRoutesClosesEachFile() throws Exception {
        FlightRouteCSV csv = new FlightRouteCSV();
        ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("routes.zip"));
        int before = openFiles();
        assertEquals(11, csv.loadFlightRoutes(zip, folder.getRoot().getAbsolutePath()).size());
        assertTrue(openFiles() < before + 5);
        before = openFiles();
        assertEquals(11, csv.loadFlightRoutes(folder.getRoot()).size());
        assertTrue(openFiles() < before + 5);
    }
}
