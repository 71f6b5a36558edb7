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
    // Each receiver's (a listener's or a PendingIntent's) client and the callback that hands it the updates.
    private final Map<Object, FusedLocationProviderClient> clients = new HashMap<>();
    private final Map<Object, LocationCallback> callbacks = new HashMap<>();

    /**
     * The client is not checked here; Play services throws IllegalStateException when the
     * GoogleApiClient is not yet connected.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        start(listener, client, request, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLocations().get(result.getLocations().size() - 1));
            }
        });
    }

    // Updates sent to a PendingIntent (e.g. a service's), each with its LocationResult.
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
        start(intent, client, request, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                try {
                    intent.send(client.getContext(), 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(result.getLocations())));
                } catch (PendingIntent.CanceledException e) {
                    stop(intent);
                }
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        stop(intent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        stop(listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return new FusedLocationProviderClient(client.getContext()).getLastLocation().getResult();
    }

    private void start(Object receiver, GoogleApiClient client, LocationRequest request, LocationCallback callback) {
        stop(receiver);
        FusedLocationProviderClient fused = new FusedLocationProviderClient(client.getContext());
        clients.put(receiver, fused);
        callbacks.put(receiver, callback);
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    private void stop(Object receiver) {
        FusedLocationProviderClient fused = clients.remove(receiver);
        if (fused != null) {
            fused.removeLocationUpdates(callbacks.remove(receiver));
        }
    }
}
