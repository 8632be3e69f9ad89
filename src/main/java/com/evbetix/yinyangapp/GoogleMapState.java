/*
 * Holds the map objects drawn for the current view, meaning markers, polylines, the sun circle and
 * line, so later code can reach them to update or remove them. Getters return the live
 * collections, and callers add to the four lists and sets that start empty. cityMarkers,
 * flightroutePolylines and distancePolylines stay null until a setter or the six-argument
 * constructor assigns them. The single objects start null too, unless they are passed in or set.
 */
package com.evbetix.yinyangapp;

import com.evbetix.yinyangapp.flightroutes.Airport;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleMapState {
	private List<Marker> cityMarkers;
	private List<Marker> nearbyAirportMarkers = new ArrayList<Marker>();
	/**
	 * A HashSet, so whether two airports count as duplicates depends on Airport's equals and
	 * hashCode.
	 */
	private Set<Airport> nearbyAirports = new HashSet<Airport>();
	private List<Marker> structures = new ArrayList<Marker>();
	private List<Marker> buoys = new ArrayList<Marker>();
	private List<Polyline> flightroutePolylines;
	private List<Polyline> distancePolylines;
	private Circle sunVisibilityCircle;
	private Polyline sunVisibilityLine;
	private Marker sunMarker;
	private Marker moonMarker;
	private Marker youMarker;

	public GoogleMapState() {
	}
	
	public List<Marker> getStructures() {
		return structures;
	}
	
	public void setCityMarkers(List<Marker> cityMarkers) {
		this.cityMarkers = cityMarkers;
	}

	public void setFlightroutePolylines(List<Polyline> flightroutePolylines) {
		this.flightroutePolylines = flightroutePolylines;
	}

	public List<Marker> getBuoys() {
		return buoys;
	}
	
	public Set<Airport> getNearbyAirports() {
		return nearbyAirports;
	}

	public List<Marker> getNearbyAirportMarkers() {
		return nearbyAirportMarkers;
	}
	public void setSunVisibilityCircle(Circle sunVisibilityCircle) {
		this.sunVisibilityCircle = sunVisibilityCircle;
	}
	public void setSunMarker(Marker sunMarker) {
		this.sunMarker = sunMarker;
	}
	public void setMoonMarker(Marker moonMarker) {
		this.moonMarker = moonMarker;
	}
	public void setYouMarker(Marker youMarker) {
		this.youMarker = youMarker;
	}
	
	/**
	 * Leaves distancePolylines and sunVisibilityLine null, and the four collections that start
	 * empty keep their fresh empty values.
	 */
	public GoogleMapState(List<Marker> cityMarkers, List<Polyline> flightroutePolylines, Circle sunVisibilityCircle, Marker sunMarker, Marker moonMarker, Marker youMarker) {
		super();
		this.cityMarkers = cityMarkers;
		this.flightroutePolylines = flightroutePolylines;
		this.sunVisibilityCircle = sunVisibilityCircle;
		this.sunMarker = sunMarker;
		this.moonMarker = moonMarker;
		this.youMarker = youMarker;
	}
	

	public Polyline getSunVisibilityLine() {
		return sunVisibilityLine;
	}

	public void setSunVisibilityLine(Polyline line) {
		this.sunVisibilityLine = line;
	}
	
	public List<Marker> getCityMarkers() {
		return cityMarkers;
	}


	public List<Polyline> getDistancePolylines() {
		return distancePolylines;
	}

	public void setDistancePolylines(List<Polyline> distancePolylines) {
		this.distancePolylines = distancePolylines;
	}

	public List<Polyline> getFlightroutePolylines() {
		return flightroutePolylines;
	}

	public Circle getSunVisibilityCircle() {
		return sunVisibilityCircle;
	}

	public Marker getSunMarker() {
		return sunMarker;
	}

	public Marker getMoonMarker() {
		return moonMarker;
	}

	public Marker getYouMarker() {
		return youMarker;
	}
}
