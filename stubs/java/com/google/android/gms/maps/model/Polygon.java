// Stand-in for Google Maps: a shape on the map; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Polygon {
}
