/*
 * Robolectric tests that drive MainActivity through the Screen helpers and check both what the
 * pages show and what the stub server stores, which they read back over REST with Screen.parse.
 * Before each test the Parse user is logged out, and after each one the site's app-update.json is
 * restored from the stubs. Most tests start with openSettingsRow, which opens Settings and then
 * one of its rows. Account tests then go through createAccount, which fills in the email, creates
 * the account and waits until the user is saved and Settings is back. Server checks use saved,
 * which polls the server because the app saves in the background.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.AlertChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import io.realm.Realm;

// Settings and what it opens: account and profile, alert channels and the alerts inbox, app updates.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    // Parse keeps its signed-in user across the tests of one run; each test starts as a new install
    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    /**
     * appUpdatesShowsThisVersionAndANewerOne overwrites the served app-update.json, so copying the
     * stub back keeps later tests on the installed version; REPLACE_EXISTING is needed because the
     * target file already exists.
     */
    @After
    public void restoreSite() throws Exception {
        Files.copy(Paths.get("stubs/site/content/app-update.json"), Paths.get("target/test-site/app-update.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The fragment in the main container, which is the page in front; the side menu and dialogs
     * live outside it.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Texts of the page in front only, so checks on the drawer or a dialog read those views
     * through Screen.texts directly.
     */
    private static List<String> screen(MainActivity activity) {
        return Screen.texts(shown(activity).getView());
    }

    // GET from the site replacement
    private static String get(String url) throws Exception {
        // A response that is not a success makes getInputStream throw, so a stub endpoint that is
        // not there fails the test with that exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The path is relative to the stub REST root, for example "users/<objectId>" or
     * "installations/<objectId>", and the request carries no body.
     */
    private static JSONObject parse(String path) throws Exception {
        return Screen.parse("GET", path, null);
    }

    // The server's copy once it holds the key: the app saves in the background, and an object is no longer dirty
    // from the moment its save starts, before the server has it.
    private static JSONObject saved(String path, String key) throws Exception {
        // The one-slot array lets the lambda hand back the last fetch; a failed request counts as
        // not yet and keeps the wait going.
        JSONObject[] found = new JSONObject[1];
        Screen.waitFor(() -> {
            try {
                found[0] = parse(path);
            } catch (Exception e) {
                return false;
            }
            return found[0].has(key);
        });
        // The result of waitFor is not checked, so on timeout this returns the last fetch without
        // the key (or null), and the caller's assertion then fails on it.
        return found[0];
    }

    /**
     * Starts without a link, opens Settings, taps the row and returns; callers check which page
     * the row opened.
     */
    private static MainActivity openSettingsRow(String row) throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.tap(activity, "Settings"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SettingsFragment));
        assertTrue(Screen.tap(activity, row));
        Screen.waitFor(() -> true);
        return activity;
    }

    /**
     * Must be called on the create-account page. Its email-updates switch is tapped off only when
     * emailUpdates is false. The wait needs a server objectId, a user that is no longer dirty and
     * Settings back in front.
     */
    private static void createAccount(MainActivity activity, String email, boolean emailUpdates) throws Exception {
        assertTrue(shown(activity) instanceof AccountCreateFragment);
        Screen.type(activity, "userEditText", email);
        if (!emailUpdates) {
            assertTrue(Screen.tap(activity, "ON"));
        }
        assertTrue(Screen.tap(activity, "Create Account"));
        assertTrue(Screen.waitFor(() -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null
                && !ParseUser.getCurrentUser().isDirty() && shown(activity) instanceof SettingsFragment));
    }

    @Test
    public void createdAccountIsAnAnonymousUserWithTheEmailOnTheServer() throws Exception {
        MainActivity activity = openSettingsRow("Create Account");
        createAccount(activity, "listener@station.example", true);

        // Waiting for emailAddress on the server also covers the anonymous authData, which comes
        // with the same user.
        JSONObject user = saved("users/" + ParseUser.getCurrentUser().getObjectId(), "emailAddress");
        assertEquals("listener@station.example", user.getString("emailAddress"));
        assertTrue(user.getBoolean("emailUpdates"));
        assertTrue(user.getJSONObject("authData").has("anonymous"));
        // The preference key appears once the newsletter signup has gone through; the stub
        // endpoint's reply then lists the subscribed addresses.
        assertTrue(Screen.waitFor(() -> activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).contains("subscribedToSailthru")));
        assertTrue(get("http://127.0.0.1/rest/carbon/api/sailthru/subscribe").contains("listener@station.example"));
        // The installation also gets the email; waiting for it to stop being dirty means its save
        // has started, and saved then waits for the server to hold it.
        assertTrue(Screen.waitFor(() -> "listener@station.example".equals(ParseInstallation.getCurrentInstallation().getString("emailAddress"))
                && !ParseInstallation.getCurrentInstallation().isDirty()));
        assertEquals("listener@station.example",
                saved("installations/" + ParseInstallation.getCurrentInstallation().getObjectId(), "emailAddress").getString("emailAddress"));
        assertTrue(screen(activity).contains("Update Account Profile"));
    }

    @Test
    public void newsletterSignUpOnlyWithEmailUpdates() throws Exception {
        MainActivity activity = openSettingsRow("Create Account");
        createAccount(activity, "quiet@station.example", false);
        // The checks below prove something did not happen, so first let the user's dirty state
        // settle, giving any background signup time to run.
        Screen.settle(() -> String.valueOf(ParseUser.getCurrentUser().isDirty()));
        assertFalse(saved("users/" + ParseUser.getCurrentUser().getObjectId(), "emailUpdates").getBoolean("emailUpdates"));
        assertFalse(activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).contains("subscribedToSailthru"));
        assertFalse(get("http://127.0.0.1/rest/carbon/api/sailthru/subscribe").contains("quiet@station.example"));
    }

    @Test
    public void profileIsShownAndSaved() throws Exception {
        MainActivity activity = openSettingsRow("Create Account");
        createAccount(activity, "profile@station.example", false);
        assertTrue(Screen.tap(activity, "Update Account Profile"));
        // The profile page is filled from the signed-in user, whose email shows once it loads.
        assertTrue(Screen.waitFor(() -> screen(activity).contains("profile@station.example")));

        Screen.type(activity, "nameEditText", "Sample Listener");
        Screen.type(activity, "nicknameEditText", "Sam");
        Screen.type(activity, "cityEditText", "El Paso");
        Screen.type(activity, "zipEditText", "79912");
        Screen.type(activity, "phoneEditText", "555-0199");
        assertTrue(Screen.tap(activity, "Update Profile"));
        // Back on Settings with a clean user means the save has started; saved then waits for the
        // phone field to reach the server.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SettingsFragment && !ParseUser.getCurrentUser().isDirty()));

        JSONObject user = saved("users/" + ParseUser.getCurrentUser().getObjectId(), "phone");
        assertEquals(List.of("Sample Listener", "Sam", "El Paso", "79912", "555-0199"),
                List.of(user.getString("name"), user.getString("nickname"), user.getString("city"), user.getString("zip"), user.getString("phone")));

        // Reopening the profile shows the values read back from the saved user.
        assertTrue(Screen.tap(activity, "Update Account Profile"));
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Sample Listener", "Sam", "El Paso", "79912", "555-0199"))));
    }

    // the phone turns (the screen is made anew), or the user goes home, before the server answers
    @Test
    public void accountIsMadeWhenTheUserLeavesBeforeTheServerAnswers() throws Exception {
        // Two passes with a fresh signed-out launch each. "turned…" recreates the activity as a
        // rotation does, and "away…" pauses and stops it. The last controller is kept so the
        // stopped activity can be brought back after the loop.
        ActivityController<MainActivity> controller = null;
        for (String email : new String[] {"turned@station.example", "away@station.example"}) {
            ParseUser.logOut();
            controller = Screen.launch(null);
            MainActivity activity = controller.get();
            assertTrue(Screen.tap(activity, "Settings"));
            assertTrue(Screen.waitFor(() -> shown(activity) instanceof SettingsFragment));
            assertTrue(Screen.tap(activity, "Create Account"));
            Screen.waitFor(() -> true);
            Screen.type(activity, "userEditText", email);
            assertTrue(Screen.tap(activity, "Create Account"));
            if (email.startsWith("turned")) {
                controller.recreate();
            } else {
                controller.pause().stop();
            }
            assertTrue(Screen.waitFor(() -> ParseUser.getCurrentUser() != null && email.equals(ParseUser.getCurrentUser().getString("emailAddress"))
                    && !ParseUser.getCurrentUser().isDirty()));
            assertEquals(email, saved("users/" + ParseUser.getCurrentUser().getObjectId(), "emailAddress").getString("emailAddress"));
        }
        // Coming back from the home screen after the account was made: Settings is in front again.
        ActivityController<MainActivity> away = controller.start().resume();
        assertTrue(Screen.waitFor(() -> shown(away.get()) instanceof SettingsFragment));
    }

    @Test
    public void badEmailOrMissingNameShowsItsError() throws Exception {
        MainActivity activity = openSettingsRow("Create Account");
        // A malformed address shows an error dialog and creates no Parse user.
        Screen.type(activity, "userEditText", "not-an-address");
        assertTrue(Screen.tap(activity, "Create Account"));
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Email is invalid!"));
        assertEquals(null, ParseUser.getCurrentUser());
        // Closing the dialog and waiting for it to go lets the same page be used for a valid
        // account next.
        Screen.tap(activity, "OK");
        assertTrue(Screen.waitFor(() -> Screen.dialog() == null));

        createAccount(activity, "noname@station.example", false);
        assertTrue(Screen.tap(activity, "Update Account Profile"));
        Screen.waitFor(() -> true);
        // Saving with the name field left empty keeps the profile page open and shows the name
        // error.
        assertTrue(Screen.tap(activity, "Update Profile"));
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Name can't be empty!")));
        assertTrue(shown(activity) instanceof AccountProfileFragment);
    }

    @Test
    public void channelSwitchChangesTheInstallationsChannels() throws Exception {
        MainActivity activity = openSettingsRow("Alert Settings");
        // Each channel row shows its switch state as "[on]" or "[off]"; Breaking News starts on
        // and Contests off.
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Breaking News", "[on]", "Contests", "[off]"))));
        assertTrue(Screen.waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null));
        String installation = "installations/" + ParseInstallation.getCurrentInstallation().getObjectId();
        // Before any tap, the server's installation is already subscribed to BreakingNews.
        assertTrue(Screen.waitFor(() -> channels(installation).contains("BreakingNews")));

        // A tap on a row flips its channel, which is added to or removed from the installation on
        // the server.
        assertTrue(Screen.tap(activity, "Contests"));
        assertTrue(Screen.waitFor(() -> channels(installation).contains("Contests")));
        assertTrue(Screen.tap(activity, "Breaking News"));
        assertTrue(Screen.waitFor(() -> !channels(installation).contains("BreakingNews")));
        // After both taps Breaking News is off and Contests on; in each row the state text comes
        // before the title.
        assertEquals(List.of("[off]", "Breaking News", "[on]", "Contests"), screen(activity));
    }

    /**
     * Gives the channels array as text, "null" when the field is absent and "" when the request
     * fails, so contains checks fail until the server has the channel.
     */
    private static String channels(String installation) {
        try {
            return String.valueOf(parse(installation).optJSONArray("channels"));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void readingAnAlertDropsTheMenusCount() throws Exception {
        MainActivity activity = Screen.start(null);
        // The two alert channels must be stored in Realm before the Alerts page can list its
        // alerts.
        assertTrue(Screen.waitFor(() -> Realm.getDefaultInstance().where(AlertChannel.class).findAll().size() == 2));
        assertTrue(Screen.tap(activity, "Alerts"));
        assertTrue(Screen.waitFor(() -> screen(activity).containsAll(List.of("Sample Road Closure", "Sample Studio Move", "Sample Ticket Giveaway"))));
        ListView drawer = (ListView) activity.mNavigationDrawerFragment.getView();
        // The side menu's Alerts entry counts unread alerts, three before any is opened.
        assertTrue(Screen.waitFor(() -> Screen.texts(drawer).contains("Alerts (3)")));

        // Opening an alert marks it read and shows its category page, so the count drops from 3 to
        // 2.
        assertTrue(Screen.tap(activity, "Sample Studio Move"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof CategoryFragment));
        assertEquals("http://127.0.0.1/category/local-news/", shown(activity).getArguments().getString("requestURLString"));
        assertTrue(Screen.waitFor(() -> Screen.texts(drawer).contains("Alerts (2)")));
    }

    @Test
    public void appUpdatesShowsThisVersionAndANewerOne() throws Exception {
        MainActivity current = openSettingsRow("App Updates");
        // With the stub's version the page says it is the latest, and its first text is the
        // installed version line.
        assertTrue(Screen.waitFor(() -> screen(current).contains("This is the latest version.")));
        assertTrue(screen(current).get(0).startsWith("Version 2.3.11, installed "));

        // Serves a newer, non-forced version; a freshly opened page fetches it, and restoreSite
        // puts the stub back afterwards.
        Files.writeString(Paths.get("target/test-site/app-update.json"), "{\"data\": {\"forceUpdate\": \"0\", \"version\": \"2.4.0\", \"minOSVersion\": \"21\"}}");
        MainActivity outdated = openSettingsRow("App Updates");
        assertTrue(Screen.waitFor(() -> screen(outdated).contains("Version 2.4.0 is available.")));
        assertTrue(Screen.tap(outdated, "Update"));
        // The Update button starts the store listing for the app's package; getNextStartedActivity
        // takes that intent from the application's queue.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.quarotor.branded", store.getDataString());
    }
}
