/*
 * Exposes the app's audio to Android Auto and other media browsers through a media session and a
 * browsable item tree. onCreate creates or reuses a MediaSessionCompat held by BrandedApplication,
 * publishes its token and routes transport controls to mMediaSessionCallback. That callback turns
 * play, pause, stop, media-id and custom actions into intents started on PodcastService or
 * StreamService. Which service gets a command depends on the current player type and playing flags
 * kept by BrandedApplication, not on state held here. The root of the browse tree lists Listen
 * Live and, when playlists exist, Podcasts; PodcastService helpers build the deeper levels.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Token passed to setSessionToken in onCreate; browser clients can only connect to the session
     * after it has been set.
     */
    private MediaSessionCompat.Token mSessionToken;
    /**
     * May be a session created by another component and stored on BrandedApplication, so this
     * service does not necessarily own it.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    /**
     * Returned from onGetRoot. In onLoadChildren, any parentId that is neither this nor
     * PODCASTS_MEDIA_ID is treated as a playlist id, and in playAndroidAuto any media id other
     * than LISTEN_LIVE_MEDIA_ID is looked up as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * Matched exactly in onCustomAction; both jump commands always go to PodcastService, whichever
     * player is current.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD  = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD  = "jumpForward30";

    /**
     * Every playback handler delegates to resumeAndroidAuto, stopAndroidAuto or playAndroidAuto
     * first and logs afterwards. Logging happens only when Utility.isCarUiMode is true, so
     * commands outside that mode still act but are not tracked here.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            AndroidAutoService.this.resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            AndroidAutoService.this.stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause: the same stopAndroidAuto call and the same
            // "pause" event.
            super.onStop();
            System.out.println("STOP");
            AndroidAutoService.this.stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            AndroidAutoService.this.playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            // Resume
            System.out.println("PLAY FROM SEARCH");
            AndroidAutoService.this.resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            // Actions other than the two jump constants fall through and do nothing.
            super.onCustomAction(action, extras);
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.klaq.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.klaq.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();

                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // The toggle decides by BrandedApplication.isPlaying: if it reports true,
                        // a PLAY_PAUSE press stops and logs "pause"; otherwise it resumes and logs
                        // "play". Only this key is tracked, and it is tagged "lock screen" rather
                        // than "android auto".
                        if (BrandedApplication.getContext().isPlaying()) {
                            AndroidAutoService.this.stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            AndroidAutoService.this.resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        // stop
                        AndroidAutoService.this.stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        // play
                        AndroidAutoService.this.resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // pause
                        AndroidAutoService.this.stopAndroidAuto();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.setupMediaSession();
    }

    private void setupMediaSession() {
        // A session created earlier and stored on BrandedApplication is reused, not duplicated, so
        // the application keeps one session across service restarts. The component and the pending
        // ACTION_MEDIA_BUTTON broadcast (FLAG_UPDATE_CURRENT) are only used when a new session is
        // built.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        if (BrandedApplication.getContext().getmSession() == null) {
            this.mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, pendingIntent);
            BrandedApplication.getContext().setmSession(this.mSession);
        } else {
            this.mSession = BrandedApplication.getContext().getmSession();
        }

        this.mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // The flags, active state, token and callback are applied even to a reused session.
        // Setting the callback last replaces any earlier callback, so commands reach this service
        // instance.
        this.mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        this.mSession.setActive(true);
        this.mSessionToken = this.mSession.getSessionToken();
        this.setSessionToken(this.mSessionToken);
        this.mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root whatever its package or uid; rootHints are ignored.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Realm is opened and the playlists are sorted by title before branching because the
        // Podcasts branch needs them. Only the root branch closes Realm and sends the result here;
        // the other branches hand the open Realm and the result to PodcastService helpers.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<com.quarotor.branded.model.PodcastPlaylist> playlists = realm.where(com.quarotor.branded.model.PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");

            // FLAG_PLAYABLE makes selecting this item call onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID. The Podcasts item below is FLAG_BROWSABLE, so selecting it
            // calls onLoadChildren with PODCASTS_MEDIA_ID instead.
            MediaBrowserCompat.MediaItem listenLive = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(listenLive);

            // With zero playlists, the root shows only Listen Live.
            if (playlists.size() > 0) {
                builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                builder.setTitle("Podcasts");

                MediaBrowserCompat.MediaItem podcastButton = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(podcastButton);
            }

            realm.close();

            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) { //if browsing PlaylistBrowser, load PlaylistNames,
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);
        } else { //otherwise it is a certain playlist, show all the podcasts in that playlist
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, AndroidAutoService.this);
        }
    }

    /**
     * Listen Live goes straight to StreamService. Any other id is looked up as a podcastId. A
     * match stores its URL on BrandedApplication and sends PLAY_REMOTE only if getSelectedPodcast
     * then returns a podcast. Unknown ids play nothing.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            com.quarotor.branded.model.Podcast podcast = realm.where(com.quarotor.branded.model.Podcast.class).equalTo("podcastId", mediaId).findFirst();

            if (podcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent intent = new Intent(this, PodcastService.class);
                    intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            }

            // Realm is closed on both the found and not-found paths; only the URL string has been
            // taken out of the podcast before this.
            realm.close();
        }
    }

    /**
     * Only the PODCASTS player type goes to PodcastService; every other value, including
     * LISTENLIVE, resumes StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    private void stopAndroidAuto() {
            // A stop is sent only to the service of the current player type, and only if its own
            // playing flag is set. Any other player type, or a player that is not playing, makes
            // this call do nothing.
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                if (BrandedApplication.getContext().isPodcastPlaying()) {
                    Intent intent = new Intent(this, PodcastService.class);
                    intent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
                if (BrandedApplication.getContext().isPlaying()) {
                    Intent intent = new Intent(this, StreamService.class);
                    intent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            }
    }

    /**
     * Publishes position 0 at speed 1.0. A playing state advertises only STOP, and a stopped state
     * advertises only PLAY. mSession must already be set, so this only works after onCreate.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat pbState;
        if (playing) { // start playing
            pbState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();
        } else { // stop playing or pause
            pbState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY).setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();
        }
        this.mSession.setPlaybackState(pbState);
    }

    /**
     * Ignores any broadcast that is not ACTION_MEDIA_BUTTON or that has no key event. For the
     * rest, abortBroadcast stops lower-priority receivers from getting the event when the
     * broadcast is ordered.
     */
    public class MediaButtonIntentReceiver  extends BroadcastReceiver {
        /**
         * Overwritten on each broadcast; it holds the most recent key event received.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                // The key action is only printed; this receiver starts no playback command.
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }

            abortBroadcast();
        }
    }
}
