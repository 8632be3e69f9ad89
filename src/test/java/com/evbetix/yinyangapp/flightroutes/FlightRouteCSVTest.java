/*
 * Checks that FlightRouteCSV closes what it opens: loading the 11 routes of the app's routes.zip,
 * which unzips them into a temporary folder, and then loading that folder must each leave no
 * descriptor open on a file under it.
 */
package com.evbetix.yinyangapp.flightroutes;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FlightRouteCSVTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The files in the folder that this process holds open.
     */
    private int openFiles() {
        int n = 0;
        // Each entry of Linux's /proc/self/fd is a symbolic link from an open descriptor of this
        // process to its file; only links into the temporary folder are counted.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between listing and reading its link throws IOException and
                // is not counted.
                if (Files.readSymbolicLink(fd.toPath()).startsWith(folder.getRoot().toPath())) n++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return n;
    }

    /**
     * Loading the app's routes.zip, then the folder it was unzipped to, leaves no route file open.
     */
    @Test
    public void loadingRoutesClosesEachFile() throws Exception {
        FlightRouteCSV csv = new FlightRouteCSV();
        ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("routes.zip"));
        assertEquals(11, csv.loadFlightRoutes(zip, folder.getRoot().getAbsolutePath()).size());
        assertEquals(0, openFiles());
        assertEquals(11, csv.loadFlightRoutes(folder.getRoot()).size());
        assertEquals(0, openFiles());
    }
}
