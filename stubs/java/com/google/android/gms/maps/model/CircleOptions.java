// Stand-in for Google Maps: a circle to add (its centre, radius in metres and colours, which the map that draws
// nothing leaves aside).
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }
}
