// Stand-in for Firebase Crashlytics: keeps the collection switch; there is no Firebase backend to send reports to.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d("FirebaseCrashlytics", "Crash collection " + (collectionEnabled ? "enabled" : "disabled"));
    }
}
