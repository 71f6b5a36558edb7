/*
 * Realm record of the user's position. Latitude, longitude and the fix's accuracy are doubles that
 * read 0 until set, so an unset record looks like an exact fix at (0, 0).
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class UserLocation extends RealmObject {
    private double lat;
    private double lon;
    private double accuracy;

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

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
