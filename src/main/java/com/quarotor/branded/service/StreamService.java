/*
 * Runs live HLS radio playback as a service and keeps its media notification and media-session
 * metadata up to date. play() picks a stream URL: the first stored StreamingPlayer row, replaced
 * by an external URL when one is set. It then rebuilds the app-wide ExoPlayer held on
 * BrandedApplication and fetches on-air info. stop() and releasePlayer() tear that player down.
 * ID3 metadata from the stream updates the static track, artist and companion-ad fields,
 * broadcasts them and starts an album-art lookup, whose reply returns as a BROADCAST_PLAYER_ALBUM
 * broadcast to the receiver registered in onCreate. Audio-focus and headphone-unplug events reach
 * play() and stop() again by sending intents to this same service.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements both listener interfaces itself, so createPlayer can pass this for audio
 * focus and for player events.
 */
public class StreamService extends AndroidAutoService implements Player.EventListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Query fragment the stored stream URL is expected to contain; in car UI mode play() swaps
     * this exact text for the Android Auto variant, so a URL without it is used unchanged.
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";
    /**
     * One id for every startForeground call and for the cancel in onTaskRemoved, so each new
     * notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 999999;

    private static String LOG_TAG = "StreamService";
    /**
     * Last URL handed to the player; play() compares the next candidate URL against it to decide
     * whether the player must be rebuilt.
     */
    protected String streamURL;
    /**
     * Recreated by every createPlayer call, acquired in play() after the rebuild, and released in
     * stop() only if held.
     */
    protected WifiManager.WifiLock wifiLock;
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered in play() each time a new player is prepared and unregistered in stop().
     */
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    /**
     * Action to start or resume playback
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.klaq.ACTION_PLAYER_PLAY";

    /**
     * Broadcast Receiver getting audio player current state
     */
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.klaq.BROADCAST_PLAYER_STATE";

    /**
     * Broadcast Receiver getting Station Feed Metadata info updates
     */
    public static final String BROADCAST_PLAYER_META = "com.quarotor.klaq.BROADCAST_PLAYER_META";

    /**
     * Broadcast action sent from the notification to start playback
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.klaq.BROADCAST_PLAYER_PLAY";

    /**
     * Action to stop playback
     */
    public static final String ACTION_PLAYER_STOP = "com.quarotor.klaq.ACTION_PLAYER_STOP";

    /**
     * Broadcast Receiver setting for player listen live track to stop.
     */
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.klaq.BROADCAST_PLAYER_STOP";

    /**
     * Description: Broadcast Receiver for updating the track progress status
     */
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.klaq.BROADCAST_PLAYER_PROGRESS";

    /**
     * Description: Broadcast carrying the album art URL looked up for the current track.
     */
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.klaq.BROADCAST_PLAYER_ALBUM";
    /**
     * Registered in onCreate and unregistered in onDestroy; it turns an album-art URL broadcast
     * into a bitmap for the notification.
     */
    private BroadcastReceiver playerAlbumReceiver;
    private DisplayImageOptions options;

    /**
     * Static and public, so other classes read them; the metadata callback compares new values
     * against them to detect a change, and stop() clears track and artist but not companionAdURL.
     */
    public static String trackName = "";
    public static String artistName = "";
    public static String companionAdURL = "";
    /**
     * Marker stored as the track name during an ad break; sendNotification tests for it by
     * equality.
     */
    public static final String commercialBreakString = "Commercial Break";
    /**
     * Set when audio focus is lost while the live stream plays; on focus gain it decides whether
     * playback is restarted.
     */
    private boolean audioInterrupted = false;
    /**
     * Cleared on each track change and set when artwork finishes loading; while null, the logo or
     * station image is shown instead.
     */
    private Bitmap albumBitmap = null;

    /**
     * Built in onCreate and attached to each new player in createPlayer, so onCreate must have run
     * before play() builds a player.
     */
    protected MetadataOutput metadataOutput;

    // Supported ID3 Meta Data Keys
    private static final String SONG_TITLE_META_KEY = "TIT2";
    /**
     * ID3v2 frame ids for the title (TIT2) and the lead artist (TPE1).
     */
    private static final String ARTIST_META_KEY = "TPE1";

    public static final String xmasStreamURL = "https://live.stream.example/manifest/holiday-stream-hlsc3.m3u8?" + streamSource;

    /**
     * Sets up the album-art receiver and the metadata callback only; playback starts later through
     * onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        IntentFilter mainFilter = new IntentFilter(BROADCAST_PLAYER_ALBUM);
        playerAlbumReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A lookup that found nothing usable carries "failed"; the bitmap is then left as
                // it is (null after a track change), so the notification keeps the logo.
                if (!intent.hasExtra("failed")) {
                    if (intent.hasExtra("artworkURL")) {
                        String albumArtURL = intent.getStringExtra("artworkURL");

                        // The load is asynchronous; on completion the bitmap is stored and the
                        // notification is rebuilt with its pause or play button chosen from the
                        // app's current isPlaying state.
                        ImageLoader.getInstance().loadImage(albumArtURL, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                albumBitmap = loadedImage;
                                sendNotification(BrandedApplication.getContext().isPlaying());
                            }
                        });
                    }
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from inside the app, which is
        // where downloadAlbumArtURL sends them.
        ContextCompat.registerReceiver(this, playerAlbumReceiver, mainFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // ExoPlayer calls this for each metadata batch; title, artist and ad URL start empty each
        // time, so a batch lacking a frame clears that value.
        metadataOutput = metadata -> {

            String currentSongTitle = "";
            String currentArtist = "";
            String currentCompanionAdURL = "";

            // Collect artist/title frames and commercial break info from the stream metadata
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame) {
                    TextInformationFrame id3Meta = (TextInformationFrame) entry;

                    if (id3Meta.id.equals(ARTIST_META_KEY)) {
                        currentArtist = Html.fromHtml(id3Meta.value).toString();
                    } else if (id3Meta.id.equals(SONG_TITLE_META_KEY)) {
                        currentSongTitle = Html.fromHtml(id3Meta.value).toString();
                    }
                } else if (entry instanceof PrivFrame) {
                    PrivFrame privFrame = (PrivFrame) entry;
                    String metaValue = null;
                    try {
                        // The private payload is decoded as UTF-8 and parsed as JSON; a payload
                        // that is not JSON throws, is logged, and leaves the values collected so
                        // far unchanged.
                        metaValue = new String(privFrame.privateData, "UTF-8");
                        JSONObject commercialBreakJson = new JSONObject(metaValue);
                        // Only an in_break value of true replaces the title; the artist collected
                        // from TPE1 is kept.
                        if (commercialBreakJson.has("in_break") && commercialBreakJson.getBoolean("in_break")) {
                            currentSongTitle = commercialBreakString;

                            if (commercialBreakJson.has("companion_url")) {
                                currentCompanionAdURL = commercialBreakJson.getString("companion_url");
                                System.out.println("COMPANION AD URL: " + currentCompanionAdURL);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A change is detected from the title or the ad URL only; for example, the same title
            // arriving with a different artist sends no broadcast.
            if (!currentSongTitle.equals(trackName) || !currentCompanionAdURL.equals(companionAdURL)) {

                artistName = currentArtist;
                trackName = currentSongTitle;
                companionAdURL = currentCompanionAdURL;

                // The old artwork is dropped at once so it is not shown beside the new track while
                // the lookup runs.
                albumBitmap = null;

                System.out.println("ARTIST: " + artistName);
                System.out.println("SONG: " + trackName);

                //broadcast track info
                Intent intent = new Intent(BROADCAST_PLAYER_META);
                intent.putExtra("trackName", trackName);
                intent.putExtra("artistName", artistName);
                sendBroadcast(intent);

                // Download album art for current track.
                if (!trackName.isEmpty() && !artistName.isEmpty())
                    StreamService.downloadAlbumArtURL(artistName, trackName, StreamService.this);

                // Always posts the pause-style notification, whatever the player state is at that
                // moment.
                sendNotification(true);

                // Analytics
                if (BrandedApplication.getContext().isInBackground()) {
                    Analytics.getInstance(this).trackFirebaseBackgroundEvent("radio", this);
                }
            }
        };
    }

    /**
     * Unknown actions are ignored; START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_PLAYER_PLAY)) {
            play();
        } else if (action.equals(ACTION_PLAYER_STOP)) {
            stop();
        }

        return START_NOT_STICKY;
    }

    /**
     * stop() ends in releasePlayer, which posts a play-style notification and calls
     * stopForeground(false), so the notification must be cancelled explicitly afterwards.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Need to trigger stop action and cancel notification when the user closes the app from
        // the task switcher screen.
        stop();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Releasing first keeps a single player in the app-wide slot; createPlayer overwrites that
     * slot without releasing what it held.
     */
    protected void setupMediaPlayer() {
        releasePlayer();
        createPlayer();
    }

    /**
     * The lock covers only the scheduling here; the real work runs later in the posted Runnable,
     * outside the synchronized block.
     */
    protected synchronized void play() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        int startDelay = 0;

        // When a podcast is playing, a stop intent goes to PodcastService and the start waits 1000
        // ms so the podcast stops first; the external URL is also cleared, so the station stream
        // is chosen.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent podcastPlayerIntent = new Intent(this, PodcastService.class);
            podcastPlayerIntent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(StreamService.this, podcastPlayerIntent);
            startDelay = 1000;
            BrandedApplication.getContext().setExternalStreamURL(null);

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen live player",
                        BrandedApplication.getContext().getSelectedPodcast(), this);
            }
        }

        // Cleared in every case, so the rest of the app treats the live stream as the current
        // audio.
        BrandedApplication.getContext().setPodcastPlaying(false);

        // A Handler created without a Looper posts to the calling thread's looper, which is the
        // main thread for service callbacks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                String sourceURL = "";

                // Only the first stored StreamingPlayer row supplies the URL; with no rows,
                // sourceURL stays empty.
                Realm realmInstance = Realm.getDefaultInstance();
                RealmResults<StreamingPlayer> streamingPlayers = realmInstance.where(StreamingPlayer.class).findAll();
                if (streamingPlayers != null && streamingPlayers.size() > 0) {
                    StreamingPlayer firstPlayer = streamingPlayers.first();
                    if (firstPlayer != null) {
                        sourceURL = firstPlayer.getHlsUrl();
                    }

                    if (Utility.isCarUiMode(StreamService.this)) {
                        sourceURL = sourceURL.replace(streamSource, androidAutoStreamSource);
                    }
                }
                realmInstance.close();

                // An external stream URL overrides the station stream
                if (BrandedApplication.getContext().getExternalStreamURL() != null &&
                        !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                    sourceURL =  BrandedApplication.getContext().getExternalStreamURL();
                }

                // Only prepare a new player when the stream changed or nothing is playing.
                if (sourceURL != null && !sourceURL.isEmpty() && (!sourceURL.equals(streamURL) || !BrandedApplication.getContext().isPlaying())) {
                    streamURL = sourceURL;

                    System.out.println("STREAM SERVICE PLAYING: " + streamURL);

                    // The rebuild creates a fresh wifi lock, so it is acquired after this call, on
                    // the new lock.
                    StreamService.this.setupMediaPlayer();
                    audioInterrupted = false;

                    if (wifiLock != null)
                        wifiLock.acquire();

                    // On-air info is refetched on every start, and its response rebuilds the
                    // notification once more.
                    downloadOnAirInfo();

                    toggleMediaPlaybackState(true);

                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }
                // Runs even when no rebuild happened, so repeated play requests refresh the
                // notification.
                sendNotification(true);
            }
        }, startDelay);
    }

    /**
     * Cleanup beyond releasing runs only while playing; releasePlayer always runs, so stop() on an
     * idle service still posts the play-style notification.
     */
    protected synchronized void stop() {

        if (BrandedApplication.getContext().isPlaying()) {
            BrandedApplication.getContext().getmPlayer().stop();

            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();

            toggleMediaPlaybackState(false);

            if (noisyAudioStreamReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; that case is caught and logged.
                try {
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Reset these between stopping/starting
            artistName = "";
            trackName = "";
        }

        releasePlayer();
    }

    /**
     * Relies on streamURL having been set by play(); the built player is stored on the application
     * object, where other code reads it.
     */
    protected void createPlayer() {

        // Create a default LoadControl and TrackSelector
        LoadControl loadControl = new DefaultLoadControl();
        TrackSelector trackSelector = new DefaultTrackSelector();
        BrandedApplication.getContext().setmPlayer(new SimpleExoPlayer.Builder(this).setLoadControl(loadControl).setTrackSelector(trackSelector).build());

        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Exo2"), bandwidthMeter);
        // The stream is always treated as HLS, whatever the URL's extension.
        MediaSource audioSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamURL));

        // This will ensure that the media player is not paused while playing media due to the wifi idling when the screen goes off.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // Request Audio Focus
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on each player creation, with this service as the listener for focus
        // changes.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The listeners are attached before prepare and setPlayWhenReady, so events from the first
        // load reach them.
        BrandedApplication.getContext().getmPlayer().addMetadataOutput(metadataOutput);
        BrandedApplication.getContext().getmPlayer().addListener(this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(audioSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true); //start playing as soon as ready
    }

    /**
     * Releases and clears the shared player, then posts the play-style notification.
     * stopForeground(false) comes last and keeps that notification while leaving foreground state;
     * in the reverse order, startForeground inside sendNotification would make the service
     * foreground again.
     */
    protected void releasePlayer() {

        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        sendNotification(false);
        stopForeground(false);
    }


    /**
     * allowPause true builds an ongoing notification with a pause button and media text; false
     * builds one with a play button and empty text. Both call startForeground, and nothing happens
     * below API 16.
     */
    protected void sendNotification(boolean allowPause) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),
                    MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

            // Uses only the first stored OnAir row; with none, the plain "On Air" label is kept.
            String onAirName = "On Air";
            Realm mRealm = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirResult = mRealm.where(OnAir.class).findAll();
            if (onAirResult != null && onAirResult.size() > 0) {
                OnAir firstCurrent = onAirResult.first();
                onAirName = "On Air: " + firstCurrent.getName();
            }
            mRealm.close();

            String tickerText = "";
            String notificationMessage = onAirName;
            Intent intent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
            // Example: artist "A" and track "T" give ticker and text "A - T". An empty artist with
            // the break marker gives "Commercial Break" for both. Any other mix, such as a title
            // with no artist, gives an empty ticker and the on-air name as text.
            if (allowPause) {

                tickerText = "Commercial Break";

                if (!artistName.isEmpty() && !trackName.isEmpty()) {
                    tickerText = artistName + " - " + trackName;
                    notificationMessage = artistName + " - " + trackName;
                } else if (trackName.equals(commercialBreakString)) {
                    notificationMessage = commercialBreakString;
                } else {
                    tickerText = "";
                }

                // The button's broadcast goes to NotificationPlayerBroadcastReceiver, carrying the
                // stop action while playing and the play action otherwise.
                intent.setAction(BROADCAST_PLAYER_STOP);
            } else {
                intent.setAction(BROADCAST_PLAYER_PLAY);
                notificationMessage = "";
            }

            PendingIntent broadCastPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                    "branded_stream_notification_channel")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setTicker(tickerText)
                        .setContentText(notificationMessage)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                        .setShowWhen(false);

            if (allowPause) {

                // Album art is preferred over the logo only in the playing state; the stopped
                // state always shows the logo.
                if (albumBitmap != null) {
                    notificationBuilder.setLargeIcon(albumBitmap);
                } else if (icon != null) {
                    notificationBuilder.setLargeIcon(icon);
                }

                notificationBuilder.addAction(R.drawable.notification_pause, "", broadCastPendingIntent);
                // Ongoing only while playing, so the stopped notification can be swiped away.
                notificationBuilder.setOngoing(true);

                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            } else {

                if (icon != null) {
                    notificationBuilder.setLargeIcon(icon);
                }

                notificationBuilder.addAction(R.drawable.notification_play, "", broadCastPendingIntent);
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            }

            // Session metadata is refreshed on every call, even when nothing changed.
            updateMediaMetaData(trackName, artistName, albumBitmap);
        }
    }

    /**
     * The parameters shadow the fields, so these fallbacks change only the values sent to the
     * session: an empty artist becomes the app name, an empty title becomes the first OnAir name
     * (or stays empty if none), and a null bitmap becomes the station image.
     */
    private void updateMediaMetaData(String songTitle, String artistName, Bitmap albumBitmap) {

        if (artistName.isEmpty()) {
            artistName = getString(R.string.app_name);
        }

        if (songTitle.isEmpty()) {
            Realm realmInstance = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirObjects = realmInstance.where(OnAir.class).findAll();

            if (onAirObjects != null && onAirObjects.size() > 0) {
                OnAir firstCurrent = onAirObjects.first();
                songTitle = firstCurrent.getName();
            }
            realmInstance.close();
        }

        if (albumBitmap == null) {
            albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.station_image);
        }

        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumBitmap);
        mSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * On headphone unplug it stops through an ACTION_PLAYER_STOP intent to the service rather than
     * calling stop() directly, and only while something is playing.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (BrandedApplication.getContext().isPlaying()) {
                    Intent mediaPlayerIntent = new Intent(context, StreamService.class);
                    mediaPlayerIntent.setAction(ACTION_PLAYER_STOP);
                    ContextCompat.startForegroundService(context, mediaPlayerIntent);
                }
            }
        }
    }

    /**
     * The raw ExoPlayer state constant is broadcast under "state" on every change; the switch
     * below only logs it.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Intent intent = new Intent(BROADCAST_PLAYER_STATE);
        intent.putExtra("state", playbackState);
        sendBroadcast(intent);

        switch (playbackState) {

            case Player.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                break;
            case Player.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                break;
            case Player.STATE_READY:
                System.out.println("PLAYER READY");
                break;
            case Player.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                break;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error is only logged; the player is neither rebuilt nor released here.
        System.out.println("PLAYER ERROR: " + error);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            // Outside car UI mode, playback restarts only if an earlier loss set the flag and the
            // player was since released (non-null means it was only ducked); in car UI mode the
            // flag stays set and only the volume is restored.
            case AudioManager.AUDIOFOCUS_GAIN:
                System.out.println("AUDIO FOCUS GAIN");
                if (audioInterrupted && !Utility.isCarUiMode(this)) {
                    audioInterrupted = false;

                    if (BrandedApplication.getContext().getmPlayer() == null) {
                        Intent mediaPlayerIntent = new Intent(StreamService.this, StreamService.class);
                        mediaPlayerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
                        ContextCompat.startForegroundService(StreamService.this, mediaPlayerIntent);
                    }
                }

                if (BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");

                    // Set volume to max level
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                System.out.println("AUDIO FOCUS LOSS");
                // Reacts only while the live stream plays; outside car mode, stopping releases the
                // player, which lets the next focus gain restart it.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;

                    // TODO:: Handle this better for Android Auto since the user can hard pause it sometimes
                    if (!Utility.isCarUiMode(this)) {
                        Intent mediaPlayerIntent = new Intent(this, StreamService.class);
                        mediaPlayerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
                        ContextCompat.startForegroundService(this, mediaPlayerIntent);
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");

                        // Lower player volume
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
               // Ducking lowers the volume in every mode and sets the flag; on regain the player
               // still exists, so only the volume returns to 1.0.
               if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                   System.out.println("AUDIO FOCUS LOSS DUCK");

                   System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                   // Lower player volume
                   audioInterrupted = true;
                   BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
               }
                break;
        }
    }

    /**
     * The query is the resource base URL plus the URL-encoded artist, "+", and the encoded title,
     * with limit=1 and entity=song. For example, "AC/DC" and "Back in Black" become
     * "AC%2FDC+Back+in+Black". The first result's artworkUrl100 is requested at 360x360 by text
     * replacement and broadcast as BROADCAST_PLAYER_ALBUM.
     */
    public static void downloadAlbumArtURL(String artist, String trackName, final Context context) {
        String requestURL = null;

        try {
            requestURL = context.getString(R.string.itunes_search_url) + URLEncoder.encode(artist, "utf-8") +
                    "+" + URLEncoder.encode(trackName, "utf-8") + "&limit=1&entity=song";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(context,
                Request.Method.GET, requestURL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    Intent updateIntent = new Intent(BROADCAST_PLAYER_ALBUM);

                    if (response.has("results")) {
                        JSONArray resultsArray = response.getJSONArray("results");

                        if (resultsArray.length() > 0) {
                            JSONObject topResult = resultsArray.getJSONObject(0);

                            if (topResult.has("artistName") && topResult.has("trackName")) {
                                topResult.getString("artistName");

                                if (topResult.has("artworkUrl100")) {
                                    String currentURL = topResult.getString("artworkUrl100");
                                    System.out.println(currentURL);

                                    // An empty artwork URL adds neither "artworkURL" nor "failed",
                                    // so the receiver does nothing for it.
                                    if (!currentURL.isEmpty()) {
                                        updateIntent.putExtra("artworkURL", currentURL.replace("100x100", "360x360"));
                                    }
                                } else {
                                    albumArtFailed(updateIntent);
                                }
                            } else {
                                albumArtFailed(updateIntent);
                            }
                        } else {
                            albumArtFailed(updateIntent);
                        }
                    } else {
                        albumArtFailed(updateIntent);
                    }

                    // The broadcast goes out on every parsed response, success or failure; a
                    // JSONException skips it.
                    if (context != null)
                        context.sendBroadcast(updateIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        if (context != null)
            VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Marks the reply so the album receiver skips the image load.
     */
    private static void albumArtFailed(Intent updateIntent) {
        updateIntent.putExtra("failed", true);
    }

    /**
     * Releases the player directly instead of through releasePlayer, so no play-style notification
     * is posted; stopForeground(true) then removes the notification.
     */
    @Override
    public void onDestroy() {
        System.out.println("SERVICE STOPPED");
        if (BrandedApplication.getContext().getmPlayer() != null) {

            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        stopForeground(true);

        if (mSession != null)
        mSession.release();

        if (playerAlbumReceiver != null)
            unregisterReceiver(playerAlbumReceiver);
    }

    /**
     * Fetches base URL + "/app-homepage/" and reads requiredSections.widget_onair.articles[0]. All
     * OnAir rows are replaced with one row built from its title (HTML stripped) and on_air.phone,
     * and the notification is then rebuilt.
     */
    protected void downloadOnAirInfo() {
        BrandedJsonObjectRequest onAirRequest = new BrandedJsonObjectRequest(getApplicationContext(), Request.Method.GET, Utility.buildBaseUrl(this) + "/app-homepage/", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Realm asyncRealm = Realm.getDefaultInstance();
                        if (asyncRealm != null) {

                            try {

                                if (response.has("requiredSections")) {
                                    JSONObject requiredSectionsObject = response.getJSONObject("requiredSections");

                                    if (requiredSectionsObject.has("widget_onair")) {
                                        JSONObject onAirWidgetObject = requiredSectionsObject.getJSONObject("widget_onair");

                                        if (onAirWidgetObject.has("articles")) {
                                            JSONArray articlesArray = onAirWidgetObject.getJSONArray("articles");
                                            // An empty articles array throws here, before any
                                            // transaction, so the stored OnAir rows stay
                                            // untouched.
                                            JSONObject onAirContentObject = articlesArray.getJSONObject(0);

                                            // Delete previous on air info
                                            asyncRealm.beginTransaction();
                                            asyncRealm.where(OnAir.class).findAll().deleteAllFromRealm();
                                            asyncRealm.commitTransaction();

                                            // Create new on air content
                                            asyncRealm.beginTransaction();
                                            OnAir currentOnAir = asyncRealm.createObject(OnAir.class);

                                            if (onAirContentObject.has("title")) {
                                                String stationName = Html.fromHtml(onAirContentObject.getString("title")).toString();
                                                currentOnAir.setName(stationName);
                                            }

                                            if (onAirContentObject.has("on_air")) {
                                                JSONObject currentOnAirJObject = onAirContentObject.getJSONObject("on_air");
                                                if (currentOnAirJObject.has("phone")) {
                                                    currentOnAir.setPhone(currentOnAirJObject.getString("phone"));
                                                }
                                            }
                                            asyncRealm.commitTransaction();

                                            System.out.println(asyncRealm.where(OnAir.class).findAll());

                                            // Rebuilds the notification in the playing style,
                                            // whatever the current player state is.
                                            sendNotification(true);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (asyncRealm.isInTransaction()) {
                                    asyncRealm.cancelTransaction();
                                }
                            }
                            asyncRealm.close();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the stored OnAir rows keep their previous contents.
                VolleyLog.e("Error: ", error.getMessage());
                System.out.println(error);
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(onAirRequest);
    }
}
