/*
 * Runs podcast playback as a started service: onStartCommand turns each action into play, pause or
 * a 30-second jump. The player, the selected episode, the playing flags and the current player
 * type all live on BrandedApplication and are shared with the stream side. play builds a player
 * per episode address and leaves the resume seek to onPlaybackStateChanged once the player is
 * ready. While playing, a once-a-second ticker on the main thread saves the heard fraction to
 * preferences and broadcasts it. The static helpers read Realm, preferences and the app's files
 * for screens and Android Auto, and do not need a running service.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.InputStreamVolleyRequest;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The podcast player: plays the selected episode (its downloaded file when there is one) after stopping the live
 * stream, keeps each episode's progress, tells the screens its state and progress, and shows the notification whose
 * play and pause come back through NotificationPodcastPlayerBroadcastReceiver. Also the podcast helpers of the screens,
 * analytics and Android Auto.
 */
public class PodcastService extends Service implements Player.Listener {

    /**
     * Both play actions lead to play(); onStartCommand makes no distinction between them.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.klaq.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_PLAY_REMOTE = "com.quarotor.klaq.ACTION_PLAYER_PLAY_REMOTE";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.klaq.ACTION_PLAYER_STOP";
    public static final String ACTION_PLAYER_BACKWARD = "com.quarotor.klaq.ACTION_PLAYER_BACKWARD";
    public static final String ACTION_PLAYER_FORWARD = "com.quarotor.klaq.ACTION_PLAYER_FORWARD";
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.klaq.BROADCAST_PLAYER_PROGRESS";
    /**
     * 30000 ms, the distance of each backward or forward jump.
     */
    private static final long JUMP_MILLIS = 30000;
    private static final int NOTIFICATION_ID = 999998;
    /**
     * Progress is stored per episode as the float preference "podcastProgress:" followed by the
     * episode's address.
     */
    private static final String PROGRESS_KEY = "podcastProgress:";

