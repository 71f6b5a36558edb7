package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Landing pages and coupons (claimed on the server, by place), my coupons, and the event map, on the tests' own
// Parse rows (the map on the sample rows that scripts/servers-start.sh puts in).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LandingTest {

    /**
     * Logging out first matters for open: with signUp it waits for AccountCreateFragment, which it
     * expects to appear when no user is signed in.
     */
    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    /**
     * Null before the first fragment transaction. Callers only test it with instanceof, so null
     * simply fails the check instead of throwing.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Gives "" when no dialog is up, so the contains() checks in waitFor lambdas return false
     * rather than throwing.
     */
    private static String dialogText() {
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    /**
     * A Parse Date value at midnight UTC on the first of January; date(2020) gives an iso of
     * "2020-01-01T00:00:00.000Z".
     */
    private static String date(int year) {
        return "{\"__type\": \"Date\", \"iso\": \"" + year + "-01-01T00:00:00.000Z\"}";
    }

    // A Landing row of the test's own, with the given columns; its objectId.
    private static String landing(String title, String columns) throws Exception {
        // "t" plus the first 9 hex characters of a dash-free UUID makes a 10-character id, so each
        // test reads back its own row by id.
        String id = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 9);
        // columns is wrapped in braces, so it must be bare comma-separated JSON members. objectId
        // and landingTitle are put after parsing, so they overwrite any value of the same key in
        // columns.
        Screen.parse("POST", "classes/Landing", new JSONObject("{" + columns + "}").put("objectId", id).put("landingTitle", title)
                .put("landingDescription", "About " + title).toString());
        return id;
    }

    // A coupon running from 2020 to 2099.
    private static String coupon(String title, String columns) throws Exception {
        return landing(title, "\"landingURL\": \"app://coupon\", \"landingButtonText\": \"Claim Coupon\", \"couponButtonText\": \"Redeemed\", \"couponInstructions\": \"Show it.\", "
                + "\"couponStartDate\": " + date(2020) + ", \"couponEndDate\": " + date(2099) + ", \"couponCountDownTimeInSeconds\": 600, " + columns);
    }

    /**
     * Set by every call to open and kept between tests. The resume test uses it to pause and
     * resume the activity it just opened.
     */
    private static ActivityController<MainActivity> controller;

    // Opens the landing page; with an account, signs up first, as the page asks for it.
    private static MainActivity open(String id, String title, boolean signUp) throws Exception {
        // With signUp, the account screen comes first. After typing the email and tapping Create
        // Account, the landing still has to load, so the wait below checks both the fragment type
        // and the title text.
        controller = Screen.launch("app://landing/" + id);
        MainActivity activity = controller.get();
        if (signUp) {
            assertTrue(Screen.waitFor(() -> shown(activity) instanceof AccountCreateFragment));
            Screen.type(activity, "userEditText", "coupons@station.example");
            assertTrue(Screen.tap(activity, "Create Account"));
        }
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof LandingFragment && Screen.texts(shown(activity).getView()).contains(title)));
        return activity;
    }

    private static void claim(MainActivity activity) throws Exception {
        // The button shows its label in capitals, while the dialog title keeps "Claim Coupon".
        // Tapping "Yes" confirms the claim.
        assertTrue(Screen.tap(activity, "CLAIM COUPON"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Claim Coupon")));
        assertTrue(Screen.tap(activity, "Yes"));
    }

    private static int remaining(String id) throws Exception {
        // Reads couponsRemaining from the server row, not from the screen, so it shows what the
        // claim did on the server.
        return Screen.parse("GET", "classes/Landing/" + id, null).getInt("couponsRemaining");
    }

    private static JSONArray claims(String id) throws Exception {
        // A where query, with its JSON URL-encoded, that filters LandingCouponClaimed rows by
        // landingObjectId. It returns the results array.
        return Screen.parse("GET", "classes/LandingCouponClaimed?where=" + URLEncoder.encode("{\"landingObjectId\":\"" + id + "\"}", "UTF-8"), null)
                .getJSONArray("results");
    }

    @Test
    public void landingButtonFollowsItsLink() throws Exception {
        String id = landing("Sample Lineup", "\"landingURL\": \"app://coupons\", \"landingButtonText\": \"See Coupons\"");
        MainActivity activity = open(id, "Sample Lineup", false);
        List<String> texts = Screen.texts(shown(activity).getView());
        assertTrue(texts.contains("Sample Lineup"));
        assertTrue(texts.contains("About Sample Lineup"));
        // landingButtonText "See Coupons" is tapped as "SEE COUPONS", so the button shows its text
        // in capitals.
        assertTrue(Screen.tap(activity, "SEE COUPONS"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof LandingCouponsFragment));
    }

    @Test
    public void couponClaimedWithoutLocationIsOnTheServerAndStaysClaimed() throws Exception {
        // Bypassing location verification lets the claim go through with no location permission or
        // fix. Three remaining shows as "3 AVAILABLE COUPONS".
        String id = coupon("Test Coffee", "\"couponsRemaining\": 3, \"couponBypassLocationVerification\": true");
        MainActivity activity = open(id, "Test Coffee", true);
        assertTrue(Screen.texts(shown(activity).getView()).contains("3 AVAILABLE COUPONS"));
        claim(activity);
        // With the 600-second countdown from coupon, the clock reads 00:09: within the first
        // minute after the claim.
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).toString().contains("This Coupon Expires In: 00:09:")));
        // The server rows change asynchronously. Exceptions while polling count as "not yet", so
        // waitFor keeps trying instead of failing.
        assertTrue(Screen.waitFor(() -> {
            try {
                return remaining(id) == 2 && claims(id).length() == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // The claim row points at the signed-up user and stores the email typed during sign-up.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), claims(id).getJSONObject(0).getJSONObject("user").getString("objectId"));
        assertEquals("coupons@station.example", claims(id).getJSONObject(0).getString("email"));

        // cancel asks, then leaves; my coupons lists it claimed, and it opens on its countdown without a new claim
        assertTrue(Screen.tap(activity, "CANCEL COUPON"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Cancel Coupon")));
        assertTrue(Screen.tap(activity, "Yes"));
        assertTrue(Screen.waitFor(() -> !(shown(activity) instanceof LandingFragment)));
        // The result is not asserted. This only waits for the cancel dialog to close before
        // tapping the Coupons tab.
        Screen.waitFor(() -> Screen.dialog() == null);
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Coupons")));
        // The claimed entry appears above the "Available Coupons" heading, so the list shows the
        // coupon as claimed.
        assertTrue(Screen.waitFor(() -> Screen.loaded() && Screen.texts(shown(activity).getView()).indexOf("Test Coffee")
                < Screen.texts(shown(activity).getView()).indexOf("Available Coupons")));
        assertTrue(Screen.tap(activity, "Test Coffee"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof LandingFragment
                && Screen.texts(shown(activity).getView()).toString().contains("This Coupon Expires In")));
        // Lets pending work finish before reading the server. The unchanged counts, 2 remaining
        // and 1 claim, show that reopening the coupon did not claim it again.
        Screen.settle(() -> "");
        assertEquals(2, remaining(id));
        assertEquals(1, claims(id).length());
    }

    // The countdown's seconds on screen, -1 when none shows.
    private static int countdown(MainActivity activity) {
        // Reads HH:MM:SS after "Expires In: "; for example "00:29:45" gives 0*3600 + 29*60 + 45 =
        // 1785 seconds.
        Matcher clock = Pattern.compile("Expires In: (\\d\\d):(\\d\\d):(\\d\\d)").matcher(Screen.texts(shown(activity).getView()).toString());
        return clock.find() ? Integer.parseInt(clock.group(1)) * 3600 + Integer.parseInt(clock.group(2)) * 60 + Integer.parseInt(clock.group(3)) : -1;
    }

    @Test
    public void lastCouponOnTheDefaultHalfHourStaysClaimedAndKeepsItsPaceWhenTheScreenResumes() throws Exception {
        String id = coupon("Test Tea", "\"couponsRemaining\": 1, \"couponBypassLocationVerification\": true");
        // The countdown is set to 0 after the row is created. The wait for a clock above 29*60 =
        // 1740 seconds then shows the claim running on a half-hour clock instead.
        Screen.parse("PUT", "classes/Landing/" + id, "{\"couponCountDownTimeInSeconds\": 0}");
        MainActivity activity = open(id, "Test Tea", true);
        claim(activity);
        assertTrue(Screen.waitFor(() -> countdown(activity) > 29 * 60));
        assertTrue(Screen.waitFor(() -> {
            try {
                // The only coupon is now taken. The resume below must keep the claim even though
                // remaining is 0.
                return remaining(id) == 0;
            } catch (Exception e) {
                return false;
            }
        }));
        // the screen resumes: the claim holds, though none is left, and its clock ticks once a second
        controller.pause().resume();
        // Settles on the dialog text, then requires that no dialog, such as the expired one,
        // appeared on resume.
        Screen.settle(LandingTest::dialogText);
        assertEquals("", dialogText());
        int before = countdown(activity);
        // Waits 4 seconds of wall time. The clock may drop by at most 5 seconds in that span, so
        // it does not run faster than once a second. before must still exceed 28*60 = 1680
        // seconds.
        long end = System.currentTimeMillis() + 4000;
        Screen.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(before > 28 * 60 && before - countdown(activity) <= 5);
    }

    @Test
    public void locatedCouponWaitsForTheDeviceWithinItsCheckInDistance() throws Exception {
        // Location permission is granted because this coupon has no bypass, so the claim has to
        // wait for a device position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the GPS is on, the device far away
        Device.at(0, 0);
        // An unlimited coupon shows no "AVAILABLE COUPONS" count, and its couponsRemaining of 5
        // must survive a claim.
        String id = coupon("Test Shirt", "\"couponsUnlimited\": true, \"couponsRemaining\": 5, \"couponCheckInDistanceInFeet\": 150, "
                + "\"couponLocationLat\": 31.7619, \"couponLocationLon\": -106.485");
        MainActivity activity = open(id, "Test Shirt", true);
        assertFalse(Screen.texts(shown(activity).getView()).toString().contains("AVAILABLE COUPONS"));
        claim(activity);
        // The claim holds at the verifying dialog while the device is at 0,0, thousands of
        // kilometres away.
        assertTrue(Screen.waitFor(() -> dialogText().contains("Verifying Coupon")));

        // 150 ft is 46 m: 60 m north is too far, 30 m is near enough
        Device.at(31.7619 + 60 / 111320.0, -106.485);
        // Gives the app time to see the 60 m position. It must still be verifying and must not
        // have written any claim row.
        Screen.settle(() -> "");
        assertTrue(dialogText().contains("Verifying Coupon"));
        assertEquals(0, claims(id).length());
        // 30/111320 of a degree north is about 30 m, inside the 46 m limit, so verification passes
        // and the countdown appears.
        Device.at(31.7619 + 30 / 111320.0, -106.485);
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).toString().contains("This Coupon Expires In")));
        assertTrue(Screen.waitFor(() -> {
            try {
                return claims(id).length() == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        // an unlimited coupon's count stays
        assertEquals(5, remaining(id));
    }

    @Test
    public void exhaustedCouponSaysExpiredAndGoesBack() throws Exception {
        // With none remaining, opening the coupon shows the expired dialog instead of the claim
        // button, and OK leaves the landing.
        String id = coupon("Test Gone", "\"couponsRemaining\": 0, \"couponBypassLocationVerification\": true");
        MainActivity activity = open(id, "Test Gone", true);
        assertTrue(Screen.waitFor(() -> dialogText().contains("Coupon has expired")));
        assertTrue(Screen.tap(activity, "OK"));
        assertTrue(Screen.waitFor(() -> !(shown(activity) instanceof LandingFragment)));
    }

    @Test
    public void myCouponsListsTheAvailableOnesAndAChallengesCouponAsksToPlayIt() throws Exception {
        // Test Later starts in 2098, so it is not yet running and must be missing from the list.
        // Test Prize is the landing named by a ScavengerHuntChallenges row.
        coupon("Test Available", "\"couponsRemaining\": 5");
        landing("Test Later", "\"landingURL\": \"app://coupon\", \"couponStartDate\": " + date(2098) + ", \"couponEndDate\": " + date(2099)
                + ", \"couponsUnlimited\": true");
        String prize = coupon("Test Prize", "\"couponsUnlimited\": true");
        Screen.parse("POST", "classes/ScavengerHuntChallenges", new JSONObject().put("landingId", prize).put("challengeTitle", "Test Trail").toString());

        MainActivity activity = Screen.start("app://coupons");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof LandingCouponsFragment && Screen.loaded()
                && Screen.texts(shown(activity).getView()).contains("Test Prize")));
        List<String> texts = Screen.texts(shown(activity).getView());
        // With nothing claimed, the "No claimed coupons" placeholder comes before the available
        // coupons.
        assertTrue(texts.indexOf("No claimed coupons") < texts.indexOf("Test Available"));
        assertFalse(texts.contains("Test Later"));
        assertTrue(Screen.tap(activity, "Test Prize"));
        // Tapping a coupon tied to a challenge asks the user to play that challenge instead of
        // opening the coupon.
        assertTrue(Screen.waitFor(() -> dialogText().contains("Play the Test Trail challenge to earn this coupon.")));
    }

    // The map that the map screen's map fragment hands on.
    private static GoogleMap map(MainActivity activity) throws Exception {
        // A one-element array lets the getMapAsync callback hand the map out of the lambda. If the
        // map never becomes ready, this returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown(activity).getChildFragmentManager().findFragmentById(R.id.festival_map)).getMapAsync(ready -> map[0] = ready);
        Screen.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static MainActivity openMap(String link) throws Exception {
        // Waits for "Sample Tire Shop", one of the sample rows, so the list has loaded before any
        // test reads it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Screen.start(link);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof MapFragment && Screen.loaded()
                && Screen.texts(shown(activity).getView()).contains("Sample Tire Shop")));
        return activity;
    }

    @Test
    public void mapShowsLandmarksAndSponsorsAndCentresOnARow() throws Exception {
        MainActivity activity = openMap("app://map");
        GoogleMap map = map(activity);
        List<String> texts = Screen.texts(shown(activity).getView());
        // The list shows the landmarks first, then the sponsors, each group in the order asserted.
        assertEquals(List.of("Food Court", "Main Stage", "Sample Cafe", "Sample Tire Shop"),
                texts.subList(texts.indexOf("Food Court"), texts.indexOf("Sample Tire Shop") + 1));
        // Two polygons are drawn, while markers exist only for the two sponsors; the landmarks get
        // none.
        assertEquals(2, map.getPolygons().size());
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getTitle());
        }
        assertEquals(List.of("Sample Cafe", "Sample Tire Shop"), markers);
        assertTrue(map.isMyLocationEnabled());

        // the middle of the landmarks' outlines, at the hunt settings' zoom
        assertEquals(31.7617, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-106.48485, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // Tapping a landmark in the list moves the camera to that landmark's point. Tapping a
        // sponsor moves it to the sponsor's exact position, compared through LatLng.toString.
        assertTrue(Screen.tap(activity, "Food Court"));
        assertEquals(31.7614, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-106.4844, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(Screen.tap(activity, "Sample Cafe"));
        assertEquals(new LatLng(31.7614, -106.4852).toString(), map.getCameraPosition().target.toString());

        // full screen hides the list; a sponsor's marker opens its click-through
        View list = shown(activity).getView().findViewById(R.id.listView);
        // The full-screen button toggles the list: the first click hides it (GONE), the second
        // shows it again.
        shown(activity).getView().findViewById(R.id.fullScreenButton).performClick();
        assertEquals(View.GONE, list.getVisibility());
        shown(activity).getView().findViewById(R.id.fullScreenButton).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Markers come in the order asserted above, so index 1 is Sample Tire Shop. Its tap starts
        // an activity whose data is the sponsor's link.
        map.tapMarker(map.getMarkers().get(1));
        Screen.waitFor(() -> true);
        assertEquals(Uri.parse("https://tires.example/"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void compassTurnsBeforeTheMapIsReadyAndStopsWhenTheUserLeaves() throws Exception {
        Device.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty link starts on the default screen, from which the Event Map tab opens the map.
        MainActivity activity = Screen.start("");
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Event Map")));
        // Running pending transactions lets the cast below see the MapFragment at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        MapFragment map = (MapFragment) shown(activity);
        // the compass turns on, and the phone turns, before the map is ready
        assertTrue(Screen.tap(activity, "Compass"));
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // A rotation-vector event with values 0, 0, 0, 1 is sent before the map rows have loaded.
        // The screen must take it without waiting for the map.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] {0, 0, 0, 1}).build());
        assertTrue(Screen.waitFor(() -> Screen.loaded() && Screen.texts(map.getView()).contains("Sample Tire Shop")));
        // The MapFragment itself is the sensor listener. It stays registered while shown, and
        // leaving to Alerts must unregister it.
        assertTrue(shadowOf(sensors).hasListener(map));
        assertTrue(Screen.tap(activity, "Alerts"));
        assertTrue(Screen.waitFor(() -> !(shown(activity) instanceof MapFragment)));
        assertFalse(shadowOf(sensors).hasListener(map));
    }

    @Test
    public void mapLinkCentresOnItsPlace() throws Exception {
        // A map link with latitude and longitude centres exactly on that point at zoom 20, instead
        // of the landmarks' middle at zoom 16.
        MainActivity activity = openMap("app://map?latitude=31.75&longitude=-106.49");
        GoogleMap map = map(activity);
        assertEquals(new LatLng(31.75, -106.49).toString(), map.getCameraPosition().target.toString());
        assertEquals(20, map.getCameraPosition().zoom, 0);
    }
}
