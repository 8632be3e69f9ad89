package com.evbetix.yinyangapp.host;

public class FlightAwareStandIn {
    static String page(String path) {
        return null;
    }
}
