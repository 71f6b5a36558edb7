// Stand-in for Google Maps: where the camera looks (target, zoom, bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Keeps tilt and bearing as given, unlike Google Maps, which checks tilt's range and
     * normalizes bearing into 0 to 360.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            tilt = camera.tilt;
            bearing = camera.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
