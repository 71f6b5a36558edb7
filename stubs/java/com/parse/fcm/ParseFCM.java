// Stand-in for Parse's FCM module: stores a push token on the current installation and saves it.
package com.parse.fcm;

import com.parse.ParseInstallation;

public class ParseFCM {
    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (token != null && !token.equals(installation.getDeviceToken())) {
            installation.setPushType("gcm");
            installation.setDeviceToken(token);
            installation.saveInBackground();
        }
    }
}
