/*
 * Robolectric tests that start MainActivity against a served copy of the sample site and check the
 * home list, the drawer menu, first-install menu seeding in Realm, link handling across recreation
 * and restarts, pull-to-refresh, and an empty or missing home page. All tests share the file at
 * HOME_PAGE. Some overwrite it with a fixture or delete it, and restoreHomePage copies the sample
 * back after every test, so each later test starts from the sample content. Rows are read through
 * Screen.texts on the ListView found by homeList.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseInstallation;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // The station-site replacement serves this copy of the sample site during the tests (scripts/test.sh).
    private static final Path HOME_PAGE = Paths.get("target/test-site/app-homepage/index.json");
    /**
     * The source copy that restoreHomePage puts back after each test.
     */
    private static final Path SAMPLE_HOME_PAGE = Paths.get("stubs/site/content/app-homepage/index.json");

    @After
    public void restoreHomePage() throws Exception {
        // REPLACE_EXISTING is needed because the file is usually still there. After the tests that
        // delete it, the copy recreates it. Without this step, a later test would see the
        // widget-types fixture, "{}" or no file at all.
        Files.copy(SAMPLE_HOME_PAGE, HOME_PAGE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static ListView homeList(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    @Test
    public void opensToHomePageRowsAndDrawerMenu() throws Exception {
        MainActivity activity = Screen.start(null);
        // Waits until the last sample news row is listed, so the home page has loaded before its
        // rows are read.
        assertTrue(Screen.waitFor(() -> Screen.texts(homeList(activity)).contains("Sample Station News 3")));

        List<String> home = Screen.texts(homeList(activity));
        // Passing home.toString() as the message prints the rows actually shown if the check
        // fails.
        assertTrue(home.toString(), home.containsAll(List.of("Sample Station Lead Story 1", "Sample Station News", "Sample Station News 1")));
        // the alert, the lead stories, the news rows, the promotion and the music rows
        assertEquals(5, homeList(activity).getAdapter().getCount());

        // the home page replaced the first-install menu; the drawer shows it when opened, then its own rows
        activity.mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START);
        ListView drawer = (ListView) activity.mNavigationDrawerFragment.getView();
        assertTrue(Screen.waitFor(() -> Screen.texts(drawer).containsAll(List.of("Sample News", "Sample Videos", "Topics", "On Air", "Listen Live", "Weather"))));
        assertEquals(14 + 4, drawer.getAdapter().getCount());

        // the installation was saved on the local Parse Server
        assertTrue(Screen.waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null));
    }

    /**
     * The h2000dp qualifier gives a 2000dp-tall screen. A ListView only builds views for rows that
     * fit, so this lets every widget row be laid out and read.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void eachWidgetTypeShowsItsRows() throws Exception {
        // Serves the widget-types fixture in place of the sample home page. The @After method
        // restores the sample.
        Files.copy(Paths.get("src/test/resources/widget-types.json"), HOME_PAGE, StandardCopyOption.REPLACE_EXISTING);
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(() -> Screen.texts(homeList(activity)).contains("Main Button")));

        List<String> home = Screen.texts(homeList(activity));
        assertTrue(home.toString(), home.containsAll(List.of("Grid Widget", "Grid Story", "Carousel Story", "Picture Grid",
                "Sample Topic", "Promotion text", "Enter Now", "Alert text", "Main Button")));
        // The fixture's hidden picture must not add its title to any row.
        assertTrue(home.toString(), !home.contains("Hidden Picture Title"));
    }

    @Test
    public void menuIsSeededOnlyOnFirstInstall() {
        BrandedApplication application = (BrandedApplication) RuntimeEnvironment.getApplication();
        // The expected count is the length of the R.array.menu typed array, one seeded MenuItem
        // per entry.
        int seeded = application.getResources().obtainTypedArray(R.array.menu).length();
        Realm realm = Realm.getDefaultInstance();
        assertEquals(seeded, realm.where(MenuItem.class).findAll().size());
        // The "initialInstall" preference set to "1" records that seeding has happened.
        assertEquals("1", application.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getString("initialInstall", null));

        realm.beginTransaction();
        realm.where(MenuItem.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // Running onCreate again with that flag set must not seed again. For example, N seeded
        // items are deleted down to 0 and stay at 0 instead of returning to N.
        application.onCreate();
        assertEquals(0, Realm.getDefaultInstance().where(MenuItem.class).findAll().size());
    }

    @Test
    public void followsLinkHandedInPushOrKeptWhileUpdating() throws Exception {
        // Starts MainActivity as a push would, with a site path as its link.
        ActivityController<MainActivity> controller = Screen.launch("/branded-app-news/");
        MainActivity pushed = controller.get();
        Fragment shown = pushed.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof CategoryFragment);
        assertEquals("http://127.0.0.1/branded-app-news/", shown.getArguments().getString("requestURLString"));
        // recreated (a rotation), the activity keeps the link's screen and does not open it again
        MainActivity recreated = controller.recreate().get();
        Screen.waitFor(() -> true);
        // One back-stack entry means the recreated activity restored the link's screen rather than
        // pushing it a second time.
        assertEquals(1, recreated.getSupportFragmentManager().getBackStackEntryCount());

        // commit() writes synchronously, so the pending link is stored before the next start reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit()
                .putString("pendingDeepLinkURL", "/branded-app-videos/?target=vertical").commit();
        MainActivity restarted = Screen.start(null);
        shown = restarted.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof CategoryFragment);
        // Once followed, the pending link is removed, so a later start does not open it again.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getString("pendingDeepLinkURL", null) == null);
    }

    @Test
    public void pullRefreshesTheStoredHomeAndStopsSpinningWhenTheSiteFails() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(() -> Screen.texts(homeList(activity)).contains("Sample Station News 3")));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // The home page's full URL, which is the key the stored home page is read under.
        String home = Utility.buildBaseUrl(activity) + MainFragment.homeEndpoint;

        // the home page downloaded again takes the place of the stored one
        pull(refresh);
        assertTrue(Screen.waitFor(() -> !refresh.isRefreshing()));
        // After the first pull, a home page is stored under that URL.
        assertNotNull(CarbonHelper.getVertical(home));

        // With the served file deleted, the next download fails. The spinner must still stop.
        Files.delete(HOME_PAGE);
        pull(refresh);
        assertTrue(Screen.waitFor(() -> !refresh.isRefreshing()));
    }

    // as the user's pull ends: the spinner shows and the layout tells its listener
    private static void pull(SwipeRefreshLayout refresh) {
        // setRefreshing(true) only shows the spinner and does not notify the listener. The private
        // mListener field is read by reflection and called directly, as a finished user pull
        // would.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    @Test
    public void emptyOrMissingHomePageLeavesAnEmptyHome() throws Exception {
        // "{}" is valid JSON with no widgets, so the home list must stay at zero rows.
        Files.writeString(HOME_PAGE, "{}");
        MainActivity empty = Screen.start(null);
        assertTrue(Screen.waitFor(Screen::loaded));
        assertEquals(0, homeList(empty).getAdapter().getCount());

        // A missing file is the second case and must also give zero rows, not an error.
        Files.delete(HOME_PAGE);
        MainActivity missing = Screen.start(null);
        assertTrue(Screen.waitFor(Screen::loaded));
        assertEquals(0, homeList(missing).getAdapter().getCount());
    }
}
