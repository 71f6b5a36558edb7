// Stand-in for Google Cast: told when the cast state changes (it never does here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
