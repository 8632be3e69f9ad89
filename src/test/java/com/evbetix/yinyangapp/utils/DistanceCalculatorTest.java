/*
 * Checks DistanceCalculator.distance between Heathrow and Kennedy airports in kilometres, nautical
 * miles and miles.
 */
package com.evbetix.yinyangapp.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceCalculatorTest {

    @Test
    public void heathrowToKennedyInEachUnit() {
        Location heathrow = new Location("test");
        heathrow.setLatitude(51.4706);
        heathrow.setLongitude(-0.461941);
        Location kennedy = new Location("test");
        kennedy.setLatitude(40.639801);
        kennedy.setLongitude(-73.7789);
        // about 5555 km on the WGS84 ellipsoid
        assertEquals(5555, DistanceCalculator.distance(heathrow, kennedy, DistanceCalculator.Unit.Kilometers), 5);
        // The other units follow from 5555 km: divided by 1.852 it gives 2999.5 nautical miles,
        // and divided by 1.609344 it gives 3451.7 miles.
        assertEquals(2999.5, DistanceCalculator.distance(heathrow, kennedy, DistanceCalculator.Unit.NauticalMiles), 3);
        assertEquals(3451.7, DistanceCalculator.distance(heathrow, kennedy, DistanceCalculator.Unit.Miles), 3);
    }
}
