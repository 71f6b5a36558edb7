package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.quarotor.branded.activity.MainActivity;
import com.google.android.gms.ads.AdLoader;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.UserLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

// Ads, analytics and the location kept for ad targeting; the ad network is a stand-in that never fills.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AdsTest {

    private static String dialogText() {
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void theLiveMapsFixesAreKeptForAdTargeting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.at(0, 0);
        MainActivity activity = Screen.start("app://map");
        assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment));
        Device.at(31.7614, -106.4844);
        assertTrue(Screen.waitFor(() -> Realm.getDefaultInstance().where(UserLocation.class).findFirst() != null));
        Location targeting = Analytics.getInstance(activity).locationTargetingForDFP();
        assertEquals(31.7614, targeting.getLatitude(), 1e-9);
        assertEquals(-106.4844, targeting.getLongitude(), 1e-9);
        // the site's analytics got the map's screen view and the location
        assertTrue(Screen.waitFor(() -> analytics().contains("\"screenname\":\"Festival Map Screen\"")
                && analytics().matches("(?s).*\"screenname\":\"Received user location\"[^}]*\"lat\":\"31.7614\".*")));
    }

    private static String analytics() {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1/rest/high/api/cogitoergosum").openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void everyThirdScreenAsksForTheMobilePrestitial() throws Exception {
        String setting = Screen.parse("POST", "classes/Setting", "{\"settingName\": \"mpAdRefresh\", \"settingValue\": \"3\"}").getString("objectId");
        try {
            MainActivity activity = Screen.start(null);
            assertTrue(Screen.waitFor(Screen::loaded));
            // the settings, as home's pull to refresh downloads them
            Setting.downloadAndImportSettings();
            assertTrue(Screen.waitFor(() -> Realm.getDefaultInstance().where(Setting.class).equalTo("settingName", "mpAdRefresh").findFirst() != null));
            AdLoader.requestedUnits.clear();
            String prestitial = Utility.buildDFPPath("mobile-prestitial", activity);
            // home was the first screen: the second asks for nothing, the third asks, and the count starts over
            for (String section : new String[] {"Sample News", "Sample Videos"}) {
                assertTrue(Screen.tap(activity, section));
                assertTrue(Screen.waitFor(Screen::loaded));
                assertEquals(section.equals("Sample News") ? 0 : 1, java.util.Collections.frequency(AdLoader.requestedUnits, prestitial));
            }
            assertEquals(0, activity.mobilePrestitialNavCount);
        } finally {
            Screen.parse("DELETE", "classes/Setting/" + setting, null);
        }
    }

    @Test
    public void withLocationServicesOffTheLiveMapSaysSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Screen.start("app://map");
        assertTrue(Screen.waitFor(() -> dialogText().contains("Find My Friends")));
        assertTrue(dialogText().contains(activity.getString(R.string.location_services_disabled)));
    }
}
