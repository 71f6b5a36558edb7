/*
 * Plain, non-Realm holder for one search hit: id, name, state and coordinates. Strings default to
 * empty and lat and lon to 0.0 until set.
 */
package com.quarotor.branded.model;

// A place the weather service found for a searched postal code.
public class WeatherSearchResult {

    private String id = "";
    private String name = "";
    private String state = "";
    /**
     * An unset result has lat and lon of 0.0, which is a valid point, so 0.0 does not mean
     * "missing".
     */
    private double lat;
    private double lon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
