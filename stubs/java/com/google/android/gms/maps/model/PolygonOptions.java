// Stand-in for Google Maps: a shape to add (its corners and colours, which the map that draws nothing leaves aside).
package com.google.android.gms.maps.model;

public final class PolygonOptions {

    public PolygonOptions add(LatLng point) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }
}
