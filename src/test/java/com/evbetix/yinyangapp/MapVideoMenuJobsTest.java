/*
 * Covers the map panel, the video player and the options menu. The map test shows the map fragment
 * with its toggle and waits for its fade-in and markers. It then checks that a marker click or a
 * long click sets the location and that a plain click only gives a hint. marker returns the first
 * marker with the given title or null, so waits can poll for markers that appear later. The video
 * test starts the playlist, stops it with the same toggle, then starts it again and stops it with
 * back.
 */
package com.evbetix.yinyangapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapVideoMenuJobsTest extends AppHarness {

    private Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        return null;
    }

    @Test
    public void mapFadesInWithSunMoonYouAndCitiesAndTakesClicks() throws Exception {
        start(true);
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = fragment.getMap();
        // The map stays out of the layout until its toggle is pressed.
        assertEquals(View.GONE, fragment.getView().getVisibility());
        click(R.id.mapToggleButton);
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
        // Alpha reaching 1 marks the end of the fade-in.
        idleUntil(() -> fragment.getView().getAlpha() == 1f && marker(map, "SUN") != null && marker(map, "MOON") != null
                && marker(map, "You") != null && marker(map, "Paris") != null);
        assertEquals(51.5074, marker(map, "You").getPosition().latitude, 1e-6);
        // One circle, centred at the sun marker's latitude.
        assertEquals(1, map.getCircles().size());
        assertEquals(marker(map, "SUN").getPosition().latitude, map.getCircles().get(0).getCenter().latitude, 1e-9);

        map.clickMarker(marker(map, "Paris"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set location to Paris Lat 48.87 Lon 2.33"));
        // A long click sets the location to exactly that point.
        map.longClick(new LatLng(40.0, -3.5));
        assertEquals(-3.5, activity.getGpsTracker().getLocation().getLongitude(), 1e-9);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set location to Long clicked map location Lat 40 Lon -3.5"));
        map.click(new LatLng(10, 10));
        // The main looper is run so work queued by the click finishes before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Long click map to set location", ShadowToast.getTextOfLatestToast());

        click(R.id.mapToggleButton);
        assertEquals(View.GONE, fragment.getView().getVisibility());
    }

    @Test
    public void videosPlayThePlaylistAndBackStopsThem() throws Exception {
        start(true);
        YouTubePlayerView view = activity.findViewById(R.id.yt);
        click(R.id.videosButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Here is my YouTube playlist"));
        assertEquals(YinYangActivity.ASTROLABE_PLAYLIST, view.getPlayer().getPlaylistId());
        assertTrue(view.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, view.getVisibility());
        click(R.id.videosButton);
        assertFalse(view.getPlayer().isPlaying());
        assertEquals(View.GONE, view.getVisibility());

        click(R.id.videosButton);
        // Back stops the playing video, hides the player and unchecks the videos toggle.
        activity.onBackPressed();
        assertFalse(view.getPlayer().isPlaying());
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.videosButton)).isChecked());
    }

    @Test
    public void optionsMenuHasItsSettingsItem() throws Exception {
        start(true);
        // A PopupMenu supplies an empty Menu for the activity to inflate into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.clockTextView)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // clickMenuItem returns true when the activity handles the settings item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }
}
