// Stand-in for Google Cast: a session with a cast device.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
