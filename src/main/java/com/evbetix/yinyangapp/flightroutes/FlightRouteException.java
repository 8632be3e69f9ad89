package com.evbetix.yinyangapp.flightroutes;

/**
 * Exception to be thrown when errors in the FlightRouteDB occur.
 */
public class FlightRouteException extends Exception { }
