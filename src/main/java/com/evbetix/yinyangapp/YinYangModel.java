package com.evbetix.yinyangapp;

public interface YinYangModel {

	/*
	 * Calculate radius of Sun from our map, given
	 * input of degrees 
	 */
	double getSunRadius(double degree);
	
	/*
	 * Calculate radius of Moon from our map, given
	 * input of degrees 
	 */
	double getMoonRadius(double degree);
	
	/**
	 * Takes degrees on the same scale as the radius methods.
	 */
	double getLunarPhase(double degree);
	
	int getLunarMonth(double degree);
	
}
