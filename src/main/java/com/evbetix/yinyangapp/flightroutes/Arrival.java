/*
 * Describes one arriving flight by its ident, aircraft, origin and destination, plus departure and
 * arrival times with their zones. Equality and hashing use only the origin and destination ICAO
 * codes, so a hash-based collection keeps one arrival per route. Sorting uses a random priority
 * fixed when each instance is created, so sorting a list puts it in shuffled order.
 */
package com.evbetix.yinyangapp.flightroutes;

public class Arrival implements Comparable {

    private String ident;
    private String aircraft;
    private String origin;
    private String originICAOCode;
    private String destinationICAO;
    private String departureTime;
    private String departureTimeZone;
    private String arrivalTime;
    private String arrivalTimeZone;
    /**
     * Drawn from [0, 1) once per instance, so repeated sorts of the same objects give the same
     * order, while each new instance lands in a random position.
     */
    private Double priority = Math.random();
    private String identURL;

    /**
     * Leaves every other field null; the two codes alone are enough for equals, hashCode and
     * compareTo.
     */
    public Arrival(String ident, String originICAOCode, String destinationICAO) {
        this.ident = ident;
        this.originICAOCode = originICAOCode;
        this.destinationICAO = destinationICAO;
    }

    public Arrival(String ident, String aircraft,
                   String origin,
                   String originICAOCode,
                   String identURL,
                   String destICAO,
                   String departureTime,
                   String departureTimeZone,
                   String arrivalTime,
                   String arrivalTimeZone) {
        this.ident = ident;
        this.aircraft = aircraft;
        this.origin = origin;
        this.originICAOCode = originICAOCode;
        this.identURL = identURL;
        this.destinationICAO = destICAO;
        this.departureTime = departureTime;
        this.departureTimeZone = departureTimeZone;
        this.arrivalTime = arrivalTime;
        this.arrivalTimeZone = arrivalTimeZone;
    }

    public String getIdentURL() {
        return identURL;
    }

    public String getDestinationICAO() {
        return destinationICAO;
    }

    public String getIdent() {
        return ident;
    }

    public String getAircraft() {
        return aircraft;
    }

    public Double getPriority() {
        return priority;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getDepartureTimeZone() {
        return departureTimeZone;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getArrivalTimeZone() {
        return arrivalTimeZone;
    }

    public String getOriginICAOCode() {
        return originICAOCode;
    }

    @Override
    public String toString() {
        return "Arrival{" +
                ", ident='" + ident + '\'' +
                ", aircraft='" + aircraft + '\'' +
                ", origin='" + origin + '\'' +
                ", originICAOCode='" + originICAOCode + '\'' +
                ", destinationICAO='" + destinationICAO + '\'' +
                ", departureTime='" + departureTime + '\'' +
                ", departureTimeZone='" + departureTimeZone + '\'' +
                ", arrivalTime='" + arrivalTime + '\'' +
                ", arrivalTimeZone='" + arrivalTimeZone + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Arrival arrival = (Arrival) o;

        // Two flights with different idents but the same origin and destination are equal.
        if (!destinationICAO.equals(arrival.destinationICAO)) return false;
        if (!originICAOCode.equals(arrival.originICAOCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two fields that equals checks; for hashes h1 and h2 the result is 31*h1 +
        // h2, wrapping on int overflow.
        int result = originICAOCode.hashCode();
        result = 31 * result + destinationICAO.hashCode();
        return result;
    }

    public String getOrigin() {
        return origin;
    }

    @Override
    public int compareTo(Object another) {
        // Compares the random priorities; a non-Arrival argument throws ClassCastException.
        return this.priority.compareTo(((Arrival) another).priority);
    }
}
