/*
 * Immutable value holding one city's names, region, population and coordinates exactly as passed
 * in; it is displayed and sorted by its accented name.
 */
package com.evbetix.yinyangapp.cities;

public class City implements Comparable {

	private String country, city, accentcity, region;
	private int population;
	private float lat, lon;
	
	public City(String country, String city, String accentcity, String region, int pop, float lat, float lon) {
		
		this.country = country;
		this.city = city;
		this.accentcity = accentcity;
		this.region = region;
		this.population = pop;
		this.lat = lat;
		this.lon = lon;
		
	}
	
	@Override
	public String toString() {
		// Falls back to the plain name when no accented name was supplied.
		return (accentcity == null) ? city : accentcity;
	}


	public String getCountry() {
		return country;
	}


	public String getCity() {
		return city;
	}


	public String getAccentcity() {
		return accentcity;
	}


	public String getRegion() {
		return region;
	}


	public int getPopulation() {
		return population;
	}


	public float getLat() {
		return lat;
	}


	public float getLon() {
		return lon;
	}

	@Override
	public int compareTo(Object another) {
		// Orders by the accented name using String's case-sensitive natural ordering, so "Zurich"
		// sorts before "aachen".
		return accentcity.compareTo(((City)another).getAccentcity());
	}
	


	
}
