/*
 * For each intent the service receives on its worker thread, takes the last location from an
 * attached LocationResult and passes its latitude, longitude and accuracy to the Analytics
 * singleton.
 */
package com.quarotor.branded.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.quarotor.branded.helper.Analytics;

// Takes the fused location updates that LocationManager asks for and keeps the newest for ad targeting.
public class MyLocationHandler extends IntentService {

    public MyLocationHandler() {
        super("MyLocationHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            Location location = LocationResult.extractResult(intent).getLastLocation();
            // getLastLocation returns null when the result holds no fix, and in that case nothing
            // is saved.
            if (location != null) {
                Analytics.getInstance(this).saveCurrentLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
        }
    }
}
