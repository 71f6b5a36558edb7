// Stand-in for Google Cast: the sessions with cast devices; with no device here, there is no current session.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener> listeners = new ArrayList<>();

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }
}
