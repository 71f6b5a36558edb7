/*
 * Wraps the Play Services fused location provider behind a lazily created singleton.
 * turnOnLocationManager first requires the GPS provider to be enabled, showing an alert if it
 * isn't, then builds a GoogleApiClient and connects. onConnected registers high-accuracy updates
 * every 33 seconds, delivered to the MyLocationHandler service through a PendingIntent.
 * turnOffLocationManager unregisters an equal PendingIntent and disconnects. The latest Context
 * and its SharedPreferences are held in static fields that each getInstance call replaces.
 */
package com.quarotor.branded.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quarotor.branded.R;
import com.quarotor.branded.intentservice.MyLocationHandler;

import io.realm.Realm;

import java.util.Calendar;
import java.util.UUID;

public class LocationManager implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationManager";


    public static final UUID ESTIMOTE_PROXIMITY_UUID = UUID.fromString("50A061F8-DA57-4AA0-9549-F04581EC7BB7");

    /**
     * 33,000 ms. The normal and fastest intervals are equal, so updates are asked for every 33
     * seconds and no more often.
     */
    private static final long INTERVAL = 1000 * 33;
    private static final long FASTEST_INTERVAL = 1000 * 33;
    private static final long BEACON_TIMER_INTERVAL = 33 * 1000;
    private int beaconsFoundInRegion = 0;
    private static final int beaconRegionStartingMajor = 90;

    private Handler beaconRangingTimeoutHandler = new Handler();

    private static LocationManager locationManager;

    private static Context activityContext;
    private static SharedPreferences mPrefs;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private Calendar mLastUpdateTime;

    private static Realm realm;



    private static final int beaconAlertsCacheTimeInSeconds = 30 * 60;

    private static final String lastModifiedBeaconAlertsDateString = "lastModifiedBeaconAlertsDate";

    private boolean startedRangingBeacons = false;

    public boolean isLocationManagerOn = false;
    private boolean isSendingLocation = false;


    private LocationManager() {
    }

    /**
     * Builds the instance on the first call and replaces the stored context every time. The
     * "com.quarotor" preferences are reloaded only for a non-null context, so a null context keeps
     * the earlier handle.
     */
    public static LocationManager getInstance(Context cont){
        if(locationManager == null){
            locationManager = new LocationManager();
        }
        activityContext = cont;
        if (activityContext != null)
            mPrefs = activityContext.getSharedPreferences(
                    "com.quarotor", Context.MODE_PRIVATE);
        return locationManager;
    }

    /**
     * The request is built before the client because onConnected passes mLocationRequest to the
     * update registration. Each call makes a new client, which is why turnOnLocationManager calls
     * this only when the manager is off.
     */
    private void initLocationManager() {
        createLocationRequest();

        mGoogleApiClient = new GoogleApiClient.Builder(activityContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * If GPS is disabled, the alert is shown and the method returns, even when the manager is
     * already on. The flag is set as soon as connect() returns, before the connection completes,
     * so repeated calls don't build a second client.
     */
    public void turnOnLocationManager() {

        final android.location.LocationManager manager = (android.location.LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);
        if ( !manager.isProviderEnabled( android.location.LocationManager.GPS_PROVIDER ) ) {
            showLocationServicesAlert();
            return;
        }
        if (!isLocationManagerOn) {
            initLocationManager();
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
                isLocationManagerOn = true;
            }
        }
    }

    /**
     * Updates are removed before disconnecting because removal needs a connected client, as the
     * check in stopLocationUpdates shows.
     */
    public void turnOffLocationManager() {

        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            isLocationManagerOn = false;
        }

    }


    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        Log.d(TAG, "Location update started");
        Intent locationIntent = new Intent(activityContext, MyLocationHandler.class);
        // Request code 0, the same target intent and FLAG_UPDATE_CURRENT make the matching
        // PendingIntent come back each time. That lets stopLocationUpdates build an equal one to
        // unregister.
        PendingIntent pendingIntent = PendingIntent.getService(activityContext, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
        } catch (SecurityException se) {
            turnOffLocationManager();
        }
    }

    protected void stopLocationUpdates() {
        Intent locationIntent = new Intent(activityContext, MyLocationHandler.class);
        PendingIntent pendingIntent = PendingIntent.getService(activityContext, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Unregistering is attempted only while connected. Otherwise the call is skipped.
        if (mGoogleApiClient != null && pendingIntent != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
            Log.d(TAG, "Location update stopped");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    /**
     * Stores the fix and the local time it arrived.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        mLastUpdateTime = Calendar.getInstance();
        Log.d(TAG, "Getting location " + location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The stored context must be an Activity or the cast throws. A finishing Activity is skipped
     * so no dialog is attached to a window that is going away.
     */
    private void showLocationServicesAlert()
    {
        if ( !((Activity)activityContext).isFinishing() )
        {
            AlertDialog dialog = new AlertDialog.Builder(activityContext).create();
            dialog.setTitle("Find My Friends");
            dialog.setMessage(activityContext.getString(R.string.location_services_disabled));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            dialog.show();
        }
    }
}
