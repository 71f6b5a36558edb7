// Stand-in for Google Cast: a cast device (none is found here).
package com.google.android.gms.cast;

public class CastDevice {

    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
