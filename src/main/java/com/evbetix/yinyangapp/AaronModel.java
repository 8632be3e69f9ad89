package com.evbetix.yinyangapp;

/*
 * In 1 year we complete 360 full rotations on our Yin-Yang model
 */
public class AaronModel implements YinYangModel{

	/**
	 * A 360th of it is the metres per degree that the Google Map's sun circle is drawn with.
	 */
	public static final double GOOGLE_EARTH_POLE_TO_POLE_METRES = 33778000;
	public static final double EARTH_DIAMETER = 12960;
	public static final float TROPIC_DISTANCE_FROM_EQUATOR_DEGREES = 24;
	public static final float DEGREES_PER_DAY = 360;
	/**
	 * 360 rotations of 360 degrees each, i.e. 129600 degrees per year.
	 */
	public static final float DEGREES_PER_YEAR = DEGREES_PER_DAY * 360;
	public static final int LUNAR_PERIOD_DEGREES = 10800;
	public static final double LUNAR_PHASE_CORRECTION = 10;
	public static final double DEGREE_TO_RADIANS = Math.PI / 180;
	@Override
	public double getSunRadius(double degrees) {
		
		/*
		 * r = 90 + 24 * cosine (D) 
		 */
		
		double rad = 90 + TROPIC_DISTANCE_FROM_EQUATOR_DEGREES 
				* Math.cos(Math.toRadians(degrees)/DEGREES_PER_DAY);
				
		return rad;
	}

	@Override
	public double getMoonRadius(double degrees) {
		// Mirrors the sun radius, so at 0 degrees the moon is at 66 while the sun is at 114.
		double rad = 90 - TROPIC_DISTANCE_FROM_EQUATOR_DEGREES * 
				Math.cos(Math.toRadians(degrees)/DEGREES_PER_DAY);
		return rad;
	}

	/*
	 * Determine what phase the moon is in
	 * Returns number between 0 and 30
	 */
	@Override
	public double getLunarPhase(double degrees) {
		// Scales the position within a 10800-degree lunar period to 0..30. For example, 5400
		// degrees gives 15, and the correction then gives 25. Degrees before the start count
		// back from the period's end, so -5400 gives 15 too.
		float frac = 30  *((float)((degrees%LUNAR_PERIOD_DEGREES + LUNAR_PERIOD_DEGREES)%LUNAR_PERIOD_DEGREES))/((float)LUNAR_PERIOD_DEGREES);
		double phase = (frac + LUNAR_PHASE_CORRECTION) % 30;
		return phase;
	}

	@Override
	public int getLunarMonth(double degrees) {
		// Floor counts completed periods, so degrees -1 to -10800 give month -1.
		return (int) Math.floor(degrees / LUNAR_PERIOD_DEGREES);
	}

}
