// Stand-in for Google Cast: the media player of a cast device, reached through a session (none starts here).
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> listeners = new ArrayList<>();
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;

    /**
     * Playback starts at once here. With Cast, load and play are requests to the receiver device,
     * and its status updates come back later.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
        play();
    }

    public void play() {
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
        }
    }

    public void pause() {
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
        }
    }

    public int getPlayerState() {
        return playerState;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
