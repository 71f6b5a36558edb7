/*
 * Exercises the podcast features through the UI and the app's services: the playlist and episode
 * lists, the details screen with its compact and full players, downloading, the settings filters
 * kept in Realm, the media notification, saved progress, seek jumps, the switch away from the live
 * stream and Android Auto browsing. Tests reach a known state through podcasts, which waits for
 * the lists from the local test server, and playing, which opens an episode and presses Play
 * Episode until both the app's flag and the ExoPlayer report playing. Several tests rewrite the
 * playlists index the server serves, and restorePlaylists copies the stub back after each test so
 * the next one reads the same data. Playback is read from BrandedApplication's shared player,
 * while PodcastService reports download state and progress by episode address.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollIMAActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.UserPodcastFilter;
import com.quarotor.branded.service.PodcastService;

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
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

// Radio On Demand: playlists and episodes, details, the players, download, settings, notification and Android Auto.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PodcastTest {

    /**
     * Relative to both the stub content folder and the served test-site folder, so the same path
     * names the original and the served copy.
     */
    private static final Path PLAYLISTS = Paths.get("rest/carbon/api/playlists/index.json");
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void restorePlaylists() throws Exception {
        // An @After method runs even when the test fails; REPLACE_EXISTING lets the copy overwrite
        // the edited file.
        Files.copy(Paths.get("stubs/site/content").resolve(PLAYLISTS), Paths.get("target/test-site").resolve(PLAYLISTS), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Texts of the shown fragment only, leaving out the activity's toolbar and a closed side menu;
     * throws NullPointerException when no fragment is shown.
     */
    private static List<String> screen(MainActivity activity) {
        return Screen.texts(shown(activity).getView());
    }

    private static MainActivity podcasts() throws Exception {
        MainActivity activity = Screen.start("app://podcasts");
        // A playlist title plus episodes from two playlists means both playlists have loaded.
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Sample Morning Show Podcast", "Monday Highlights", "Saturday Classics"))));
        return activity;
    }

    private static MainActivity playing(String episode) throws Exception {
        MainActivity activity = podcasts();
        assertTrue(Screen.tap(activity, episode));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastDetailsFragment));
        assertTrue(Screen.tap(activity, "Play Episode"));
        // The app's flag can change as soon as play is asked, while ExoPlayer's isPlaying turns
        // true only once media is ready and playing, so both are awaited.
        assertTrue(Screen.waitFor(() -> BrandedApplication.getContext().isPodcastPlaying() && player().isPlaying()));
        return activity;
    }

    /**
     * The one ExoPlayer the app shares between the live stream and podcasts; it can be null before
     * any playback, which is why some waits check it.
     */
    private static SimpleExoPlayer player() {
        return BrandedApplication.getContext().getmPlayer();
    }

    private Notification.Action notificationButton() {
        // The first action of the first notification, the play and pause toggle.
        return shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().get(0).actions[0];
    }

    @Test
    public void episodePlaysAndTellsItsProgress() throws Exception {
        final List<Double> progress = new ArrayList<>();
        // The receiver is registered before playback, so no progress broadcast is missed; a
        // missing extra is recorded as -1.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getDoubleExtra("progress", -1));
            }
        }, new IntentFilter(PodcastService.BROADCAST_PLAYER_PROGRESS));
        MainActivity activity = playing("Monday Highlights");
        assertTrue(screen(activity).containsAll(List.of("DECEMBER 7, 2026", "Sample Morning Show", "Hour 1")));
        // The latest value must exceed 0.01, so playback has moved past its start; a -1 from a
        // broadcast without the extra fails it.
        assertTrue(Screen.waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1) > 0.01));
        // The address ends in the episode's remote file, so this episode streams rather than
        // playing a download.
        assertTrue(player().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/podcasts/episode-1.m4a"));

        assertTrue(Screen.tap(activity, "Open Player"));
        // Open Player shows the full player as a dialog carrying the episode's title.
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Monday Highlights")));
    }

    @Test
    public void downloadedEpisodeIsMarkedAndPlaysFromItsFile() throws Exception {
        MainActivity activity = podcasts();
        assertTrue(Screen.tap(activity, "Tuesday Highlights"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastDetailsFragment));
        assertTrue(Screen.tap(activity, "Download"));
        // Download state is looked up by the remote address and polled, since the download runs
        // through a started service.
        assertTrue(Screen.waitFor(() -> PodcastService.isPodcastDownloaded("http://127.0.0.1/podcasts/episode-2.m4a")));
        assertTrue(Screen.tap(activity, "Play Episode"));
        // Once downloaded, the player is given a file URI instead of the remote one.
        assertTrue(Screen.waitFor(() -> player() != null && player().getCurrentMediaItem().playbackProperties.uri.getScheme().equals("file")));
        // the back key goes to the screen once no loading spinner takes it
        Screen.settle(() -> screen(activity).toString());
        Screen.back(activity);
        // Back in the list, the episode's date line gains a downloaded marker after a middle dot.
        assertTrue(Screen.waitFor(() -> screen(activity).contains("DECEMBER 8, 2026 \u00b7 DOWNLOADED")));
    }

    @Test
    public void playlistSwitchedOffInSettingsLeavesTheList() throws Exception {
        MainActivity activity = podcasts();
        assertTrue(Screen.tap(activity, "Podcast Settings"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Weekend Rock Podcast")));
        // Tapping the playlist's row in settings toggles its filter, switching it off here.
        assertTrue(Screen.tap(activity, "Sample Weekend Rock Podcast"));
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastsFragment && screen(activity).contains("Monday Highlights")));
        // That playlist's episode is gone from the list while the other playlist's episodes
        // remain.
        assertFalse(screen(activity).contains("Saturday Classics"));
    }

    @Test
    public void newPlaylistGetsAFilterThatIsOnAndARemovedOneLosesIt() throws Exception {
        MainActivity activity = podcasts();
        assertTrue(Screen.tap(activity, "Podcast Settings"));
        Realm realm = Realm.getDefaultInstance();
        // One filter per playlist in the stub index, two in all.
        assertTrue(Screen.waitFor(() -> realm.where(UserPodcastFilter.class).findAll().size() == 2));
        Files.writeString(Paths.get("target/test-site").resolve(PLAYLISTS),
                "{\"playlists\": [{\"_id\": \"morning-show\", \"title\": \"Sample Morning Show Podcast\"}, {\"_id\": \"news\", \"title\": \"Sample News Podcast\"}]}");
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastsFragment));
        assertTrue(Screen.tap(activity, "Podcast Settings"));
        // Opening settings again brings the stored filters in line with the served playlists.
        assertTrue(Screen.waitFor(() -> realm.where(UserPodcastFilter.class).equalTo("playlistId", "news").findAll().size() == 1));
        // A filter made for a new playlist starts enabled.
        assertTrue(realm.where(UserPodcastFilter.class).equalTo("playlistId", "news").findFirst().isEnabled());
        // The dropped playlist's filter is deleted rather than left behind.
        assertEquals(0, realm.where(UserPodcastFilter.class).equalTo("playlistId", "weekend-rock").findAll().size());
    }

    @Test
    public void notificationPausesAndPlaysTheEpisode() throws Exception {
        playing("Saturday Classics");
        assertEquals("notification_pause", application.getResources().getResourceEntryName(notificationButton().getIcon().getResId()));
        notificationButton().actionIntent.send();
        // playWhenReady is checked because isPlaying is also false while buffering, so only
        // playWhenReady shows the pause was taken.
        assertTrue(Screen.waitFor(() -> !BrandedApplication.getContext().isPodcastPlaying() && !player().getPlayWhenReady()));
        assertEquals("notification_play", application.getResources().getResourceEntryName(notificationButton().getIcon().getResId()));
        notificationButton().actionIntent.send();
        assertTrue(Screen.waitFor(() -> BrandedApplication.getContext().isPodcastPlaying() && player().getPlayWhenReady()));
    }

    @Test
    public void progressIsKeptAndPlayingResumesThere() throws Exception {
        application.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit()
                .putFloat("podcastProgress:http://127.0.0.1/podcasts/episode-3.m4a", 0.5f).commit();
        playing("Saturday Classics");
        // A saved fraction of 0.5 must put playback between 60 and 90 seconds in, so a resume from
        // zero fails the first bound.
        assertTrue(Screen.waitFor(() -> player().getCurrentPosition() >= 60000));
        assertTrue(player().getCurrentPosition() < 90000);

        notificationButton().actionIntent.send();
        assertTrue(Screen.waitFor(() -> !BrandedApplication.getContext().isPodcastPlaying()));
        // After the pause, the saved progress equals position over duration within 0.01; for
        // example 75 of 150 seconds saves 0.5.
        assertEquals((double) player().getCurrentPosition() / player().getDuration(), PodcastService.getPodcastProgress("http://127.0.0.1/podcasts/episode-3.m4a"), 0.01);
    }

    @Test
    public void jumpsStopAtTheEpisodesEnds() throws Exception {
        MainActivity activity = playing("Sunday Deep Cuts");
        assertTrue(Screen.tap(activity, "Open Player"));
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        // A backward jump near the start stops at zero instead of going negative, leaving the
        // position under 5 seconds.
        assertTrue(Screen.tap(activity, "Jump Backward"));
        assertTrue(Screen.waitFor(() -> player().getCurrentPosition() < 5000));

        // At 100 seconds the forward jump reaches past the end of this episode, so playback ends.
        player().seekTo(100000);
        assertTrue(Screen.tap(activity, "Jump Forward"));
        assertTrue(Screen.waitFor(() -> !BrandedApplication.getContext().isPodcastPlaying()));
        // An episode played to its end saves progress 0, not 1, so the next play starts over.
        assertEquals(0, PodcastService.getPodcastProgress("http://127.0.0.1/podcasts/episode-4.m4a"), 0.001);
        // played to its end, it plays again from its start
        notificationButton().actionIntent.send();
        // Play after the end starts again within the first 10 seconds.
        assertTrue(Screen.waitFor(() -> player().isPlaying() && player().getCurrentPosition() < 10000));
    }

    @Test
    public void detailsComeBackWithOnePlayerAndOutliveTheirDownload() throws Exception {
        MainActivity activity = podcasts();
        assertTrue(Screen.tap(activity, "Tuesday Highlights"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastDetailsFragment));
        // Leaving details through a deep link and popping back rebuilds the details view.
        com.quarotor.branded.helper.Utility.deepLink("app://recentlyplayed", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof RecentlyPlayedFragment));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastDetailsFragment && shown(activity).getView() != null));
        // Exactly one compact player among the child fragments: coming back does not add a second.
        assertEquals(1, shown(activity).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PodcastPlayerCompactFragment).count());

        // the user leaves before the download ends
        assertTrue(Screen.tap(activity, "Download"));
        // Leaving the details while the download runs; the download must still finish once its
        // screen is gone.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Screen.waitFor(() -> PodcastService.isPodcastDownloaded("http://127.0.0.1/podcasts/episode-2.m4a")));
        // settle lets any late callbacks from the finished download run against the departed
        // screen.
        Screen.settle(() -> screen(activity).toString());
    }

    @Test
    public void episodeWithoutImageLeavesNoImageInARecycledRow() throws Exception {
        MainActivity activity = podcasts();
        // The first visible ListView in the shown fragment holds the episode rows.
        ListView list = Screen.all(shown(activity).getView(), ListView.class).get(0);
        int withImage = -1, without = -1;
        // Rows that are not Podcast objects are skipped; a title not found leaves its index at -1,
        // and the lookups below then fail.
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Podcast) {
                if (((Podcast) row).getTitle().equals("Tuesday Highlights")) withImage = i;
                if (((Podcast) row).getTitle().equals("Monday Highlights")) without = i;
            }
        }
        Realm realm = Realm.getDefaultInstance();
        // Realm objects can only be changed inside a write transaction.
        realm.beginTransaction();
        ((Podcast) list.getItemAtPosition(without)).setImageURL("");
        realm.commitTransaction();
        // A null convertView makes a fresh row, which loads the image of the episode that has one.
        View row = list.getAdapter().getView(withImage, null, list);
        ImageView image = row.findViewById(R.id.rowImageView);
        assertTrue(Screen.waitFor(() -> image.getDrawable() != null));
        // Handing that row back as convertView for the episode with an empty image address reuses
        // its ImageView, which must then be cleared, not keep the old image.
        list.getAdapter().getView(without, row, list);
        assertNull(image.getDrawable());
    }

    @Test
    public void podcastStopsTheLiveStream() throws Exception {
        MainActivity activity = Screen.start("app://listenlive");
        assertTrue(Screen.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null));
        // The live stream waits for the IMA pre-roll, so that activity is built from the recorded
        // intent to let the stream start.
        Robolectric.buildActivity(PreRollIMAActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        assertTrue(Screen.waitFor(() -> BrandedApplication.getContext().isPlaying()
                && BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE));

        // The link names a playlist and an episode; the app may land on the list or go straight to
        // the details.
        com.quarotor.branded.helper.Utility.deepLink("app://podcasts/?playlistId=morning-show&itemId=episode-1", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastsFragment || shown(activity) instanceof PodcastDetailsFragment));
        // the episode is known once the list has loaded it
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).contains("Monday Highlights")));
        // When the link stops on the list, the episode is opened by tapping its row.
        if (!(shown(activity) instanceof PodcastDetailsFragment)) {
            assertTrue(Screen.tap(activity, "Monday Highlights"));
        }
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof PodcastDetailsFragment));
        assertTrue(Screen.tap(activity, "Play Episode"));
        assertTrue(Screen.waitFor(() -> BrandedApplication.getContext().isPodcastPlaying() && player() != null && player().isPlaying()));
        // The shared player now belongs to podcasts and plays the episode's address in place of
        // the stream.
        assertEquals(BrandedApplication.PlayerType.PODCASTS, BrandedApplication.getContext().getCurrentPlayer());
        assertTrue(player().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/podcasts/episode-1.m4a"));
    }

    @Test
    public void androidAutoBrowsesPodcastsAndPlaysAnEpisodeWithItsJumps() throws Exception {
        podcasts();
        MediaBrowserCompat car = Car.connect();
        List<MediaBrowserCompat.MediaItem> root = Car.children(car, car.getRoot());
        // The second root item is Podcasts; the first is the listen live entry.
        assertEquals("Podcasts", root.get(1).getDescription().getTitle().toString());
        // The car browses by media id, one level at a time: root, then playlists, then episodes.
        List<MediaBrowserCompat.MediaItem> playlists = Car.children(car, root.get(1).getMediaId());
        assertEquals("Sample Morning Show Podcast", playlists.get(0).getDescription().getTitle().toString());
        List<MediaBrowserCompat.MediaItem> episodes = Car.children(car, playlists.get(0).getMediaId());
        assertEquals("Tuesday Highlights", episodes.get(0).getDescription().getTitle().toString());

        Car.controls(car).onPlayFromMediaId(episodes.get(0).getMediaId(), null);
        assertTrue(Screen.waitFor(() -> BrandedApplication.getContext().isPodcastPlaying() && player().isPlaying()));
        assertTrue(player().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/podcasts/episode-2.m4a"));
        long before = player().getCurrentPosition();
        // The custom action name must match what the app's media session handles; the position
        // must then be at least 30 seconds past where it was.
        Car.controls(car).onCustomAction("jumpForward30", null);
        assertTrue(Screen.waitFor(() -> player().getCurrentPosition() >= before + 30000));
    }
}
