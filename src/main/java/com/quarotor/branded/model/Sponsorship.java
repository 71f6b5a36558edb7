/*
 * Realm record filled through setters. The five text fields start as "", while latitude and
 * longitude are strings with no default, so they stay null until set and must be turned into
 * numbers before the sponsor can be placed on a map.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A sponsor from Parse (Sponsorship): where it shows (location, e.g. "map"), its image, click-through, impression tracking URL and, on the map, its place.
@RealmClass
public class Sponsorship extends RealmObject {

    private String name = "";
    /**
     * Placement key; the default "" names no placement.
     */
    private String location = "";
    private String image = "";
    /**
     * Address opened on tap; "" when there is none.
     */
    private String clickThru = "";
    /**
     * Address requested to count a showing; "" when there is none.
     */
    private String impression = "";
    /**
     * Kept as text rather than a double, so nothing here checks that it holds a number.
     */
    private String latitude;
    private String longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getClickThru() {
        return clickThru;
    }

    public void setClickThru(String clickThru) {
        this.clickThru = clickThru;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
