// Stand-in for Google Play services' older fused location API (through a GoogleApiClient): updates come from
// Android's LocationManager, as the FusedLocationProviderClient stand-in gives them.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, FusedLocationProviderClient> clients = new HashMap<>();
    private final Map<LocationListener, LocationCallback> callbacks = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLocations().get(result.getLocations().size() - 1));
            }
        };
        FusedLocationProviderClient fused = new FusedLocationProviderClient(client.getContext());
        clients.put(listener, fused);
        callbacks.put(listener, callback);
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public Location getLastLocation(GoogleApiClient client) {
        return new FusedLocationProviderClient(client.getContext()).getLastLocation().getResult();
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocationProviderClient fused = clients.remove(listener);
        if (fused != null) {
            fused.removeLocationUpdates(callbacks.remove(listener));
        }
    }
}
