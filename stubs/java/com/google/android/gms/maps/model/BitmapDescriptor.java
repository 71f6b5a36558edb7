// Stand-in for Google Maps: a marker's icon, which the map that draws nothing leaves aside.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
