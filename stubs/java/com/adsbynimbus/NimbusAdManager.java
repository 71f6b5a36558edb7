// Stand-in for the Nimbus ads SDK: holds the app description sent with bid requests.
package com.adsbynimbus;

import android.util.Log;

import com.adsbynimbus.openrtb.request.App;

public class NimbusAdManager {
    static App app;

    public static void setApp(App app) {
        NimbusAdManager.app = app;
        Nimbus.log(Log.DEBUG, "App set: " + app.bundle);
    }
}
