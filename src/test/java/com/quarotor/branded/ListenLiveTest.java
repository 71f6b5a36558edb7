/*
 * Drives the app under Robolectric through its live-stream features and checks what the user and
 * the system see: the track and artist lines, the media notification and its action, the stream
 * address the player was given, the handling of noisy audio and focus loss, the Android Auto
 * browser, the pre-roll flow, the recently played list and the call dialog. Each test starts
 * MainActivity through Screen, often with a pushed link, then polls with Screen.waitFor, which
 * runs started services and idles the main looper until a condition holds or 20 seconds pass. The
 * helpers home and listening first bring the app to a known state. State carries across calls
 * through BrandedApplication's player and flags, shadow system services and the default Realm
 * instance.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollIMAActivity;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.RecentlyPlayedSong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import io.realm.Realm;

// Listen live: the stream and its song info, its controls, the pre-roll, Android Auto, recently played and calling.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListenLiveTest {

    /**
     * The application Robolectric made for the current test; its shadow records started
     * activities, and the shadows of its system services record notifications, audio focus
     * requests and observers.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    // The stream's album-art load must not call back into the next test, before its application is set up.
    @After
    public void stopImageLoads() {
        ImageLoader.getInstance().destroy();
    }

    /**
     * The fragment now in MainActivity's container, which is the screen the user sees; null while
     * none is added.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * findViewById returns null for an id absent from the layout, and getText then throws
     * NullPointerException, so a missing view fails the test at once.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the app-wide playing flag; it is a method so that waits can take it as a method
     * reference.
     */
    private static boolean playing() {
        return BrandedApplication.getContext().isPlaying();
    }

    // Home has loaded the streaming player, its pre-roll and the on-air show.
    private static MainActivity home() throws Exception {
        // A null link pushes nothing, so the launcher intent opens the home screen.
        MainActivity activity = Screen.start(null);
        // The news row shows only once the home feed has come back from the local test server, so
        // the wait covers that load.
        assertTrue(Screen.waitFor(() -> Screen.texts(activity.findViewById(R.id.listView)).contains("Sample Station News 1")));
        return activity;
    }

    // The app's activity that was started last, opened as Android opens it.
    private Activity openStarted(Class<? extends Activity> type) throws Exception {
        // Robolectric records a startActivity call without running the activity; peek leaves the
        // intent queued while getNext removes it, so a later assertNull sees only starts made
        // after this one.
        assertTrue(Screen.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building the activity from the recorded intent and running setup takes it through
        // create, start and resume, as Android would after the start call.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private MainActivity listening() throws Exception {
        // The pushed link travels as a com.parse.Data extra holding a url, which MainActivity
        // routes to listen live.
        MainActivity activity = Screen.start("app://listenlive");
        // Here the stream waits behind the IMA pre-roll, so that activity is opened to let the
        // flow reach the stream.
        openStarted(PreRollIMAActivity.class);
        // Waiting for both the fragment and the track name means the stream's song info has
        // arrived before any check runs.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ListenLiveFragment && text(activity, R.id.trackTextView).equals("Sample Song")));
        return activity;
    }

    private Notification notification() {
        // The first posted notification is taken as the player's; null when none is posted, so a
        // caller dereferencing it throws NullPointerException.
        List<Notification> notifications = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
        return notifications.isEmpty() ? null : notifications.get(0);
    }

    @Test
    public void listenLivePlaysTheStreamWithItsSongInfo() throws Exception {
        MainActivity activity = listening();
        assertTrue(playing());
        assertEquals("SAMPLE BAND", text(activity, R.id.artistTextView));
        // The screen shows the artist upper-cased, while the notification joins the artist and the
        // title with a dash.
        assertEquals("Sample Band - Sample Song", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the start of the address is compared, so any further query parameters the app adds
        // after the source tag still pass.
        assertTrue(BrandedApplication.getContext().getmPlayer().getCurrentMediaItem().playbackProperties.uri.toString()
                .startsWith("http://127.0.0.1/stream/live.m3u8?source=TS-brandedApp"));
    }

    @Test
    public void streamInBreakShowsCommercialBreak() throws Exception {
        MainActivity activity = listening();
        // After the song the stub stream enters a break; the track line then reads Commercial
        // Break and the artist line is set to an empty string.
        assertTrue(Screen.waitFor(() -> text(activity, R.id.trackTextView).equals("Commercial Break")));
        assertEquals("", text(activity, R.id.artistTextView));
    }

    @Test
    public void notificationPausesAndPlays() throws Exception {
        listening();
        // The first action toggles play and pause; its icon's resource entry name shows which
        // state the notification offers.
        Notification.Action pause = notification().actions[0];
        assertEquals("notification_pause", application.getResources().getResourceEntryName(pause.getIcon().getResId()));
        // send fires the PendingIntent as a tap would; the service it reaches is run by
        // runServices inside the wait.
        pause.actionIntent.send();
        assertTrue(Screen.waitFor(() -> !playing()));
        Notification.Action play = notification().actions[0];
        assertEquals("notification_play", application.getResources().getResourceEntryName(play.getIcon().getResId()));
        play.actionIntent.send();
        assertTrue(Screen.waitFor(ListenLiveTest::playing));
    }

    @Test
    public void unpluggedHeadsetOrLostFocusStopsTheStream() throws Exception {
        listening();
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when output is about to move
        // to the speaker, for example when a headset is unplugged.
        application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(Screen.waitFor(() -> !playing()));

        // Playback is restarted first, so the focus loss below has a playing stream to stop.
        notification().actions[0].actionIntent.send();
        assertTrue(Screen.waitFor(ListenLiveTest::playing));
        // The shadow AudioManager keeps the last focus request; calling its listener with
        // AUDIOFOCUS_LOSS plays the system taking focus for an unknown time.
        shadowOf(application.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(Screen.waitFor(() -> !playing()));
    }

    @Test
    public void androidAutoListsListenLiveAndPlaysIt() throws Exception {
        home();
        MediaBrowserCompat car = Car.connect();
        List<MediaBrowserCompat.MediaItem> root = Car.children(car, car.getRoot());
        // With only home loaded the root holds one item; PodcastTest finds a Podcasts entry second
        // once podcasts are loaded, so this count holds for this state only.
        assertEquals(1, root.size());
        assertEquals("Listen Live", root.get(0).getDescription().getTitle().toString());
        assertTrue(root.get(0).isPlayable());

        // Plays the item by its media id as a car's play control would; no extras are passed.
        Car.controls(car).onPlayFromMediaId(root.get(0).getMediaId(), null);
        assertTrue(Screen.waitFor(ListenLiveTest::playing));
        Car.controls(car).onPause();
        assertTrue(Screen.waitFor(() -> !playing()));
    }

    @Test
    public void inTheCarTheStreamIsTaggedAsAndroidAuto() throws Exception {
        home();
        // The car mode is set before the play request, so the address checked below is the one
        // made for that play.
        shadowOf(application.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // The media id is given literally rather than read from the browser's root.
        Car.controls(Car.connect()).onPlayFromMediaId("listenLiveMediaId", null);
        assertTrue(Screen.waitFor(ListenLiveTest::playing));
        assertTrue(BrandedApplication.getContext().getmPlayer().getCurrentMediaItem().playbackProperties.uri.toString()
                .contains("source=TS-brandedApp-AndroidAuto"));
    }

    @Test
    public void preRollVideoShowsOnceASessionAndNotWhenAdsAreHidden() throws Exception {
        MainActivity activity = home();
        // A deep link from home, with ads showing and no pre-roll yet this session, leads to the
        // video pre-roll activity.
        Utility.deepLink("app://listenlive", "", activity, null);
        Activity preRoll = openStarted(PreRollVideoActivity.class);
        // the video plays to its end, then the stream starts
        assertTrue(Screen.waitFor(preRoll::isFinishing));
        assertTrue(Screen.waitFor(ListenLiveTest::playing));
        // Screen.get returns an empty string on failure, so the wait keeps asking until the local
        // ads endpoint lists a confirmation.
        assertTrue(Screen.waitFor(() -> Screen.get("http://127.0.0.1/ads").contains("confirmation")));

        // Popping listen live off the back stack lets the next deep link open it afresh and go
        // through the pre-roll decision again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Utility.deepLink("app://listenlive", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ListenLiveFragment));
        // No start is queued, because the video start was already removed by openStarted: the
        // video shows once a session.
        assertNull(shadowOf(application).getNextStartedActivity());

        // With the shown flag cleared, the video would be due again, so only the hidden-ads flag
        // keeps it from starting.
        BrandedApplication.getContext().setPreRollVideoShown(false);
        BrandedApplication.getContext().setAdsHidden(true);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Utility.deepLink("app://listenlive", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ListenLiveFragment));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void listenLiveWatchesTheVolumeOnlyWhileItShows() throws Exception {
        MainActivity activity = listening();
        // Visiting another screen and returning takes listen live through pause and resume once
        // more.
        assertTrue(Screen.tap(activity, "Recently Played"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof RecentlyPlayedFragment));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ListenLiveFragment));
        // One observer on the system settings URI means that returning registered the volume watch
        // again without doubling it.
        assertEquals(1, shadowOf(application.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Screen.waitFor(() -> !(shown(activity) instanceof ListenLiveFragment)));
        // Zero once listen live is gone: the observer is removed whenever the fragment leaves.
        assertEquals(0, shadowOf(application.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void recentlyPlayedListsTheSongsAndOpensWhereToBuyOne() throws Exception {
        MainActivity activity = Screen.start("app://recentlyplayed");
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).containsAll(List.of("Sample Song", "Another Sample Song", "Old Sample Hit"))));
        assertTrue(Screen.tap(activity, "Another Sample Song"));
        // Tapping a row starts an intent whose data is the song's purchase address.
        assertEquals("https://music.example/other-band/another-sample-song", shadowOf(application).getNextStartedActivity().getDataString());
    }

    @Test
    public void recentlyPlayedKeepsNoHalfWrittenSong() throws Exception {
        // The relative paths resolve against the working directory; target/test-site holds the
        // files the local server serves and stubs/site/content their unchanged copies.
        Path playlist = Paths.get("playlist/index.json");
        Files.writeString(Paths.get("target/test-site").resolve(playlist),
                Files.readString(Paths.get("stubs/site/content").resolve(playlist)).replace("1765399700", "\"soon\""));
        try {
            MainActivity activity = Screen.start("app://recentlyplayed");
            assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).contains("Sample Song")));
            // settle waits for no spinner and for the text to stay the same for 1.5 seconds, so
            // the Realm count below sees the finished load.
            Screen.settle(() -> Screen.texts(shown(activity).getView()).toString());
            // Exactly one song is stored: the entry that failed to read left no partial record
            // beside the good one.
            assertEquals(1, Realm.getDefaultInstance().where(RecentlyPlayedSong.class).findAll().size());
        } finally {
            // Restored in finally, so later tests read the unchanged file even when an assertion
            // fails.
            Files.copy(Paths.get("stubs/site/content").resolve(playlist), Paths.get("target/test-site").resolve(playlist), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void callHandsTheOnAirNumberToTheDialer() throws Exception {
        MainActivity activity = home();
        // The device is given telephony and the call permission, so the path that places a call
        // can run.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        Utility.deepLink("app://call", "", activity, null);
        // Screen.dialog skips loading spinners and returns the front dialog that shows text.
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Are you sure you want to call 5550100?"));
        assertTrue(Screen.tap(activity, "OK"));
        assertTrue(Screen.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null));
        Intent call = shadowOf(application).getNextStartedActivity();
        // ACTION_CALL places the call itself, unlike ACTION_DIAL, which only fills in the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        // After the call is handed off, the stream is not playing.
        assertFalse(playing());
    }
}
