// Stand-in for Google Cast: told of a session's changes (none start here).
package com.google.android.gms.cast.framework;

/**
 * Non-generic in this stub, unlike the Cast SDK's SessionManagerListener<T extends Session>.
 */
public interface SessionManagerListener {
    void onSessionStarting(Session session);

    void onSessionStarted(Session session, String sessionId);

    void onSessionStartFailed(Session session, int error);

    void onSessionEnding(Session session);

    void onSessionEnded(Session session, int error);

    void onSessionResuming(Session session, String sessionId);

    void onSessionResumed(Session session, boolean wasSuspended);

    void onSessionResumeFailed(Session session, int error);

    void onSessionSuspended(Session session, int reason);
}
