/*
 * Feeds StructureCache a small CSV from memory and checks which rows it keeps and how their fields
 * come out.
 */
package com.evbetix.yinyangapp.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class StructureCacheTest {

    @Test
    public void readsItsRowsAndSkipsABadOne() throws Exception {
        // A header and three rows: Broken has words where latitude and longitude belong and is
        // expected to be dropped; Belmont leaves its feet column empty.
        String csv = "Structure,Height m,Height ft,Year built,Category,City,Country,Latitude,Longitude,Remarks\n"
                + "Eiffel Tower,330,1083,1889,Tower,Paris,France,48.858222,2.2945,\n"
                + "Broken,1,2,3,Tower,Nowhere,Nowhere,north,east,\n"
                + "Belmont transmitting station,351.5,,1965,Guyed mast,Donington on Bain,United Kingdom,53.335833,-0.171944,Tallest structure in the United Kingdom\n";
        StructureCache cache = new StructureCache(new ByteArrayInputStream(csv.getBytes()));
        // Expected empty right after construction, as the rows arrive later; the loop below polls
        // for up to 5 seconds.
        assertTrue(cache.getStructureList().isEmpty());
        long end = System.currentTimeMillis() + 5000;
        while (cache.getStructureList().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(2, cache.getStructureList().size());
        Structure eiffel = cache.getStructureList().get(0);
        assertEquals(2.2945, eiffel.getLocation().getDegrees(), 0);
        // getDegrees gives the longitude column and getRadius the latitude column.
        assertEquals(48.858222, eiffel.getLocation().getRadius(), 0);
        assertEquals("1889", eiffel.getYearbuilt());
        assertEquals("", eiffel.getChat());
        Structure belmont = cache.getStructureList().get(1);
        // Empty fields come back as empty strings, and kept rows stay in file order, so Belmont is
        // at index 1.
        assertEquals("", belmont.getHeightft());
        assertEquals("Tallest structure in the United Kingdom", belmont.getChat());
    }
}
