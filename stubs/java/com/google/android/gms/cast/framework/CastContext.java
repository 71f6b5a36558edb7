// Stand-in for Google Cast (Google Play services): there are no cast devices here, so no device is ever found and no
// session starts; the cast state stays NO_DEVICES_AVAILABLE, so no cast state listener is ever told of a change.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext sharedInstance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
    }

    public void removeCastStateListener(CastStateListener listener) {
    }
}
