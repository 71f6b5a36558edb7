// Stand-in for WideOrbit streaming: there is no WideOrbit server, so the observer gets an empty query string on the main thread.
package com.wideorbit.wostreaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WOSTargeting {
    private static boolean debug;
    private final int clientId;
    private final WOSObserver observer;

    public WOSTargeting(Context context, int clientId, boolean useLocation, WOSObserver observer) {
        this.clientId = clientId;
        this.observer = observer;
    }

    public static void enableDebug(boolean enabled) {
        debug = enabled;
    }

    public void execute() {
        if (debug) {
            Log.d("WOSTargeting", "Targeting for client " + clientId + ": no WideOrbit server");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onWOSTargetingReady("");
            }
        });
    }
}
