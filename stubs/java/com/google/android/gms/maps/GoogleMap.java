// Stand-in for Google Maps (not usable without Google Play services): keeps the camera, markers and polygons it is
// given, and hands marker taps to its listener; it draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom, camera.tilt, camera.bearing);
        }
    }

    // The camera is where an animation ends.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        // The options are not kept here; Google Maps draws the polygon they describe.
        Polygon polygon = new Polygon();
        polygons.add(polygon);
        return polygon;
    }

    public void addCircle(CircleOptions options) {
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener is dropped here, so info window taps reach nothing; Google Maps calls it when
     * an info window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // A tap on a marker: its listener takes it, else the camera centres on it and its info window opens (the
    // adapter's view, when there is an adapter).
    public void tapMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            if (infoWindowAdapter != null) {
                infoWindowAdapter.getInfoWindow(marker);
            }
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
