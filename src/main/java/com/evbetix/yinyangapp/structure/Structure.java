/*
 * Holds one structure's values as the cache read them. Everything is text except the location, and
 * nothing changes after construction.
 */
package com.evbetix.yinyangapp.structure;

import com.evbetix.yinyangapp.utils.PointPolar;

/**
 * One tall structure. Its location holds the longitude as degrees and the latitude as radius.
 */
public class Structure {

    /**
     * Heights and year stay strings, so blank or non-numeric values from the file pass through
     * unparsed.
     */
    private String structurename, height, heightft, yearbuilt, category, city, country, chat;
    private PointPolar location;

    public Structure(String structurename, String height, String heightft, String yearbuilt, String category,
                     String city, String country, PointPolar location, String chat) {
        this.structurename = structurename;
        this.height = height;
        this.heightft = heightft;
        this.yearbuilt = yearbuilt;
        this.category = category;
        this.city = city;
        this.country = country;
        this.location = location;
        this.chat = chat;
    }

    public String getStructurename() {
        return structurename;
    }

    /**
     * Height in metres as text.
     */
    public String getHeight() {
        return height;
    }

    /**
     * Empty when the source gives no height in feet.
     */
    public String getHeightft() {
        return heightft;
    }

    public String getYearbuilt() {
        return yearbuilt;
    }

    public String getCategory() {
        return category;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The remarks column, which may be empty.
     */
    public String getChat() {
        return chat;
    }

    /**
     * Degrees of longitude as angle and latitude as radius, as StructureCache builds it from
     * columns 8 and 7.
     */
    public PointPolar getLocation() {
        return location;
    }
}
