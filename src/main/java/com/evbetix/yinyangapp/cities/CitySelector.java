/*
 * Declares an empty public class with no fields or methods.
 */
package com.evbetix.yinyangapp.cities;

public class CitySelector {
	
}
