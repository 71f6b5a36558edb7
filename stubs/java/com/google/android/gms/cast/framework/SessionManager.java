// Stand-in for Google Cast: the sessions with cast devices; with no device here, there is no current session, and no
// session listener is ever told of one.
package com.google.android.gms.cast.framework;

public class SessionManager {

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
    }
}
