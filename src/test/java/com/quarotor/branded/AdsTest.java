/*
 * Drives the app under Robolectric on a fixed 411×891dp screen and checks its ads through the
 * static list AdLoader.requests, where each request is a string starting with its unit path and a
 * space. Tests clear that list right before the step they measure, then poll with Screen.waitFor.
 * Location fixes are set with Device.at and read back from Realm, analytics hits are read from the
 * local server, and a screen's banner is reached through its child ad fragment. Static fill fields
 * are reset in finally blocks, because they outlive a single test and a failure would otherwise
 * leak into the next one.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.MobilePrestitialActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.UserLocation;
import com.quarotor.branded.model.WeatherLocation;
import com.quarotor.branded.view.InternalAdsHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import io.realm.Realm;

// Ads, analytics and the location kept for ad targeting; the ad network is a stand-in that never fills.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AdsTest {

    /**
     * Returns an empty string when no dialog is open, so the polling lambdas can call contains on
     * the result without a null check.
     */
    private static String dialogText() {
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void theLiveMapsFixesAreKeptForAdTargeting() throws Exception {
        // The permission is granted before the activity starts, so the map has it from its first
        // location request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first fix at 0,0 comes before the map opens; every later check looks only for the
        // second fix's coordinates.
        Device.at(0, 0);
        MainActivity activity = Screen.start("app://map");
        assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment));
        Device.at(31.7614, -106.4844);
        // The map has to store a UserLocation row before the next screen's ad request has a
        // location it can carry.
        assertTrue(Screen.waitFor(() -> Realm.getDefaultInstance().where(UserLocation.class).findFirst() != null));
        // the next screen's ad request carries it
        AdLoader.requests.clear();
        assertTrue(Screen.tap(activity, "Sample News"));
        assertTrue(Screen.waitFor(() -> !AdLoader.requests.isEmpty()));
        // The request itself is the failure message, so a mismatch prints the whole request; the
        // coordinates appear with six decimals, 31.7614 as 31.761400.
        assertTrue(AdLoader.requests.get(0), AdLoader.requests.get(0).contains("location=Location[ 31.761400,-106.484400"));
        // the site's analytics got the map's screen view and the location
        assertTrue(Screen.waitFor(() -> analytics().contains("\"screenname\":\"Festival Map Screen\"")
                && analytics().matches("(?s).*\"screenname\":\"Received user location\"[^}]*\"lat\":\"31.7614\".*")));
    }

    /**
     * Fetched again on every call rather than cached, so each poll sees the hits that have arrived
     * since the last one.
     */
    private static String analytics() {
        return Screen.get("http://127.0.0.1/rest/high/api/cogitoergosum");
    }

    @Test
    public void everyThirdScreenAsksForTheMobilePrestitial() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(Screen::loaded));
        // the settings (the sample's mpAdRefresh is 3), as home's pull to refresh downloads them
        Setting.downloadAndImportSettings();
        // Without the stored mpAdRefresh row the navigation counter would not use the sample's
        // value of 3.
        assertTrue(Screen.waitFor(() -> Realm.getDefaultInstance().where(Setting.class).equalTo("settingName", "mpAdRefresh").findFirst() != null));
        // Clearing here means only requests made by the two taps below are counted.
        AdLoader.requests.clear();
        // Any custom-template request now fills with a single "js" asset whose text is the
        // prestitial markup; the later wait for this field to go null shows that the fill was
        // used.
        AdLoader.customTemplateFill = new NativeCustomTemplateAd() {
            public List<String> getAvailableAssetNames() {
                return List.of("js");
            }

            public CharSequence getText(String assetName) {
                return "<p>Sample prestitial</p>";
            }
        };
        try {
            // The trailing space matches the separator after the unit path, so a longer path that
            // merely begins with this one is not counted.
            String prestitial = Utility.buildDFPPath("mobile-prestitial", activity) + " ";
            // home was the first screen: the second asks for nothing, the third asks, and the count starts over
            for (String section : new String[] {"Sample News", "Sample Videos"}) {
                assertTrue(Screen.tap(activity, section));
                assertTrue(Screen.waitFor(Screen::loaded));
                // Counts are cumulative since the clear: 0 after News, the second screen, and 1
                // after Videos, the third.
                assertEquals(section.equals("Sample News") ? 0 : 1, AdLoader.requests.stream().filter(r -> r.startsWith(prestitial)).count());
            }
            // Once the third screen has asked, the counter starts over at 0.
            assertEquals(0, activity.mobilePrestitialNavCount);
            // an ad that fills opens full screen with its script
            assertTrue(Screen.waitFor(() -> AdLoader.customTemplateFill == null));
            Intent shown = shadowOf(activity).getNextStartedActivity();
            assertEquals(MobilePrestitialActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals("<p>Sample prestitial</p>", shown.getStringExtra("nativeAdContent"));
        } finally {
            // Reset even on failure, so later tests get no fill.
            AdLoader.customTemplateFill = null;
        }
    }

    @Test
    public void aSectionsBannersAskWithItsUnitPathAndHideOnNoFill() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(Screen::loaded));
        AdLoader.requests.clear();
        // The tap is retried inside waitFor because it returns false until the menu item is on
        // screen.
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Sample Contests")));
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Sample Local News")));
        // six stories: the sixth row is a list banner
        assertTrue(Screen.waitFor(() -> Screen.texts(activity.getWindow().getDecorView()).contains("Local News Story 6")));
        // At least two requests are expected, the section banner and the list banner in the sixth
        // row.
        assertTrue(Screen.waitFor(() -> AdLoader.requests.size() >= 2));
        // anyMatch is used because the two banners may be requested in either order; the failure
        // message lists every request.
        assertTrue(AdLoader.requests.toString(), AdLoader.requests.stream().anyMatch(r ->
                r.startsWith(Utility.buildDFPPath("categories", activity) + " AdManagerAdRequest{targeting=Bundle[{pos=320a,bottomapp320}]")));
        assertTrue(AdLoader.requests.toString(), AdLoader.requests.stream().anyMatch(r ->
                r.startsWith(Utility.buildDFPPath("category", activity) + " AdManagerAdRequest{targeting=Bundle[{pos=320a,blogrollapp320}]")));
        // no fill: neither shows
        Screen.settle(() -> AdLoader.requests.toString());
        assertTrue(Screen.all(activity.getWindow().getDecorView(), AdManagerAdView.class).isEmpty());
        // the page view went to Parse.ly too (the sample site enables it)
        assertTrue(ShadowLog.getLogsForTag("ParselyTracker").stream().anyMatch(log -> log.msg.contains("url=http://127.0.0.1/category/local-news/")));
    }

    @Test
    public void theSectionsOwnAdHeaderShowsAndFollowsItsLink() throws Exception {
        MainActivity activity = Screen.start("/category/local-news/");
        // The header is added only after the section's ad data loads, so its presence is polled.
        assertTrue(Screen.waitFor(() -> !Screen.all(activity.getWindow().getDecorView(), InternalAdsHeaderView.class).isEmpty()));
        Screen.all(activity.getWindow().getDecorView(), InternalAdsHeaderView.class).get(0).imageView.performClick();
        assertTrue(Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LandingFragment));
        // The server's ads log must record the header click under "internal-header".
        assertTrue(Screen.waitFor(() -> Screen.get("http://127.0.0.1/ads").contains("internal-header")));
    }

    // The banner of the screen shown (its ad fragment's view holds only the ad view).
    private static AdManagerAdView banner(MainActivity activity) {
        // Every step may be null while fragments are swapping, so the helper returns null until
        // the ad fragment has a view.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment ad = shown == null ? null : shown.getChildFragmentManager().findFragmentById(R.id.adView);
        return ad == null || ad.getView() == null ? null : (AdManagerAdView) ((ViewGroup) ad.getView()).getChildAt(0);
    }

    @Test
    public void leavingListenLiveOrTheWeatherDestroysItsBanner() throws Exception {
        MainActivity activity = Screen.start("app://listenlive");
        assertTrue(Screen.waitFor(() -> banner(activity) != null));
        // The reference is kept so its destroyed flag can still be checked after the screen is
        // replaced.
        AdManagerAdView listenLive = banner(activity);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A saved WeatherLocation gives the weather screen a location to show and a banner to
        // load.
        realm.createObject(WeatherLocation.class).setId("79912");
        realm.commitTransaction();
        activity.changeFragment(new WeatherFragment());
        // The new banner has to be a different instance, which proves the old one was not reused.
        assertTrue(Screen.waitFor(() -> listenLive.destroyed && banner(activity) != null && banner(activity) != listenLive));
        AdManagerAdView weather = banner(activity);
        assertTrue(Screen.tap(activity, "Sample News"));
        assertTrue(Screen.waitFor(() -> weather.destroyed));
    }

    @Test
    public void screenViewsShareOneRequestQueue() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(Screen::loaded));
        // Volley's RequestQueue.start creates NetworkDispatcher threads, so a queue created per
        // screen view would raise this count.
        long dispatchers = dispatchers();
        for (String screen : new String[] {"Sample Screen 1", "Sample Screen 2", "Sample Screen 3"}) {
            Analytics.getInstance(activity).trackScreenWithName(screen, null);
        }
        assertTrue(Screen.waitFor(() -> analytics().contains("Sample Screen 3")));
        // An equal count after three hits means they all went through the existing queue.
        assertEquals(dispatchers, dispatchers());
    }

    private static long dispatchers() {
        // NetworkDispatcher is a Thread subclass, so the live threads can be counted by type.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void withLocationServicesOffTheLiveMapSaysSo() throws Exception {
        // Only the GPS provider is switched off, before the map screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Screen.start("app://map");
        // The dialog is identified by its "Find My Friends" text, then checked for the
        // disabled-services message.
        assertTrue(Screen.waitFor(() -> dialogText().contains("Find My Friends")));
        assertTrue(dialogText().contains(activity.getString(R.string.location_services_disabled)));
    }
}
