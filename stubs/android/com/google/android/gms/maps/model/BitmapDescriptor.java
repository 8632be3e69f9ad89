package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: a marker's icon, which the map stand-in does not draw.
 */
public class BitmapDescriptor {
}
