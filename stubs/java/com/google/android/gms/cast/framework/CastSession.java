// Stand-in for Google Cast: a session with a cast device, which never starts here (no device is found).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1;

    CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public boolean isConnected() {
        return true;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        this.volume = volume;
    }
}
