// Stand-in for Google Play services' LocationRequest: the interval is handed on to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    // updates come as often as the interval asks
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
