package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: the map draws no controls, so the settings are only kept.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled, compassEnabled, mapToolbarEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
