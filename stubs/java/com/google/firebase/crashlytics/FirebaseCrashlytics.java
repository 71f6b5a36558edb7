// Stand-in for Firebase Crashlytics: logs the collection switch; there is no Firebase backend to send reports to.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d("FirebaseCrashlytics", "Crash collection " + (enabled ? "enabled" : "disabled"));
    }
}
