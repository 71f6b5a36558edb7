/*
 * Weather tests drive MainActivity through the weather settings screen and the weather screen.
 * They read the texts of whichever fragment fills R.id.container, and check what ends up stored in
 * Realm as WeatherLocation and WeatherForecast. Expected forecast values are fetched from the same
 * URL template the app uses, so the assertions follow whatever the served data holds.
 * Stored-forecast reuse is controlled through the "lastModifiedWeatherDate" preference. The dialog
 * choices are reached by pressing back on the settings screen, then tapping a button by its label.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.WeatherForecast;
import com.quarotor.branded.model.WeatherLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

// The weather job: choosing the location (zip, the station's, the device's) and the forecast of the saved one.
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The fragment currently filling the activity's container view.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * All texts under the shown fragment's view. Several tests rely on their order, reading index
     * 0 as the current temperature.
     */
    private static List<String> screen(MainActivity activity) {
        return Screen.texts(shown(activity).getView());
    }

    private static JSONObject forecastOf(String zip) throws Exception {
        // Replaces %ZIP% in the app's own forecast URL string, so "98101" gives the same request
        // the app makes for Seattle.
        String url = RuntimeEnvironment.getApplication().getString(R.string.weather_forecast_url).replace("%ZIP%", zip);
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * On the settings screen, back opens the location-choice dialog. The test waits for it, then
     * taps the button with the given label.
     */
    private static void chooseFromDialog(MainActivity activity, String button) throws Exception {
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        assertTrue(Screen.tap(activity, button));
    }

    @Test
    public void searchedZipIsSavedAndItsForecastShows() throws Exception {
        MainActivity activity = Screen.start("app://weather");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));

        assertTrue(Screen.type(activity, "searchView", "98101"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Seattle, WA")));
        assertTrue(Screen.tap(activity, "Seattle, WA"));
        JSONObject forecast = forecastOf("98101");
        // Day cards are labelled with the first three letters of dayOfWeek in upper case, and
        // start at index 1, the day after index 0. For example, "Tuesday" becomes "TUE".
        String firstDay = forecast.getJSONObject("v3-wx-forecast-daily-10day").getJSONArray("dayOfWeek").getString(1).substring(0, 3).toUpperCase();
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherFragment && screen(activity).contains(firstDay)));

        List<String> texts = screen(activity);
        assertTrue(texts.toString(), texts.contains(forecast.getJSONObject("v3-wx-observations-current").getString("wxPhraseLong").toUpperCase()));
        // Exactly ten hourly labels such as "3 PM" or "10 AM" must be shown.
        assertEquals(10, texts.stream().filter(text -> text.matches("\\d+ [AP]M")).count());
        for (int day = 1; day <= 5; day++) {
            String name = forecast.getJSONObject("v3-wx-forecast-daily-10day").getJSONArray("dayOfWeek").getString(day);
            assertTrue(name, texts.contains(name.substring(0, 3).toUpperCase()));
        }
        // The first text is the current temperature, digits followed by the º sign, for example
        // "72º".
        assertTrue(texts.get(0).matches("\\d+\u00ba"));
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Seattle", realm.where(WeatherLocation.class).findFirst().getName());
        // the day parts alternate day and night: tomorrow's card shows tomorrow's day icon
        String tomorrowIcon = forecast.getJSONObject("v3-wx-forecast-daily-10day").getJSONArray("daypart").getJSONObject(0).getJSONArray("iconCode").getString(2);
        assertEquals(tomorrowIcon, realm.where(WeatherForecast.class).findFirst().getDayOneIconCode());
    }

    @Test
    public void forecastIsKeptTenMinutes() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        MainActivity activity = Screen.start(null);
        realm.beginTransaction();
        // Stores the zip 79912 directly as the saved location, so the weather screen downloads its
        // forecast without any search.
        WeatherLocation location = realm.createObject(WeatherLocation.class);
        location.setId("79912");
        location.setName("El Paso");
        realm.commitTransaction();

        activity.changeFragment(new WeatherFragment());
        // Waits until one forecast is stored and the screen shows more than 30 texts, meaning it
        // has been fully drawn from that forecast.
        assertTrue(Screen.waitFor(() -> realm.where(WeatherForecast.class).findAll().size() == 1 && screen(activity).size() > 30));
        realm.beginTransaction();
        // Marks the stored forecast with "999", so the next screen reveals whether it read the
        // store or downloaded again.
        realm.where(WeatherForecast.class).findFirst().setCurrentTemp("999");
        realm.commitTransaction();

        activity.changeFragment(new WeatherFragment());
        Screen.settle(() -> screen(activity).toString());
        // Seeing "999º" shows that a forecast stored moments ago is reused.
        assertEquals("999\u00ba", screen(activity).get(0));

        activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit()
                .putLong("lastModifiedWeatherDate", System.currentTimeMillis() - 601000).commit();
        activity.changeFragment(new WeatherFragment());
        assertTrue(Screen.waitFor(() -> !screen(activity).get(0).equals("999\u00ba")));
    }

    @Test
    public void savedLocationWithoutNumericCodeIsDroppedAndAskedAgainThenLaterGoesHome() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        MainActivity activity = Screen.start(null);
        realm.beginTransaction();
        // An id of "El Paso" has no numeric code, so the weather screen drops it and sends the
        // user back to choose.
        realm.createObject(WeatherLocation.class).setId("El Paso");
        realm.commitTransaction();

        activity.changeFragment(new WeatherFragment());
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
        // The dropped location is deleted from Realm, not just skipped.
        assertEquals(0, realm.where(WeatherLocation.class).findAll().size());

        // Choosing "Maybe Later" leaves weather entirely and returns to the home screen.
        chooseFromDialog(activity, "Maybe Later");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof MainFragment));
    }

    @Test
    public void unknownZipFindsNothing() throws Exception {
        MainActivity activity = Screen.start("app://weather");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
        // "00000" matches no place, so the result list stays empty and the no-location message
        // shows.
        assertTrue(Screen.type(activity, "searchView", "00000"));
        Screen.settle(() -> screen(activity).toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(screen(activity).contains(activity.getString(R.string.weather_no_location)));
    }

    @Test
    public void stationLocationIsTheHomePageZip() throws Exception {
        MainActivity activity = Screen.start("app://weather");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
        chooseFromDialog(activity, "Use Station Location");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherFragment));
        // The station's location comes from the zip on the served home page, 79912.
        assertEquals("79912", Realm.getDefaultInstance().where(WeatherLocation.class).findFirst().getId());
    }

    @Test
    public void searchAfterAStationZipWithoutForecastIsTheUsersToChoose() throws Exception {
        MainActivity activity = Screen.start("app://weather");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
        Realm realm = Realm.getDefaultInstance();
        // SiteInfo is stored asynchronously, so this waits for it before changing its zip.
        assertTrue(Screen.waitFor(() -> realm.where(SiteInfo.class).findFirst() != null));
        realm.beginTransaction();
        // A station zip of "00000" has no forecast, so choosing the station location leaves the
        // settings screen showing.
        realm.where(SiteInfo.class).findFirst().setZip("00000");
        realm.commitTransaction();
        chooseFromDialog(activity, "Use Station Location");
        Screen.settle(() -> screen(activity).toString());

        assertTrue(Screen.type(activity, "searchView", "98101"));
        assertTrue(Screen.waitFor(() -> screen(activity).contains("Seattle, WA")));
        assertTrue(shown(activity) instanceof WeatherSettingsFragment);
        // A later search only lists results. Nothing is saved and the screen stays until the user
        // taps a place.
        assertEquals(0, realm.where(WeatherLocation.class).findAll().size());
    }

    // The device's geocoder, as the test gives it: the address of any location is in Seattle.
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one address with postal code
         * 98101.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setPostalCode("98101");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void myLocationIsTheDevicesPostalCode() throws Exception {
        // Grants coarse location so the app is allowed to read the device's location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(47.61);
        location.setLongitude(-122.33);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enables the network provider and sets its last known location, so LocationManager
        // reports this Seattle fix when the app asks.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        MainActivity activity = Screen.start("app://weather");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherSettingsFragment));
        chooseFromDialog(activity, "Use My Location");

        // the device runs the address service the screen starts
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof WeatherFragment));
        // The saved location is named from the geocoder's postal code 98101, so it becomes
        // Seattle.
        assertEquals("Seattle", Realm.getDefaultInstance().where(WeatherLocation.class).findFirst().getName());
        // El Paso is the station's location, so it must not appear on the screen.
        assertFalse(screen(activity).contains("El Paso"));
    }
}
