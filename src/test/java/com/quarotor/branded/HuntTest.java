/*
 * Plays the scavenger hunt end to end under Robolectric against the local Parse server. Tests may
 * adjust the hunt's settings row over REST, and most open the hunt through its link and join with
 * a fresh account. They then work a challenge and check both the screen and the server's rows.
 * sampleHunt reads the settings row before each test and putBackTheSettings writes its columns
 * back afterwards. Device supplies the camera app, the sensors, the GPS fixes, the compass
 * readings and the answers from opened apps; the hunt's state on the device is read from its
 * preferences and from Realm.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.ScavengerHuntChallenge;
import com.quarotor.branded.model.ScavengerHuntCompleted;
import com.quarotor.branded.receiver.ScavengerHuntAlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.realm.Realm;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

// The scavenger hunt on the sample hunt that scripts/servers-start.sh puts in Parse: joining, the challenges, the
// completed screen and the start notification. A test changes the hunt's settings row for itself and puts it back.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = Screen.PageFields.class)
public class HuntTest {

    /**
     * The settings row as the server held it before the test, including its objectId; every change
     * and the put-back address this row.
     */
    private JSONObject settings;

    @Before
    public void sampleHunt() throws Exception {
        // Every test starts signed out, so joining always asks for an account.
        ParseUser.logOut();
        // Registers the camera app and the sensors that the photo and token challenges use.
        Device.setUp();
        // The first row of ScavengerHuntSettings is taken as the hunt's settings.
        settings = Screen.parse("GET", "classes/ScavengerHuntSettings", null).getJSONArray("results").getJSONObject(0);
    }

    @After
    public void putBackTheSettings() throws Exception {
        JSONObject original = new JSONObject();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // objectId, createdAt and updatedAt are kept by the server itself, so only the other
            // columns are sent back.
            if (!key.equals("objectId") && !key.equals("createdAt") && !key.equals("updatedAt")) {
                original.put(key, settings.get(key));
            }
        }
        Screen.parse("PUT", "classes/ScavengerHuntSettings/" + settings.getString("objectId"), original.toString());
    }

    private void change(String columns) throws Exception {
        // columns is the inside of a JSON object: "ageGate": 1, "ageRestriction": 21 is sent as
        // {"ageGate": 1, "ageRestriction": 21}, and the PUT changes only those columns.
        Screen.parse("PUT", "classes/ScavengerHuntSettings/" + settings.getString("objectId"), "{" + columns + "}");
    }

    private static String date(Calendar calendar) {
        // Parse's Date form, with the instant written in ISO-8601 in UTC by Instant.toString.
        return "{\"__type\": \"Date\", \"iso\": \"" + calendar.toInstant() + "\"}";
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String dialogText() {
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    private static SharedPreferences hunt() {
        // The hunt's user id, points and version live in the preferences file named com.quarotor,
        // which is separate from the com.quarotor.branded file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
    }

    private static JSONObject row(String path) throws Exception {
        return Screen.parse("GET", path, null);
    }

    private static JSONArray rows(String className, String where) throws Exception {
        // The where JSON is URL-encoded into the query, and the matching rows come back under
        // results.
        return Screen.parse("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    // Opens the hunt and taps Join, which asks for an account first: creates it with the e-mail.
    private static MainActivity joinWithAnAccount(String email) throws Exception {
        // Fine location is granted up front; tests that want it denied take it away later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Screen.start("app://scavengerhunt");
        // The JOIN NOW tap is retried until the join screen is shown and the button can be tapped.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof JoinScavengerHuntFragment && Screen.tap(activity, "JOIN NOW")));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof AccountCreateFragment));
        Screen.type(activity, "userEditText", email);
        // The screen this leads to depends on the settings (the sign-up form or the challenges),
        // so the caller waits for its own next screen.
        assertTrue(Screen.tap(activity, "Create Account"));
        return activity;
    }

    // Joins with the bypass (no sign-up form); ends on the challenges.
    private static MainActivity join() throws Exception {
        MainActivity activity = joinWithAnAccount("hunter@station.example");
        // With bypassSecondAuth set, the account leads straight to the challenges; the wait also
        // needs the loading to be finished and the sample challenge to be listed.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment && Screen.loaded()
                && Screen.texts(shown(activity).getView()).contains("Find the Secret Word")));
        return activity;
    }

    private static void open(MainActivity activity, String challenge) throws Exception {
        // When the ▲ LIST toggle is showing, it is tapped so that the challenge rows are in view.
        if (Screen.texts(shown(activity).getView()).contains("▲ LIST")) {
            assertTrue(Screen.tap(activity, "▲ LIST"));
        }
        Screen.waitFor(() -> true);
        if (!Screen.tap(activity, challenge)) {
            // a row below the list's height shows once the user scrolls down to it
            ListView list = shown(activity).getView().findViewById(R.id.listView);
            // Selecting the last row scrolls the list to its end, where the sought challenge row
            // then gets laid out.
            list.setSelection(list.getCount() - 1);
            Screen.waitFor(() -> true);
            assertTrue(Screen.tap(activity, challenge));
        }
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntActionFragment));
    }

    // The user allows the permissions the app asked for last, as the system's permission screen answers.
    private static void allow(MainActivity activity) {
        // The request the app made last, as Robolectric recorded it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result intent carries the names and one result for each name. A new int array holds
        // only zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission reads as
        // granted.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
        // Activity's hidden dispatchRequestPermissionsResult is the path the platform uses to
        // deliver the answer, so onRequestPermissionsResult runs as it would on a phone.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
    }

    private static boolean completedOnTheServer(String challenge, int points) {
        try {
            // The hunt user's object id comes from the device; with none saved, the lookup cannot
            // pass.
            String user = hunt().getString("scavengerHuntUser", "");
            // True only when exactly one completion row links the challenge to this hunt user and
            // that user's points equal the expected total. Any error counts as false, so waitFor
            // can keep polling.
            return rows("ScavengerHuntUserChallenges", "{\"challenge\": {\"__type\": \"Pointer\", \"className\": \"ScavengerHuntChallenges\", \"objectId\": \""
                    + challenge + "\"}, \"user\": {\"__type\": \"Pointer\", \"className\": \"ScavengerHuntUser\", \"objectId\": \"" + user + "\"}}").length() == 1
                    && row("classes/ScavengerHuntUser/" + user).optInt("points") == points;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void signUpNeedsTheAgeThenSavesTheProfile() throws Exception {
        // The age gate is on with a limit of 21, which brings up the sign-up form after the
        // account is made.
        change("\"ageGate\": 1, \"ageRestriction\": 21");
        MainActivity activity = joinWithAnAccount("young@station.example");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SignUpScavengerHuntFragment));
        Screen.type(activity, "fullNameTextField", "Sam Young");
        Screen.type(activity, "phoneTextField", "5550101");
        Screen.type(activity, "zipcodeTextField", "79912");
        assertTrue(Screen.tap(activity, "I agree"));

        // 20 years old is too young; 30 is old enough
        for (int age : new int[] {20, 30}) {
            shown(activity).getView().findViewById(R.id.birthdayTextField).performClick();
            DatePickerDialog picker = (DatePickerDialog) Screen.dialog();
            // Picks January 1 of the current year minus the age. For 20 that is twenty years ago
            // this January, still under 21, so PLAY NOW refuses; for 30 the form is accepted.
            picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - age, 0, 1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screen.waitFor(() -> Screen.dialog() == null);
            assertTrue(Screen.tap(activity, "PLAY NOW"));
            if (age == 20) {
                assertTrue(Screen.waitFor(() -> dialogText().contains("you must be 21 years or older")));
                assertTrue(Screen.tap(activity, "OK"));
                Screen.waitFor(() -> Screen.dialog() == null);
            }
        }
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment));
        // The profile is saved on the Parse user's row, and the hunt user saved on the device
        // points back to that user.
        JSONObject user = row("users/" + ParseUser.getCurrentUser().getObjectId());
        assertEquals("Sam Young", user.getString("name"));
        assertEquals("79912", user.getString("zip"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(),
                row("classes/ScavengerHuntUser/" + hunt().getString("scavengerHuntUser", "")).getJSONObject("user").getString("objectId"));
    }

    @Test
    public void aJoinTheServerRefusesSaysSo() throws Exception {
        // bypassSecondAuth skips the sign-up form, so the new account goes straight to creating
        // the hunt user.
        change("\"bypassSecondAuth\": true");
        // the server lets no one create a hunt user (the class is made first to carry the rule)
        Screen.parse("POST", "classes/ScavengerHuntUser", "{}");
        // The class's current permissions are kept so the finally block can restore them.
        JSONObject rules = Screen.parse("GET", "schemas/ScavengerHuntUser", null).getJSONObject("classLevelPermissions");
        // Mapping create to an empty object lets no one create a row. The copy is made through
        // toString, so the saved rules stay untouched.
        Screen.parse("PUT", "schemas/ScavengerHuntUser", new JSONObject().put("classLevelPermissions",
                new JSONObject(rules.toString()).put("create", new JSONObject())).toString());
        try {
            joinWithAnAccount("refused@station.example");
            // The refused join shows a toast and the loading ends, so the user is not left
            // waiting.
            assertTrue(Screen.waitFor(() -> "Unable to join. Try again.".equals(ShadowToast.getTextOfLatestToast()) && Screen.loaded()));
        } finally {
            // Runs even when the assertion fails, so later tests can create hunt users again.
            Screen.parse("PUT", "schemas/ScavengerHuntUser", new JSONObject().put("classLevelPermissions", rules).toString());
        }
    }

    @Test
    public void aChallengeGoneFromTheDeviceOrNoHuntUserLeavesNoOneStuck() throws Exception {
        change("\"bypassSecondAuth\": true");
        MainActivity activity = join();
        // the info window of a marker whose challenge a refresh removed
        ((ScavengerHuntChallengesFragment) shown(activity)).onInfoWindowClick(new Marker(new MarkerOptions().snippet("huntGone")));
        // With the hunt user's id gone from the device, the right code is still submitted; the app
        // must come back to the challenges instead of staying on the action.
        hunt().edit().remove("scavengerHuntUser").commit();
        open(activity, "Find the Secret Word");
        Screen.type(activity, "code", "sample");
        assertTrue(Screen.tap(activity, "SUBMIT CODE  -  10 PTS"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment && Screen.loaded()));
    }

    @Test
    public void rightCodeEarnsThePointsHereAndOnTheServer() throws Exception {
        change("\"bypassSecondAuth\": true");
        MainActivity activity = join();
        open(activity, "Find the Secret Word");
        // A wrong code shows Invalid Code and keeps the action screen open.
        Screen.type(activity, "code", "wrong");
        assertTrue(Screen.tap(activity, "SUBMIT CODE  -  10 PTS"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Invalid Code")));
        assertTrue(Screen.tap(activity, "OK"));
        Screen.waitFor(() -> Screen.dialog() == null);
        Screen.type(activity, "code", "SAMPLE");
        assertTrue(Screen.tap(activity, "SUBMIT CODE  -  10 PTS"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment && Screen.loaded()));
        // The points are stored as a string in the hunt's preferences and also shown in the
        // navbar.
        assertEquals("10", hunt().getString("scavengerHuntPoints", ""));
        assertEquals("10 PTS", activity.scavengerHuntPointsTV.getText().toString());
        // A completed challenge drops out of the list.
        assertFalse(Screen.texts(shown(activity).getView()).contains("Find the Secret Word"));
        // The server is polled, since the completion row and the points can land after the screen
        // has returned.
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntCode", 10)));
    }

    @Test
    public void checkInNeedsTheDeviceWithinTheDistance() throws Exception {
        // hideImHereButton takes the manual override off the too-far dialog, so only the distance
        // decides.
        change("\"bypassSecondAuth\": true, \"hideImHereButton\": 1");
        MainActivity activity = join();
        open(activity, "Check In at the Food Court");
        // 150 ft is 46 m: 60 m north is too far; after 15 s of updates the check-in gives up, with no "I'm here!"
        Device.at(31.7614 + 60 / 111320.0, -106.4844);
        assertTrue(Screen.tap(activity, "CHECK IN  -  10 PTS"));
        // The tap starts the location check; the fix given before it is already too far.
        assertTrue(Screen.waitFor(() -> dialogText().contains("Checking location")));
        // A second fix, still 60 m away, keeps the check failing until it gives up.
        Device.at(31.7614 + 60 / 111320.0, -106.4844);
        assertTrue(Screen.waitFor(() -> dialogText().contains("not close enough")));
        assertFalse(dialogText().contains("I'm here!"));
        assertTrue(Screen.tap(activity, "Try Again"));
        // 30 m is inside the 46 m limit, so the retry completes the check-in.
        Device.at(31.7614 + 30 / 111320.0, -106.4844);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment));
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntCheckIn", 10)));
    }

    @Test
    public void checkInThatSavesTheLocationStillChecksTheDistanceOnceTheLocationIsAllowed() throws Exception {
        change("\"bypassSecondAuth\": true");
        MainActivity activity = join();
        // the check-in also saves where the user is; the location is not allowed yet
        Realm realm = Realm.getDefaultInstance();
        // Sets saveLocation on the device's own copy of the challenge; Realm takes writes only
        // inside a transaction.
        realm.beginTransaction();
        realm.where(ScavengerHuntChallenge.class).equalTo("objectId", "huntCheckIn").findFirst().setSaveLocation(true);
        realm.commitTransaction();
        // With location denied, the check-in tap has to ask for it first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(activity, "Check In at the Food Court");
        assertTrue(Screen.tap(activity, "CHECK IN  -  10 PTS"));
        // Answers the request that the tap made; the location check then goes on without a second
        // tap.
        allow(activity);
        assertTrue(Screen.waitFor(() -> dialogText().contains("Checking location")));
        // A fix right at the check-in point passes the distance check.
        Device.at(31.7614, -106.4844);
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntCheckIn", 10)));
    }

    @Test
    public void photoNeedsOnlyTheCameraAndSaysSoWhenItsFileCannotBeMade() throws Exception {
        change("\"bypassSecondAuth\": true");
        MainActivity activity = join();
        open(activity, "Selfie with the Sample DJ");
        // the camera is allowed, the storage is not; a file stands where the photos' folder goes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File folder = new File(activity.getExternalCacheDir(), "media");
        // A plain file named media stands where the photo folder would be made, so the folder
        // cannot be created.
        assertTrue(folder.createNewFile());
        assertTrue(Screen.tap(activity, "TAKE PHOTO  -  10 PTS"));
        assertTrue(Screen.waitFor(() -> "Please check SD card! Image shot is impossible!".equals(ShadowToast.getTextOfLatestToast())));
        // With the file removed, the folder can be made, and the second tap opens the camera.
        folder.delete();
        assertTrue(Screen.tap(activity, "TAKE PHOTO  -  10 PTS"));
        // The registered camera writes a JPEG into the file the app handed it and returns
        // RESULT_OK.
        assertTrue(Device.answer(activity));
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntPhoto", 10)));
    }

    @Test
    public void arTokenIsCapturedFacingItUpClose() throws Exception {
        change("\"bypassSecondAuth\": true");
        MainActivity activity = join();
        open(activity, "Capture the Sample Token");
        // the location not allowed, the token's map lets go of its compass when the user leaves
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Screen.tap(activity, "FIND THE TOKEN  -  20 PTS"));
        // The token button asks for location, and the test waits for that request before leaving.
        assertTrue(Screen.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        // The map fragment is kept before leaving so its sensor registration can be checked
        // afterwards.
        Fragment map = shown(activity);
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntActionFragment));
        // The check goes through Robolectric's sensor manager, with the map fragment itself as the
        // listener.
        assertFalse(shadowOf(activity.getSystemService(SensorManager.class)).hasListener((SensorEventListener) map));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Screen.tap(activity, "FIND THE TOKEN  -  20 PTS"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntARFragment));
        // 22 m south of the token: within 500 ft to locate it, within 100 ft to capture it
        Device.at(31.7619, -106.4853);
        // LOCATE is enabled once a fix puts the token within locating range.
        assertTrue(Screen.waitFor(() -> shown(activity).getView().findViewById(R.id.locateButton).isEnabled()));
        assertTrue(Screen.tap(activity, "LOCATE"));
        // The camera is granted for the capture screen that LOCATE opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntARCaptureFragment));
        // The capture screen gets a fix of its own at the same spot.
        Device.at(31.7619, -106.4853);
        // facing away, then north to the token (the compass reads magnetic north, 7° east of true north here)
        Device.face(187);
        // A reading of 187° is 180° away from the token's bearing, so CAPTURE stays disabled.
        assertFalse(shown(activity).getView().findViewById(R.id.button).isEnabled());
        // A reading of 7° is true north after the 7° correction, straight at the token.
        Device.face(7);
        assertTrue(Screen.waitFor(() -> shown(activity).getView().findViewById(R.id.button).isEnabled()));
        // two metres east the token lies just west of north (355°): facing 3° east of north, the two straddle 0
        Device.at(31.7619, -106.48528);
        Device.face(187);
        assertFalse(shown(activity).getView().findViewById(R.id.button).isEnabled());
        // A reading of 10° is 3° true after the 7° correction. 3° and 355° are 8° apart across 0,
        // not 352°, so CAPTURE becomes enabled.
        Device.face(10);
        assertTrue(Screen.waitFor(() -> shown(activity).getView().findViewById(R.id.button).isEnabled()));
        // Capturing completes the token for 20 points.
        assertTrue(Screen.tap(activity, "CAPTURE"));
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntToken", 20)));
        assertTrue(Screen.tap(activity, "RETURN TO CHALLENGES"));
        // the token's prize: its landing
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof LandingFragment));
    }

    @Test
    public void lastChallengeOpensTheCompletedScreenWhoseShareSyncsThePoints() throws Exception {
        change("\"bypassSecondAuth\": true");
        // every challenge but the link was completed on this device before
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Seven of the eight challenges are marked done in Realm, leaving only the link.
        for (String done : new String[] {"huntCode", "huntCheckIn", "huntPhoto", "huntTweet", "huntFacebook", "huntInstagram", "huntToken"}) {
            realm.createObject(ScavengerHuntCompleted.class).setObjectId(done);
        }
        realm.commitTransaction();
        // The device's hunt version is set to 1, as the next test shows the server's to be, so the
        // app keeps these completions instead of starting over.
        hunt().edit().putString("scavengerHuntVersion", "1").commit();
        MainActivity activity = joinWithAnAccount("finisher@station.example");
        // Only Read the Lineup is left in the list.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntChallengesFragment
                && Screen.texts(shown(activity).getView()).contains("Read the Lineup")));
        open(activity, "Read the Lineup");
        // Its action opens the lineup category; coming back from it finishes the hunt.
        assertTrue(Screen.tap(activity, "OPEN THE LINEUP  -  5 PTS"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof CategoryFragment));
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ScavengerHuntCompletedFragment));
        assertTrue(Screen.texts(shown(activity).getView()).contains("You completed every challenge. Watch for the winners on air!"));
        // Sharing by text message sends the link challenge and its 5 points to the server.
        assertTrue(Screen.tap(activity, "Text Message"));
        assertTrue(Screen.waitFor(() -> completedOnTheServer("huntLink", 5)));
    }

    @Test
    public void beforeItStartsTheHuntShowsItsTeaserAndItsStartNotifiesAndOpensIt() throws Exception {
        Calendar start = Calendar.getInstance();
        // Two days ahead, so the hunt has not begun yet.
        start.add(Calendar.DAY_OF_YEAR, 2);
        change("\"startDate\": " + date(start));
        MainActivity activity = Screen.start("app://scavengerhunt");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof JoinScavengerHuntFragment && Screen.loaded()
                && Screen.texts(shown(activity).getView()).toString().contains("Begins on")));
        assertTrue(Screen.texts(shown(activity).getView()).toString().contains("The hunt is coming soon."));

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Finds the alarm whose saved intent targets the hunt's alarm receiver; any other alarm is
        // skipped, and the last match is kept.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ScavengerHuntAlarmReceiver.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = scheduled;
            }
        }
        // Compared in whole seconds: the alarm must be set for the start date.
        assertEquals(start.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // The alarm is fired by hand, as AlarmManager would do at that time.
        alarm.operation.send();
        Screen.waitFor(() -> true);
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification is the last one in Robolectric's list.
        Notification started = shown.get(shown.size() - 1);
        assertEquals("\"Sample Fest Scavenger Hunt\" has started!", started.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(started.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainActivity with Parse push data whose url is the hunt's
        // link, the same path a push takes.
        assertEquals("app://scavengerhunt", new JSONObject(tap.getStringExtra("com.parse.Data")).getString("url"));
    }

    @Test
    public void afterItEndsTheHuntIsClosedWithItsSponsorAndFAQs() throws Exception {
        // An end date of now, so by the time the hunt loads it is over.
        change("\"endDate\": " + date(Calendar.getInstance()));
        MainActivity activity = Screen.start("app://scavengerhunt");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof JoinScavengerHuntFragment && Screen.loaded()
                && Screen.texts(shown(activity).getView()).contains("The hunt is over. Thanks for playing!")));
        // A closed hunt offers no join button.
        assertFalse(Screen.texts(shown(activity).getView()).contains("JOIN NOW"));
        // the welcome's sponsor counted its view; the navbar's FAQ button shows the hunt's FAQs
        assertTrue(Screen.waitFor(() -> Screen.get("http://127.0.0.1/ads").contains("hunt-loading")));
        // imageButton is the navbar's FAQ button.
        activity.imageButton.performClick();
        assertTrue(Screen.waitFor(() -> dialogText().contains("How do I earn points?") && dialogText().contains("Contest FAQs")));
    }

    @Test
    public void aNewVersionOfTheHuntStartsThePointsAndChallengesOver() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(ScavengerHuntCompleted.class).setObjectId("huntCode");
        realm.commitTransaction();
        // One completion and 35 points are saved under version 0, which differs from the server's
        // hunt version.
        hunt().edit().putString("scavengerHuntVersion", "0").putString("scavengerHuntPoints", "35").commit();
        MainActivity activity = Screen.start("app://scavengerhunt");
        // Once the app has taken the server's version 1, the points read 0 and the Realm
        // completions are gone.
        assertTrue(Screen.waitFor(() -> "1".equals(hunt().getString("scavengerHuntVersion", ""))));
        assertEquals("0", hunt().getString("scavengerHuntPoints", ""));
        assertEquals(0, Realm.getDefaultInstance().where(ScavengerHuntCompleted.class).findAll().size());
    }
}
