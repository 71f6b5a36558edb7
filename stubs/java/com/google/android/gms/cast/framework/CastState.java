// Stand-in for Google Cast's cast states.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;

    private CastState() {
    }
}
