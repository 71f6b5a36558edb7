// Stand-in for the Nimbus ads SDK: logs the app description that bid requests would carry (there are none here).
package com.adsbynimbus;

import android.util.Log;

import com.adsbynimbus.openrtb.request.App;

public class NimbusAdManager {
    public static void setApp(App app) {
        Nimbus.log(Log.DEBUG, "App set: " + app.bundle);
    }
}
