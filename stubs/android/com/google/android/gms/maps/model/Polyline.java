package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: its points, its id on the map and whether it shows.
 */
public class Polyline {
    private final String id;
    private final List<LatLng> points;
    private boolean visible;

    public Polyline(String id, PolylineOptions options) {
        this.id = id;
        this.points = options.points;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
