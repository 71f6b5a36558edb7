/*
 * Runs on the IntentService worker thread: it reads a result receiver and a location from the
 * intent extras, asks the Geocoder for at most one address at that point, and sends that address's
 * postal code back under the result-data key.
 */
package com.quarotor.branded.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

// Turns a location into its postal code with the device's Geocoder, and answers it to the caller's receiver
// (an empty code when there is none).
public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.quarotor.branded.RECEIVER");
        Location location = intent.getParcelableExtra("com.quarotor.branded.LOCATION_DATA_EXTRA");
        String postalCode = "";
        // A missing location extra or a Geocoder failure ends up in the catch and leaves the code
        // empty. A null location makes the next line throw, and an unreachable lookup service
        // makes the Geocoder throw IOException.
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getPostalCode() != null) {
                postalCode = addresses.get(0).getPostalCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("com.quarotor.branded.RESULT_DATA_KEY", postalCode);
        // Only the code decides the result. An address whose postal code is missing or empty is
        // reported as FAILURE_RESULT, and the bundle then carries the empty string.
        receiver.send(postalCode.isEmpty() ? FAILURE_RESULT : SUCCESS_RESULT, bundle);
    }
}