    /**
     * Bound to the main looper, so the delayed start, the ticker and the player calls all run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The address the current player was built for; play compares it with the selected episode to
     * decide whether the existing player can be reused.
     */
    private String playingURL;
    /**
     * Fraction from 0 to 1 to seek to once the new player is ready; 0 means no resume is pending.
     */
    private double resumeAt = 0;
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            SimpleExoPlayer player = BrandedApplication.getContext().getmPlayer();
            // Before the duration is known, getDuration is not positive, so nothing is saved or
            // sent. For example, 90000 ms heard of 1800000 ms is sent as progress 0.05.
            if (player != null && BrandedApplication.getContext().isPodcastPlaying() && player.getDuration() > 0) {
                double time = player.getCurrentPosition();
                double duration = player.getDuration();
                // Saved under the selected episode's address, not playingURL.
                savePodcastProgress(time / duration);
                Intent progress = new Intent(BROADCAST_PLAYER_PROGRESS);
                progress.putExtra("progress", time / duration);
                progress.putExtra("duration", duration);
                progress.putExtra("time", time);
                sendBroadcast(progress);
            }
            // Reschedules itself whether or not it sent anything, so it keeps running until
            // handler.removeCallbacks stops it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started with actions.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that is not recognised becomes "", which matches no case and
        // does nothing.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case ACTION_PLAYER_PLAY:
            case ACTION_PLAYER_PLAY_REMOTE:
                play();
                break;
            case ACTION_PLAYER_STOP:
                pause();
                break;
            case ACTION_PLAYER_BACKWARD:
                jump(-JUMP_MILLIS);
                break;
            case ACTION_PLAYER_FORWARD:
                jump(JUMP_MILLIS);
                break;
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // The live stream stops first; the same episode goes on where it is (from its start once it has ended), another starts where it was left.
    private void play() {
        final GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            return;
        }
        int startDelay = 0;
        // Only a live stream that is actually playing is stopped, and the podcast start then waits
        // 1000 ms so the stream can stop first.
        if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()
                && BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            ContextCompat.startForegroundService(this, new Intent(this, StreamService.class).setAction(StreamService.ACTION_PLAYER_STOP));
            startDelay = 1000;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BrandedApplication application = BrandedApplication.getContext();
                application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                SimpleExoPlayer player = application.getmPlayer();
                // Any player while playingURL is null, or a player built for another address, is
                // released and replaced by a new one.
                if (player == null || !podcast.getPodcastURL().equals(playingURL)) {
                    if (player != null) {
                        player.release();
                    }
                    player = new SimpleExoPlayer.Builder(PodcastService.this).build();
                    player.addListener(PodcastService.this);
                    // A downloaded file under podcastFile is preferred to streaming from the
                    // address.
                    File file = podcastFile(PodcastService.this, podcast.getPodcastURL());
                    player.setMediaItem(MediaItem.fromUri(file.exists() ? Uri.fromFile(file) : Uri.parse(podcast.getPodcastURL())));
                    player.prepare();
                    application.setmPlayer(player);
                    playingURL = podcast.getPodcastURL();
                    // The seek to the saved spot cannot happen yet, because the duration is
                    // unknown until the player reports it is ready.
                    resumeAt = getPodcastProgress(playingURL);
                } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekTo(0);
                }
                application.setPodcastPlaying(true);
                player.setPlayWhenReady(true);
                // Removing before posting keeps this start from adding a second one-second chain.
                handler.removeCallbacks(progressTicker);
                handler.post(progressTicker);
                // Shows the pause button and keeps the service in the foreground.
                sendNotification(true);
            }
        }, startDelay);
    }

    private void pause() {
        SimpleExoPlayer player = BrandedApplication.getContext().getmPlayer();
        if (player != null && BrandedApplication.getContext().isPodcastPlaying()) {
            player.setPlayWhenReady(false);
            // Skips saving when the duration is unknown, which would otherwise produce a
            // meaningless fraction.
            if (player.getDuration() > 0) {
                savePodcastProgress((double) player.getCurrentPosition() / player.getDuration());
            }
        }
        // The flag and the ticker are cleared even when there is no player.
        BrandedApplication.getContext().setPodcastPlaying(false);
        handler.removeCallbacks(progressTicker);
        sendNotification(false);
    }

    // 30 seconds back or on, within the episode
    private void jump(long millis) {
        SimpleExoPlayer player = BrandedApplication.getContext().getmPlayer();
        if (player != null && BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            // With an unknown duration there is no upper bound. For example, position 10000 with a
            // jump of -30000 gives max(0, -20000) = 0.
            long duration = player.getDuration() > 0 ? player.getDuration() : Long.MAX_VALUE;
            player.seekTo(Math.max(0, Math.min(duration, player.getCurrentPosition() + millis)));
            // Sends the new position to the screens at once instead of waiting for the next tick.
            handler.post(progressTicker);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // The podcast state goes out under StreamService's state action, so screens listening for
        // the stream also receive it.
        Intent intent = new Intent(StreamService.BROADCAST_PLAYER_STATE);
        intent.putExtra("state", state);
        sendBroadcast(intent);
        SimpleExoPlayer player = BrandedApplication.getContext().getmPlayer();
        // Resumes only when the saved fraction is strictly between 0 and 1. For example, 0.25 of
        // 1200000 ms seeks to 300000. resumeAt is then reset, so later ready states after
        // buffering or seeks do not seek again.
        if (state == Player.STATE_READY && resumeAt > 0 && resumeAt < 1 && player != null && player.getDuration() > 0) {
            player.seekTo((long) (resumeAt * player.getDuration()));
            resumeAt = 0;
        } else if (state == Player.STATE_ENDED) {
            // a finished episode starts over next time
            pause();
            // pause first saves the position at the end, close to 1; this then overwrites it with
            // 0.
            savePodcastProgress(0);
        }
    }

    private void sendNotification(boolean playing) {
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            return;
        }
        // The notification button does the opposite of the current state: pause while playing,
        // play while paused.
        Intent action = new Intent(this, NotificationPodcastPlayerBroadcastReceiver.class)
                .setAction(playing ? StreamService.BROADCAST_PLAYER_STOP : StreamService.BROADCAST_PLAYER_PLAY);
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BrandedApplication.streamNotificationChannelID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(podcast.getShow())
                .setContentText(podcast.getTitle())
                .setContentIntent(content)
                .setShowWhen(false)
                .addAction(playing ? R.drawable.notification_pause : R.drawable.notification_play, "",
                        PendingIntent.getBroadcast(this, 1, action, PendingIntent.FLAG_UPDATE_CURRENT));
        // Always enters the foreground to post the notification; when paused,
        // stopForeground(false) leaves the notification visible but lets the service leave the
        // foreground.
        startForeground(NOTIFICATION_ID, builder.build());
        if (!playing) {
            stopForeground(false);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the ticker and any delayed start from play that has not run yet.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // The episode of that address, as the screens show it.
    public static GenericPodcast getPodcast(String url) {
        // The Realm is closed before returning, so the fields are copied into a GenericPodcast
        // that outlives it; the result is null when no episode has that address.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", url).findFirst();
        GenericPodcast found = null;
        if (podcast != null) {
            found = new GenericPodcast();
            found.setPodcastId(podcast.getPodcastId());
            found.setPlaylistId(podcast.getPlaylistId());
            found.setTitle(podcast.getTitle());
            found.setSummary(podcast.getSummary());
            found.setDate(podcast.getDate());
            found.setDuration(podcast.getDuration());
            found.setSegment(podcast.getSegment());
            found.setShow(podcast.getShow());
            found.setImageURL(podcast.getImageURL());
            found.setPodcastURL(podcast.getPodcastURL());
        }
        realm.close();
        return found;
    }

    public static String getPodcastFormattedDate(Date date) {
        // English month name in full and the day without a leading zero; an empty string for null.
        return date == null ? "" : new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date);
    }

    // How far the selected episode has been heard, from 0 to 1.
    public static void savePodcastProgress(double progress) {
        // Nothing is saved while no episode is selected; the double is narrowed to a float.
        String url = BrandedApplication.getContext().getSelectedPodcastURL();
        if (url != null) {
            preferences().edit().putFloat(PROGRESS_KEY + url, (float) progress).apply();
        }
    }

    public static double getPodcastProgress(String url) {
        // 0 for an episode never saved, which play treats as starting from the beginning.
        return preferences().getFloat(PROGRESS_KEY + url, 0);
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
    }

    private static File podcastFile(Context context, String url) {
        // The hex hash of the whole address is added before the address's last path segment, so
        // two addresses ending in the same file name get different local names.
        return new File(new File(context.getFilesDir(), "podcasts"), Integer.toHexString(url.hashCode()) + "-" + Uri.parse(url).getLastPathSegment());
    }

    public static boolean isPodcastDownloaded(String url) {
        return podcastFile(BrandedApplication.getContext(), url).exists();
    }

    // Saves the episode's file in the app's files, where the player takes it from.
    public static void downloadPodcast(final String url, final CompletionHandler handler) {
        final Context context = BrandedApplication.getContext();
        VolleySingleton.getInstance(context).addToRequestQueue(new InputStreamVolleyRequest(Request.Method.GET, url, response -> {
            File file = podcastFile(context, url);
            // Creates the "podcasts" folder on the first download.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(response);
                handler.onSuccess();
            } catch (Exception e) {
                // A partly written file is removed, so isPodcastDownloaded does not report it and
                // the player does not pick it up.
                file.delete();
                handler.onFailure();
            }
        }, error -> handler.onFailure(), null));
    }

    public static String getPodcastFormattedTitle(String show, String title) {
        // For example, "Show: Title"; a null or empty show gives the title alone.
        if (show != null && !show.isEmpty()) {
            return show + ": " + title;
        }
        return title;
    }

    // Android Auto: one browsable item per playlist (media id = playlist id)
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Decoded once and shared by every playlist item.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        for (int i = 0; i < playlists.size(); i++) {
            PodcastPlaylist playlist = playlists.get(i);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getPlaylistId())
                    .setTitle(playlist.getTitle())
                    .setIconBitmap(icon)
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closes the Realm the caller passed in, so playlists must come from it and must not be
        // used after this call.
        realm.close();
        result.sendResult(mediaItems);
    }

    // Android Auto: the playlist's episodes, newest first (media id = podcastId, as played by AndroidAutoService)
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Sorted by date in descending order, so the newest episode comes first.
        RealmResults<Podcast> podcasts = realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll().sort("date", Sort.DESCENDING);
        for (int i = 0; i < podcasts.size(); i++) {
            Podcast podcast = podcasts.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId())
                    .setTitle(podcast.getTitle())
                    .setSubtitle(podcast.getShow());
            // An icon is set only when the episode has a non-empty image address.
            if (podcast.getImageURL() != null && !podcast.getImageURL().isEmpty()) {
                builder.setIconUri(Uri.parse(podcast.getImageURL()));
            }
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // As above, this closes the caller's Realm before the result is sent.
        realm.close();
        result.sendResult(mediaItems);
    }
}
