package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: the map stand-in draws no controls, so the settings do nothing.
 */
public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
