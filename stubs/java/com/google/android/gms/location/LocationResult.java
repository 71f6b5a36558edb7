// Stand-in for Google Play services' LocationResult: the locations of one update (for a PendingIntent, carried in its
// intent).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // Reads the parcelable Location list that FusedLocationProviderApi sends; the real class
        // keeps a whole LocationResult under its extra.
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
