// Stand-in for Google Play services' older fused location API (through a GoogleApiClient): updates come from
// Android's LocationManager, as the FusedLocationProviderClient stand-in gives them, to a listener or a PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, FusedLocationProviderClient> clients = new HashMap<>();
    private final Map<LocationListener, LocationCallback> callbacks = new HashMap<>();
    private final Map<PendingIntent, FusedLocationProviderClient> intentClients = new HashMap<>();
    private final Map<PendingIntent, LocationCallback> intentCallbacks = new HashMap<>();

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

    // Updates sent to a PendingIntent (e.g. a service's), each with its LocationResult.
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
        removeLocationUpdates(client, intent);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                try {
                    intent.send(client.getContext(), 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(result.getLocations())));
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, intent);
                }
            }
        };
        FusedLocationProviderClient fused = new FusedLocationProviderClient(client.getContext());
        intentClients.put(intent, fused);
        intentCallbacks.put(intent, callback);
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        FusedLocationProviderClient fused = intentClients.remove(intent);
        if (fused != null) {
            fused.removeLocationUpdates(intentCallbacks.remove(intent));
        }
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
