/*
 * Loads a list of cities from a comma-separated stream on a background timer thread and hands the
 * finished list to callers. The constructor only schedules the load, so getCities returns the
 * initial empty list until the task swaps in the parsed list under the shared lock.
 */
package com.evbetix.yinyangapp.cities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class CitiesCache {

	static final String LOG_STR = "CitiesCache";
	Logger logger = Logger.getLogger( CitiesCache.class.getName() );
	
	/**
	 * Lock guarding both the replacement of the cities reference and reads of it.
	 */
	private Object sync = new Object();	
	private Timer timer = new Timer();
	private ArrayList<City> cities = new ArrayList<City>();
	
	
	public CitiesCache(final InputStream is) {
		
		loadCities(is);
	
	}
	
	/**
	 * The task runs on the timer's thread about 10 ms later. It skips the first line and parses
	 * each later line on its own, so one bad row is logged and dropped without stopping the rest.
	 * An empty stream yields an empty list.
	 */
	private void loadCities(final InputStream is) {
		
		timer.schedule( new TimerTask() {

			@Override
			public void run() {
				
				// The only task, so the timer's thread ends after it
				timer.cancel();
				ArrayList<City> newcities = new ArrayList<City>();
				
				try (is) {
					
					// Read in response
					BufferedReader in = new BufferedReader( new InputStreamReader(is) );				
					
					// Read first line - probably just column headers...
					in.readLine();
					
					
					// Read all the lines...
					String x = in.readLine();
					while(x != null) {
						
						try {
							
							// Parse item
							String[] fields = x.split(",");
							
							// A line with fewer than seven fields throws
							// ArrayIndexOutOfBoundsException here; the per-line catch logs it and
							// moves on to the next line.
							String country = fields[0];
							String city = fields[1];
						    String accentcity = fields[2];
						    String region = fields[3];
						    String population = fields[4];
						    String lat = fields[5];
						    String lon = fields[6];

						    // Both coordinates are stored as 90 minus the parsed value, so lat
						    // "52.5" becomes 37.5 and lon "13.4" becomes 76.6. A non-numeric
						    // coordinate throws and the line is skipped.
						    float flat = 90f - Float.parseFloat(lat);
						    float flon = 90f - Float.parseFloat(lon);
						    
						    // parse population as integer value
						    int pop = 0;
						    try {
						    	pop = Integer.parseInt(population);
						    } catch ( Exception ex ) {
						    	// unparsable population counts as 0
						    }
						    
						    // Only use cities with at least 50k
						    if ( pop >= 50000 ) {
						    
							    City c = new City(country, city, accentcity, region, pop, flat, flon);
							    newcities.add( c );
						    
						    }
							    
						} catch ( Exception ex ) {
							
							Log.d(LOG_STR, "Parse error: " + ex.getMessage() );
							
						}
						
						x = in.readLine();
						
					}
						    
					in.close();
					is.close();
					
					// The new list is fully built before this single assignment, so readers see
					// either the old list or the complete new one, never a half-filled list.
					synchronized ( sync ) {
						
						cities = newcities;
						
					}
					
					logger.info("Loaded " + cities.size() + " cities");
					
				} catch ( Exception ex ) {
					
					Log.d(LOG_STR, "Failed to load cities: " + ex.getMessage());
				}
				
			}
			
		}, 10);
		
		
		
	}
	
	public ArrayList<City> getCities() {
	
		synchronized ( sync ) {
		
			return cities;
			
		}
		
	}
	
}
