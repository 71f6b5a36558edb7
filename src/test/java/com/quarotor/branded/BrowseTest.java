/*
 * Robolectric tests of browsing: drawer sub-menus, a section list that pages as it scrolls,
 * topics, the on-air schedule, the forced-update dialog, privacy consent, YouTube links and
 * refresh timing. Tests shape the server's answers by rewriting files under SITE before or during
 * a run. The @After method copies every file of SAMPLE_SITE back over SITE, so each test starts
 * from the sample content. Shared helpers read the current fragment's texts and tap a text, then
 * wait before the screen is inspected.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.GDPRActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;

import org.json.JSONObject;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

// Browsing jobs: sub-menus, sections, topics, the on-air schedule, the forced update and the privacy consent.
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    // The station-site replacement serves this copy of the sample site during the tests (scripts/test.sh).
    private static final Path SITE = Paths.get("target/test-site");
    /**
     * The unchanged sample content. Helpers read it as their base so that changes never build up
     * across tests.
     */
    private static final Path SAMPLE_SITE = Paths.get("stubs/site/content");

    @After
    public void restoreSite() throws Exception {
        // The walk covers every regular file. Each one is copied to the same relative path under
        // SITE, replacing the file there, and try-with-resources closes the walk's stream.
        try (Stream<Path> files = Files.walk(SAMPLE_SITE)) {
            // Casting the stream's iterator method to Iterable allows a for-each loop, so an
            // IOException from Files.copy can propagate. A forEach lambda could not throw it.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.copy(file, SITE.resolve(SAMPLE_SITE.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> screen(MainActivity activity) {
        return Screen.texts(shown(activity).getView());
    }

    private static boolean tapAndSettle(MainActivity activity, String text) throws Exception {
        boolean tapped = Screen.tap(activity, text);
        // The tap's result is kept, and an always-true wait follows before returning, so callers
        // look at the screen only after the wait.
        Screen.waitFor(() -> true);
        return tapped;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void subMenuRowOpensNestedListThenItsPage() throws Exception {
        MainActivity activity = Screen.start(null);
        // The drawer has to show its menu before any row in it can be tapped.
        assertTrue(Screen.waitFor(() -> Screen.texts(activity.mNavigationDrawerFragment.getView()).contains("Scavenger Hunt")));

        assertTrue(tapAndSettle(activity, "Sample Contests"));
        assertTrue(shown(activity) instanceof SubNavFragment);
        // A row with a nested menu opens a SubNavFragment whose list shows only the children's
        // titles.
        assertEquals(List.of("Sample Local News", "Sample Events"), Screen.texts(((ListView) shown(activity).getView())));

        assertTrue(tapAndSettle(activity, "Sample Events"));
        assertEquals(List.of("Sample Concerts", "Sample DJ"), Screen.texts(((ListView) shown(activity).getView())));

        assertTrue(tapAndSettle(activity, "Sample DJ"));
        // A leaf row's relative href reaches the page fragment as an absolute URL.
        assertEquals("http://127.0.0.1/author/sample-dj/", shown(activity).getArguments().getString("requestURLString"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample DJ hosts the morning show.")));

        // a row with a nested menu and no link opens its menu too
        SubNavFragment menu = new SubNavFragment();
        Bundle arguments = new Bundle();
        // The row has a "nav" array but no "href", so the only thing it can open is its nested
        // menu.
        arguments.putString("menuJSON", "[{\"title\": \"More Events\", \"nav\": [{\"title\": \"Sample DJ\", \"href\": \"/author/sample-dj/\"}]}]");
        menu.setArguments(arguments);
        activity.changeFragment(menu);
        Screen.waitFor(() -> true);
        assertTrue(tapAndSettle(activity, "More Events"));
        assertEquals(List.of("Sample DJ"), Screen.texts(((ListView) shown(activity).getView())));
    }

    // The local news page with more stories on its first page ("Long Story 0", ...).
    private static void localNewsWith(int stories) throws Exception {
        // Reading from SAMPLE_SITE rather than SITE means each call starts from the sample page,
        // so stories are never added twice.
        JSONObject page = new JSONObject(Files.readString(SAMPLE_SITE.resolve("category/local-news/index.json")));
        JSONObject rows = page.getJSONObject("widgets").getJSONObject("local");
        for (int i = 0; i < stories; i++) {
            // The row id string and the numeric id agree: for i = 3 the string is "613" and the id
            // is 610 + 3 = 613.
            rows.getJSONArray("data").put("61" + i);
            rows.getJSONObject("dataDetails").put("61" + i, new JSONObject().put("pinnedLabel", "").put("data", new JSONObject().put("mainData",
                    new JSONObject().put("id", 610 + i).put("title", "Long Story " + i).put("appUrl", "/long-" + i + "/").put("postDateGmt", "2024-01-10 13:45:00 +0000").put("youtubeId", ""))));
        }
        Files.writeString(SITE.resolve("category/local-news/index.json"), page.toString());
    }

    private static void scrollToEnd(ListView list) {
        // canScrollList(1) stays true while there is more content below. Each step scrolls half a
        // list height until the end is reached.
        while (list.canScrollList(1)) {
            list.scrollListBy(list.getHeight() / 2);
        }
    }

    @Test
    public void sectionPageLoadsNextPageWhenScrolledToItsEnd() throws Exception {
        // a first page longer than the screen: the next page waits until the list is scrolled to its end
        localNewsWith(6);

        MainActivity activity = Screen.start("/category/local-news/");
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Long Story 5")));
        // Settling first makes the following negative check meaningful: page 2's "Local News Story
        // 3" must not have loaded before any scroll.
        Screen.settle(() -> screen(activity).toString());
        assertFalse(screen(activity).contains("Local News Story 3"));

        ListView list = activity.findViewById(R.id.listView);
        scrollToEnd(list);
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Local News Story 3", "Local News Story 4"))));
    }

    @Test
    public void nextPageThatFailedIsAskedAgainAtTheNextScrollToTheEnd() throws Exception {
        localNewsWith(6);
        Path nextPage = SITE.resolve("category/local-news/page/2/index.json");
        // Deleting page 2 makes the first request for the next page fail.
        Files.delete(nextPage);
        MainActivity activity = Screen.start("/category/local-news/");
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Long Story 5")));
        ListView list = activity.findViewById(R.id.listView);
        scrollToEnd(list);
        Screen.settle(() -> screen(activity).toString());

        // With the page back in place, scrolling up and then down to the end again must trigger a
        // fresh request for it.
        Files.copy(SAMPLE_SITE.resolve("category/local-news/page/2/index.json"), nextPage);
        list.scrollListBy(-list.getHeight() / 2);
        scrollToEnd(list);
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Local News Story 3")));
    }

    @Test
    public void rowListOfElevenStoriesShowsTheLastAfterItsAdRows() throws Exception {
        // ads take the sixth and twelfth rows, the eleventh story the thirteenth
        localNewsWith(9);
        MainActivity activity = Screen.start("/category/local-news/");
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Long Story 7")));
        assertTrue(screen(activity).contains("Long Story 8"));
    }

    @Test
    public void topicOpensItsTagPage() throws Exception {
        MainActivity activity = Screen.start("/topics-list/");
        assertTrue(shown(activity) instanceof CategoryTopicsFragment);
        // Each topic is followed by its count in parentheses, such as "(1)" for Concerts and "(4)"
        // for Local News.
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Concerts", "(1)", "Local News", "(4)"))));
        // alphabetical
        assertTrue(screen(activity).indexOf("Concerts") < screen(activity).indexOf("Local News"));

        assertTrue(tapAndSettle(activity, "Concerts"));
        assertEquals("http://127.0.0.1/tags/concerts/", shown(activity).getArguments().getString("requestURLString"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Concert Review")));
    }

    @Test
    public void scheduleDayListsItsShowsAndShowOpensItsPage() throws Exception {
        MainActivity activity = Screen.start("/shows/");
        assertTrue(shown(activity) instanceof OnAirScheduleFragment);
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Morning Show") || screen(activity).contains("Sample Weekend Rock")));

        // Tapping the Saturday tab narrows the list to that day's shows, which drops the weekday
        // afternoon show.
        assertTrue(tapAndSettle(activity, "Saturday"));
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Sample Weekend Rock", "10:00 AM"))));
        assertFalse(screen(activity).contains("Sample Afternoon Drive"));

        assertTrue(tapAndSettle(activity, "Sample Weekend Rock"));
        // A show link reaches its fragment with "?target=vertical" added to it.
        assertEquals("http://127.0.0.1/shows/sample-weekend-rock/?target=vertical", shown(activity).getArguments().getString("requestURLString"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Weekend Rock Highlights")));
    }

    @Test
    public void outdatedAppShowsUpdateDialogThatOpensStoreAndKeepsLink() throws Exception {
        // A forced update to 2.3.12 brings up the dialog. The next test shows that 2.3.11 does
        // not.
        Files.writeString(SITE.resolve("app-update.json"), "{\"data\": {\"forceUpdate\": \"1\", \"version\": \"2.3.12\", \"minOSVersion\": \"21\"}}");
        MainActivity activity = Screen.start("/branded-app-news/");
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample News Story 1")));
        // The dialog does not appear while the deep-linked article is shown. It appears only after
        // going back.
        assertNull(Screen.dialog());

        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        Dialog dialog = Screen.dialog();
        assertEquals(List.of("New Update", RuntimeEnvironment.getApplication().getString(R.string.force_update), "Update"), Screen.texts(dialog.getWindow().getDecorView()));
        // The back button leaves the dialog showing, and the link that started the app stays
        // stored under pendingDeepLinkURL.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals("/branded-app-news/", activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getString("pendingDeepLinkURL", null));

        assertTrue(Screen.tap(activity, "Update"));
        assertTrue(Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Tapping "Update" opens the store listing through the market scheme with the app's
        // package id.
        assertEquals("market://details?id=com.quarotor.branded", store.getDataString());
    }

    @Test
    public void noUpdatePromptWhenVersionIsCurrentOrSystemTooOld() throws Exception {
        // In turn these cover a version that is already current, a minimum OS level above the
        // device's, and forceUpdate set to 0. None of them should bring up the dialog.
        for (String data : List.of("{\"forceUpdate\": \"1\", \"version\": \"2.3.11\", \"minOSVersion\": \"21\"}",
                "{\"forceUpdate\": \"1\", \"version\": \"2.4\", \"minOSVersion\": \"99\"}",
                "{\"forceUpdate\": \"0\", \"version\": \"2.4\", \"minOSVersion\": \"21\"}")) {
            Files.writeString(SITE.resolve("app-update.json"), "{\"data\": " + data + "}");
            MainActivity activity = Screen.start(null);
            assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Station News 1")));
            Screen.settle(() -> String.valueOf(Screen.dialog()));
            assertNull(data, Screen.dialog());
            // Finishing the activity means each case runs on a newly started activity.
            activity.finish();
        }
    }

    @Test
    public void privacyConsentIsAskedOnceThenKept() throws Exception {
        JSONObject home = new JSONObject(Files.readString(SAMPLE_SITE.resolve("app-homepage/index.json")));
        // A "gdpr-source" header of "EU" on the home answer makes the app start GDPRActivity.
        Files.writeString(SITE.resolve("app-homepage/index.json"), home.put("headers", new JSONObject().put("gdpr-source", "EU")).toString());
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent consent = nextStarted();
        assertEquals(GDPRActivity.class.getName(), consent.getComponent().getClassName());

        // The consent screen is built from the exact intent the app started. Declining on it
        // finishes the screen and stores the privacy string checked below.
        GDPRActivity gdpr = Robolectric.buildActivity(GDPRActivity.class, consent).setup().get();
        assertTrue(Screen.tap(gdpr, "Decline"));
        assertTrue(gdpr.isFinishing());
        Application application = RuntimeEnvironment.getApplication();
        assertEquals("1YYN", application.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getString("IABUSPrivacy_String", null));

        // the next home answer with the header does not ask again, nor does an American one
        CarbonHelper.parseVertical(home, "http://127.0.0.1/app-homepage/", true, activity);
        home.put("headers", new JSONObject().put("x-us-region-source", "CA"));
        CarbonHelper.parseVertical(home, "http://127.0.0.1/app-homepage/", true, activity);
        assertNull(nextStarted());
    }

    @Test
    public void youtubeLinkOpensTheVideoInTheBrowser() throws Exception {
        MainActivity activity = Screen.start(null);
        Utility.deepLink("app://youtube/abc123", "", activity, null);
        assertEquals("https://www.youtube.com/watch?v=abc123", nextStarted().getDataString());
    }

    @Test
    public void topicsAndScheduleRefreshOnlyAfter150Seconds() throws Exception {
        MainActivity activity = Screen.start("/topics-list/");
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Concerts")));
        Files.writeString(SITE.resolve("topics-list/index.json"), "{\"sections\": [{\"name\": \"Weather\", \"slug\": \"weather\", \"count\": 2, \"taxonomy\": \"category\"}]}");
        // This is the English weekday in lower case, such as "monday". It names both today's shows
        // file and the suffix of the schedule's time key.
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()).toLowerCase();
        Path todaysShows = SITE.resolve("shows/" + today + "/index.json");
        Files.writeString(todaysShows, showsOfTheDay("Sample Night Show"));

        // within 150 seconds the stored rows show; after, the site is asked again
        assertEquals(List.of("Concerts", "Concerts", "Weather"), reopenThenAfter150Seconds(activity, "/topics-list/", "categoryTopics", "Concerts", "Weather"));

        Utility.deepLink("/shows/", "", activity, null);
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Sample Night Show")));
        Files.writeString(todaysShows, showsOfTheDay("Sample Late Show"));
        assertEquals(List.of("Sample Night Show", "Sample Night Show", "Sample Late Show"),
                reopenThenAfter150Seconds(activity, "/shows/", "onAirSchedule" + today, "Sample Night Show", "Sample Late Show"));
    }

    private static String showsOfTheDay(String title) {
        return "{\"widgets\": {\"carbonwidget/showsForTheDay-1\": {\"data\": [\"n\"], \"dataDetails\": {\"n\": {\"title\": \"" + title
                + "\", \"startTime\": \"11:00 PM\", \"url\": \"/shows/night/\"}}}}}";
    }

    // What the screen shows of the old and new rows: now, when opened again at once, and when opened after 150 seconds.
    private static List<String> reopenThenAfter150Seconds(MainActivity activity, String link, String timeKey, String oldRow, String newRow) throws Exception {
        List<String> shown = new ArrayList<>();
        // On pass 0 the screen is read as it is, on pass 1 after an instant reopen, and on pass 2
        // after a reopen that follows moving the time key back 151 seconds, one past the limit.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putLong(timeKey, System.currentTimeMillis() - 151000).commit();
            }
            if (i > 0) {
                Utility.deepLink(link, "", activity, null);
            }
            Screen.settle(() -> screen(activity).toString());
            List<String> texts = screen(activity);
            // Each pass records newRow if it is shown, else oldRow, else "". The caller then
            // compares the three results as a single list.
            shown.add(texts.contains(newRow) ? newRow : texts.contains(oldRow) ? oldRow : "");
        }
        return shown;
    }
}
