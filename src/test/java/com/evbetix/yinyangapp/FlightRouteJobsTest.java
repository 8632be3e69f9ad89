/*
 * Exercises the flight-route layer. The tests load the route data and show it on the astrolabe and
 * the map, compute and save the hidden places, and pick an inbound airport to queue. showRoutes
 * keeps the order the UI needs: a first press of the routes toggle that only starts loading, a
 * wait until eleven hidden polylines exist, then a second press that turns the layer on. Private
 * fields of the activity and of FlightRouteCache are read by reflection, so the last test depends
 * on those field names and types.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Adapter;
import android.widget.ToggleButton;

import com.evbetix.yinyangapp.flightroutes.Airport;
import com.evbetix.yinyangapp.flightroutes.FlightRoute;
import com.evbetix.yinyangapp.flightroutes.FlightRouteCache;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FlightRouteJobsTest extends AppHarness {

    private ToggleButton toggle(int id) {
        return activity.findViewById(id);
    }

    private List<Polyline> mapLines() {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines();
    }

    /**
     * First press loads routes.zip and stays off; the second shows them.
     */
    private void showRoutes() throws Exception {
        click(R.id.flightRoutesToggleButton);
        assertFalse(toggle(R.id.flightRoutesToggleButton).isChecked());
        assertEquals("You can enable Flight Routes once the flight route data has loaded", ShadowToast.getTextOfLatestToast());
        // The load is finished when its toast has shown, the hidden-place toggle is enabled and
        // all 11 polylines exist but are still hidden.
        idleUntil(() -> ShadowToast.showedToast("Loaded 11 flight routes") && toggle(R.id.hiddenPlaceToggleButton).isEnabled()
                && mapLines().size() == 11 && !mapLines().get(0).isVisible());
        click(R.id.flightRoutesToggleButton);
        assertTrue(toggle(R.id.flightRoutesToggleButton).isChecked());
    }

    @Test
    public void flightRoutesLoadThenShowWithAirportsInsteadOfTheEarth() throws Exception {
        startDrawn();
        showRoutes();
        // Turning routes on also turned the earth off and the airports on.
        assertFalse(toggle(R.id.earthToggleButton).isChecked());
        assertTrue(toggle(R.id.airportsToggleButton).isChecked());
        // The route's colour comes from a FlightRoute built with the same two codes, so it isn't
        // hard-coded here.
        int london_newYork = new FlightRoute("KJFK", "EGLL", new ArrayList<>(), "", "20160514").getColor();
        // At least 21 pixels in the route's colour and 41 pure blue airport pixels.
        idleUntil(() -> count(astrolabe(), london_newYork) > 20 && count(astrolabe(), Color.BLUE) > 40);
        assertTrue(mapLines().get(0).isVisible());
        click(R.id.flightRoutesToggleButton);
        assertFalse(mapLines().get(0).isVisible());
        // Turning routes off removes every pixel of that colour.
        idleUntil(() -> count(astrolabe(), london_newYork) == 0);
    }

    @Test
    public void hiddenPlacesAreSavedOnceCalculated() throws Exception {
        startDrawn();
        // Hidden places can't be chosen before the routes have loaded.
        assertFalse(toggle(R.id.hiddenPlaceToggleButton).isEnabled());
        showRoutes();
        idleUntil(() -> count(astrolabe(), Color.BLUE) > 40);
        click(R.id.hiddenPlaceToggleButton);
        assertEquals("Hidden places calculating", ShadowToast.getTextOfLatestToast());
        File saved = new File(activity.getFilesDir(), "hiddenplace.dat");
        // Each poll presses the toggle again and then checks for the file, so the wait ends on the
        // first press after which it exists.
        idleUntil(() -> {
            click(R.id.hiddenPlaceToggleButton);
            return saved.exists();
        });
        HashSet<Airport> hidden;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            // The file is read back with Java serialization as a set of Airport, and contains
            // works only if Airport equality goes by ICAO code.
            hidden = (HashSet<Airport>) in.readObject();
        }
        // Aberdeen and Sydney are far from every route; Heathrow and Frankfurt lie on them
        assertTrue(hidden.contains(new Airport("EGPD")));
        assertTrue(hidden.contains(new Airport("YSSY")));
        assertFalse(hidden.contains(new Airport("EGLL")));
        assertFalse(hidden.contains(new Airport("EDDF")));
    }

    @Test
    public void airportSelectorQueuesThePickedInboundAirport() throws Exception {
        start(true);
        click(R.id.airportsToggleButton);
        // The airport data loads in the background, so the selector is opened again on each poll
        // until its list has entries.
        idleUntil(() -> {
            activity.airportSelector();
            return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount() > 0;
        });
        // The country is picked first; the airport list that follows holds only that country's
        // airports.
        pick("Flight Destination Country", "United Kingdom");
        Adapter airports = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < airports.getCount(); i++) {
            // an airfield without an IATA/FAA code can't be picked
            assertFalse(((Airport) airports.getItem(i)).getICAOcode().equals("EGLD"));
        }
        pick("Flight Destination Airport", "London Heathrow Airport, London, United Kingdom (LHR / EGLL)");
        assertEquals("Flight routes will load for inbound airport London Heathrow Airport, London, United Kingdom (LHR / EGLL) if available",
                ShadowToast.getTextOfLatestToast());
        // Reaches the activity's route cache and its airport queue by reflection; the picked
        // airport must be first in the queue.
        Field cacheField = YinYangActivity.class.getDeclaredField("flightRouteCache");
        cacheField.setAccessible(true);
        Field queue = FlightRouteCache.class.getDeclaredField("airportQueue");
        queue.setAccessible(true);
        assertEquals(new Airport("EGLL"), ((List<?>) queue.get(cacheField.get(activity))).get(0));
    }
}
