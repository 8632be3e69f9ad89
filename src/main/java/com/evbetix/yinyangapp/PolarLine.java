/*
 * Holds two polar endpoints with a caller-supplied distance in nautical miles; nothing here
 * computes or checks it.
 */
package com.evbetix.yinyangapp;

import com.evbetix.yinyangapp.utils.PointPolar;

public class PolarLine {

	private PointPolar a, b;
	private double distanceNauticalMiles;


	public PolarLine(PointPolar a, PointPolar b, double distanceNauticalMiles) {
		super();
		this.a = a;
		this.b = b;
		this.distanceNauticalMiles = distanceNauticalMiles;
	}


	public double getDistanceNauticalMiles() {
		return distanceNauticalMiles;
	}


	public PointPolar getA() {
		return a;
	}


	public PointPolar getB() {
		return b;
	}

}
