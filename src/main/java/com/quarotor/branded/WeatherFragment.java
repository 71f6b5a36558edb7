/*
 * Shows a weather screen for one saved location: current conditions, today's low and high, ten
 * hourly slots and five days, over a background photo picked by the current icon code. onAttach
 * opens a Realm instance and reads the URL templates, and onCreateView binds the views and scroll
 * handlers. onResume checks the saved WeatherLocation and either opens the settings screen or
 * calls loadContent. loadContent first draws the forecast cached in Realm, then uses timestamps
 * kept in SharedPreferences to decide whether downloadData should fetch fresh JSON. The response
 * replaces the stored WeatherForecast row and displayForecast redraws from Realm; the Realm
 * instance is closed in onDestroy.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.WeatherForecast;
import com.quarotor.branded.model.WeatherLocation;
import com.quarotor.branded.scrollview.ResponsiveScrollView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Relies on listenLiveView, onAirInfo and setupListenLive, which are not declared here and so come
 * from BrandedFragment.
 */
public class WeatherFragment extends BrandedFragment {

    /**
     * Created in onCreateView, shown when downloadData starts a request, and dismissed by the
     * response or error callback only while the fragment is still added.
     */
    private Dialog progress_spinner;

    /**
     * SharedPreferences key for the time, in epoch milliseconds, of the last forecast request that
     * loadContent started.
     */
    private static final String lastModifiedWeatherDateString = "lastModifiedWeatherDate";
    /**
     * Forecast data counts as stale after 600 seconds, which is ten minutes.
     */
    private int contentCacheTimeInSeconds = 60 * 10;
    /**
     * SharedPreferences key for the time the background image cache was last reset.
     */
    private static final String lastModifiedWeatherBackgroundImageDateString = "lastModifiedWeatherBackgroundImageDate";
    /**
     * 60 * 60 * 12 = 43200 seconds, so background photos are fetched again at most about every
     * twelve hours.
     */
    private int backgroundImageCacheTimeInSeconds = 60 * 60 * 12;
    /**
     * Set in onResume before loadContent runs, and read in displayForecast to decide whether the
     * cached background photo is evicted first.
     */
    private boolean refreshBackgroundImages = false;

    private View parentView;
    private Realm realm;
    private FrameLayout adView;
    private static final String analyticsScreenClass = "Weather Screen";
    private ResponsiveScrollView scrollView;
    private RelativeLayout fiveDayView;
    private RelativeLayout currentConditionsView;
    private FrameLayout fillerView;
    private ImageView backgroundImageView;
    private ImageView blurImageView;
    private TextView hourlyForecastTextView;
    private TextView dayOneTextView;
    private TextView dayOneHighTempTextView;
    private TextView dayOneLowTempTextView;
    private ImageView dayOneImageView;
    private TextView dayTwoTextView;
    private TextView dayTwoHighTempTextView;
    private TextView dayTwoLowTempTextView;
    private ImageView dayTwoImageView;
    private TextView dayThreeTextView;
    private TextView dayThreeHighTempTextView;
    private TextView dayThreeLowTempTextView;
    private ImageView dayThreeImageView;
    private TextView dayFourTextView;
    private TextView dayFourHighTempTextView;
    private TextView dayFourLowTempTextView;
    private ImageView dayFourImageView;
    private TextView dayFiveTextView;
    private TextView dayFiveHighTempTextView;
    private TextView dayFiveLowTempTextView;
    private ImageView dayFiveImageView;
    private TextView currentTempTextView;
    private TextView currentConditionsTextView;
    private TextView todayTempTextView;
    private TextView todayConditionsTextView;
    private ImageButton settingsButton;
    private Button toggleFiveDayButton;

    /**
     * Reassigned from Realm in loadContent and again in displayForecast, so it reflects the table
     * after each download.
     */
    private RealmResults<WeatherForecast> weatherForecast;

    /**
     * Built in onCreateView and passed to every background image load in displayForecast.
     */
    private DisplayImageOptions options;

    /**
     * Forecast URL template; downloadData replaces its %ZIP% placeholder with the saved location
     * id.
     */
    private String weatherURL;
    /**
     * Prefix for background photos; displayForecast appends a two-digit icon code and ".jpg".
     */
    private String weatherBackgroundImageURL;

    /**
     * Opens the Realm instance that onDestroy closes, and reads both URL templates from string
     * resources while a Context is at hand.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
        weatherURL = context.getString(R.string.weather_forecast_url);
        weatherBackgroundImageURL = context.getString(R.string.weather_background_image_url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_weather, container, false);

        // Images are kept in both the memory cache and the disk cache, so the refresh logic in
        // displayForecast must clear both. RGB_565 uses two bytes per pixel instead of four, and
        // EXACTLY scales the image to the target view size.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        listenLiveView = (FrameLayout) parentView.findViewById(R.id.listenLiveView);
        adView = (FrameLayout) parentView.findViewById(R.id.adView);

        // Dialog is built once per view and reused for every download.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        settingsButton = (ImageButton) parentView.findViewById(R.id.settingsButton);
        // The settings button always replaces this screen with WeatherSettingsFragment.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToWeatherSettings();
            }
        });

        // The toggle button and a tap on the five-day panel share one handler, which moves to
        // whichever panel is not showing.
        toggleFiveDayButton = (Button) parentView.findViewById(R.id.toggleFiveDayButton);
        toggleFiveDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFiveDayForecast();
            }
        });

        backgroundImageView = (ImageView) parentView.findViewById(R.id.backgroundImageView);
        blurImageView = (ImageView) parentView.findViewById(R.id.blurImageView);
        dayOneImageView = (ImageView) parentView.findViewById(R.id.dayOneImageView);
        dayOneTextView = (TextView) parentView.findViewById(R.id.dayOneTextView);
        dayOneHighTempTextView = (TextView) parentView.findViewById(R.id.dayOneHighTempTextView);
        dayOneLowTempTextView = (TextView) parentView.findViewById(R.id.dayOneLowTempTextView);

        dayTwoImageView = (ImageView) parentView.findViewById(R.id.dayTwoImageView);
        dayTwoTextView = (TextView) parentView.findViewById(R.id.dayTwoTextView);
        dayTwoHighTempTextView = (TextView) parentView.findViewById(R.id.dayTwoHighTempTextView);
        dayTwoLowTempTextView = (TextView) parentView.findViewById(R.id.dayTwoLowTempTextView);

        dayThreeImageView = (ImageView) parentView.findViewById(R.id.dayThreeImageView);
        dayThreeTextView = (TextView) parentView.findViewById(R.id.dayThreeTextView);
        dayThreeHighTempTextView = (TextView) parentView.findViewById(R.id.dayThreeHighTempTextView);
        dayThreeLowTempTextView = (TextView) parentView.findViewById(R.id.dayThreeLowTempTextView);

        dayFourImageView = (ImageView) parentView.findViewById(R.id.dayFourImageView);
        dayFourTextView = (TextView) parentView.findViewById(R.id.dayFourTextView);
        dayFourHighTempTextView = (TextView) parentView.findViewById(R.id.dayFourHighTempTextView);
        dayFourLowTempTextView = (TextView) parentView.findViewById(R.id.dayFourLowTempTextView);

        dayFiveImageView = (ImageView) parentView.findViewById(R.id.dayFiveImageView);
        dayFiveTextView = (TextView) parentView.findViewById(R.id.dayFiveTextView);
        dayFiveHighTempTextView = (TextView) parentView.findViewById(R.id.dayFiveHighTempTextView);
        dayFiveLowTempTextView = (TextView) parentView.findViewById(R.id.dayFiveLowTempTextView);

        currentTempTextView = (TextView) parentView.findViewById(R.id.currentTempTextView);
        currentConditionsTextView = (TextView) parentView.findViewById(R.id.currentConditionsTextView);

        todayTempTextView = (TextView) parentView.findViewById(R.id.todayTempTextView);
        todayConditionsTextView = (TextView) parentView.findViewById(R.id.todayConditionsTextView);

        scrollView = (ResponsiveScrollView) parentView.findViewById(R.id.scrollView);
        // When a scroll stops, the view snaps to the nearer of the two panels, using half the
        // filler height as the threshold.
        scrollView.setOnEndScrollListener(new ResponsiveScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll() {
                // With a filler height of 600 px, scrollY 350 snaps down and 250 snaps up; exactly
                // 300 matches neither branch and leaves the view where it stopped.
                if (scrollView.getScrollY() > fillerView.getHeight() / 2) {
                    // Posting defers the snap until after the current scroll event has been
                    // handled by the view.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            slideDown();
                        }
                    });
                } else if (scrollView.getScrollY() < fillerView.getHeight() / 2) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            slideUp();
                        }
                    });
                }
            }
        });

        // Looked up after the scroll listener is registered; the listener reads it only when a
        // scroll ends, which is after onCreateView has returned.
        fillerView = (FrameLayout) parentView.findViewById(R.id.fillerView);
        fiveDayView = (RelativeLayout) parentView.findViewById(R.id.fiveDayView);
        // Tapping anywhere on the five-day panel toggles between the two positions, the same as
        // the toggle button.
        fiveDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFiveDayForecast();
            }
        });

        // Its on-screen bitmap becomes the source of the blurred backdrop drawn in
        // displayForecast.
        currentConditionsView = (RelativeLayout) parentView.findViewById(R.id.currentConditionsView);

        hourlyForecastTextView = (TextView) parentView.findViewById(R.id.hourlyForecastTextView);

        return parentView;
    }

    /**
     * Runs on every return to the screen, so the location check, cache timers and loading happen
     * again each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Weather");

        //check to see if settings exist
        if (realm.where(WeatherLocation.class).findAll().size() == 0) {
            // Without a saved location there is nothing to query, so the user is sent to settings
            // and no content or ad loads.
            goToWeatherSettings();
        } else {
            RealmResults<WeatherLocation> weatherLocation = realm.where(WeatherLocation.class).findAll();
            if (weatherLocation.size() > 0) {
                WeatherLocation locationObject = weatherLocation.first();
                // The id is substituted into the request URL, so only a value that
                // Utility.isStringInt accepts counts as a valid location; any other value sends
                // control to the delete branch below.
                if ((locationObject != null) && (Utility.isStringInt(locationObject.getId()))) {
                    SharedPreferences settings = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
                    // The background image timer is separate from the forecast timer, so photos
                    // can stay cached for twelve hours while the data refreshes every ten minutes.
                    if (settings.contains(lastModifiedWeatherBackgroundImageDateString)) {
                        long lastDownloadedMiliseconds = settings.getLong(lastModifiedWeatherBackgroundImageDateString, 0);

                        Date lastDownloadedDate = new Date(lastDownloadedMiliseconds);
                        Date currentDate = new Date();

                        System.out.println("LAST DOWNLOADED DATE " + lastDownloadedDate);
                        System.out.println("CURRENT DATE " + currentDate);

                        // Math.abs treats a stored time in the future like one in the past; a
                        // stamp 20 minutes ahead gives 1200 seconds.
                        long different = Math.abs(lastDownloadedDate.getTime() - currentDate.getTime());
                        long differentInSeconds = different / 1000;

                        // For example, 50000 seconds since the last reset exceeds 43200, so the
                        // flag is set and the timestamp restarts from now.
                        if (differentInSeconds > backgroundImageCacheTimeInSeconds) {
                            refreshBackgroundImages = true;
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong(lastModifiedWeatherBackgroundImageDateString, new Date().getTime());
                            editor.commit();
                        } else {
                            refreshBackgroundImages = false;
                        }
                    } else {
                        //Last downloaded date does not exist yet
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong(lastModifiedWeatherBackgroundImageDateString, new Date().getTime());
                        editor.commit();
                        refreshBackgroundImages = true;
                    }

                    // Content loads before the ad fragment is attached; both run only when a valid
                    // location exists.
                    loadContent();
                    setupAdView();
                } else {
                    //delete invalid saved weather data and load the settings menu
                    realm.beginTransaction();
                    // Realm writes need an open transaction; clearing every location means the
                    // next onResume also goes straight to settings.
                    realm.where(WeatherLocation.class).findAll().deleteAllFromRealm();
                    realm.commitTransaction();

                    goToWeatherSettings();
                }
            }
        }

        // Analytics
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        // Both analytics calls run on every resume, including the ones that redirect to settings.
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.UTILITIES, analyticsScreenClass, null, null, null, getActivity());
    }

    /**
     * Does not call super and stores nothing; the screen rebuilds its state from Realm and
     * SharedPreferences in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Draws cached data at once, then picks between a network refresh and the cache. Every branch
     * ends in setupListenLive, either directly or through downloadData's callbacks.
     */
    private void loadContent() {

        // onAirInfo is loaded here so that setupListenLive, which runs after this method or its
        // download, has current data.
        weatherForecast = realm.where(WeatherForecast.class).findAll();
        onAirInfo = realm.where(OnAir.class).findAll();

        //Display cached data first and then load new data if available
        displayForecast();

        // When offline, the timestamp is left alone, so the first load once the device is back
        // online still compares against the last real request.
        if (Utility.isOnline(getActivity())) {

            SharedPreferences settings = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
            if (settings.contains(lastModifiedWeatherDateString)) {
                long lastDownloadedMiliseconds = settings.getLong(lastModifiedWeatherDateString, 0);
                Date lastDownloadedDate = new Date(lastDownloadedMiliseconds);
                Date currentDate = new Date();

                long different = Math.abs(lastDownloadedDate.getTime() - currentDate.getTime());
                long differentInSeconds = different / 1000;

                // Refreshes when more than 600 seconds have passed, or when the table is empty
                // even if the stamp is recent; 300 seconds with a stored forecast uses the cache.
                if ((differentInSeconds > contentCacheTimeInSeconds) || (weatherForecast.size() == 0)) {

                    SharedPreferences.Editor editor = settings.edit();
                    // The stamp is written before the request is sent, so a failed request still
                    // holds off the next download for ten minutes unless no forecast is stored.
                    editor.putLong(lastModifiedWeatherDateString, new Date().getTime());
                    editor.commit();

                    //load new data
                    downloadData();
                } else {
                    // Redraws the cached forecast already shown at the start of this method, then
                    // sets up the live stream view.
                    displayForecast();
                    setupListenLive();
                }
            } else {
                //Last downloaded date does not exist yet so load new data and save downloaded date
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(lastModifiedWeatherDateString, new Date().getTime());
                editor.commit();

                //load new data
                downloadData();
            }
        } else {
            // Offline path: only the Realm cache is shown.
            displayForecast();
            setupListenLive();
        }

    }

    /**
     * Fetches the forecast for the first saved location, rebuilds the single WeatherForecast row
     * from the JSON, and redraws. Both callbacks check isAdded so that views are not touched after
     * the fragment has left its activity.
     */
    private void downloadData() {
        RealmResults<WeatherLocation> weatherLocation = realm.where(WeatherLocation.class).findAll();
        if (weatherLocation.size() > 0) {
            WeatherLocation locationObject = weatherLocation.first();

            // For example, an id of 12345 turns "%ZIP%" in the template into "12345".
            String formattedURL = weatherURL.replace("%ZIP%", locationObject.getId());
            progress_spinner.show();
            // The logged URL has any apiKey query value replaced by asterisks.
            System.out.println("WEATHER DATA URL: " + formattedURL.replaceAll("apiKey=[^&]*", "apiKey=***"));

            BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, formattedURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // If the fragment is no longer added, the response is dropped and
                            // Realm is not changed.
                            if (isAdded()) {
                                progress_spinner.dismiss();
                                try {

                                    //delete forecast objects to obtain updated current temp
                                    realm.beginTransaction();
                                    // The delete and the new row share one transaction, so the old
                                    // forecast disappears only if commitTransaction runs.
                                    realm.where(WeatherForecast.class).findAll().deleteAllFromRealm();

                                    // createObject needs the transaction opened above; setters on
                                    // this managed object write directly to Realm.
                                    final WeatherForecast forecastDetails = realm.createObject(WeatherForecast.class);

                                    // Fields missing from the JSON stay as empty strings;
                                    // displayForecast relies on Utility.isStringInt to skip icons
                                    // built from them.
                                    String currentTemp = "";
                                    String currentCondition = "";
                                    String currentImageIndex = "";
                                    String todayHighTemp = "";
                                    String todayLowTemp = "";
                                    String todayCondition = "";

                                    JSONObject currentObservations = null;
                                    JSONObject dailyForecasts = null;
                                    JSONObject hourlyForecasts = null;

                                    if (response.has("v3-wx-observations-current")) {
                                        currentObservations = response.getJSONObject("v3-wx-observations-current");
                                        if (currentObservations.has("temperature")) {
                                            currentTemp = String.valueOf(currentObservations.getInt("temperature"));
                                            forecastDetails.setCurrentTemp(currentTemp);
                                        }

                                        if (currentObservations.has("wxPhraseLong")) {
                                            currentCondition = currentObservations.getString("wxPhraseLong");
                                            forecastDetails.setCurrentConditions(currentCondition);
                                        }

                                        if (currentObservations.has("iconCode")) {
                                            currentImageIndex = String.valueOf(currentObservations.getInt("iconCode"));
                                            forecastDetails.setCurrentIconCode(currentImageIndex);
                                        }

                                        // Today's high comes from temperatureMaxSince7Am and the
                                        // low from temperatureMin24Hour, both in the current
                                        // observations block rather than the daily forecast.
                                        if (currentObservations.has("temperatureMaxSince7Am")) {
                                            todayHighTemp = String.valueOf(currentObservations.getInt("temperatureMaxSince7Am"));
                                            forecastDetails.setTodayHighTemp(todayHighTemp);
                                        }
                                        if (currentObservations.has("temperatureMin24Hour")) {
                                            todayLowTemp = String.valueOf(currentObservations.getInt("temperatureMin24Hour"));
                                            forecastDetails.setTodayLowTemp(todayLowTemp);
                                        }
                                    }

                                    //Hourly forecast
                                    if (response.has("v3-wx-forecast-hourly-2day")) {
                                        hourlyForecasts = response.getJSONObject("v3-wx-forecast-hourly-2day");

                                        // i runs from 1 to 10 and reads array index i - 1, so
                                        // hourly entries 0 to 9 fill slots One to Ten.
                                        for (int i = 1; i < 11; i++) {

                                            String hourTime = "";
                                            String hourTemp = "";
                                            String hourImageIndex = "";
                                            String hourPrecipitation = "";


                                            if (hourlyForecasts.has("validTimeUtc")) {
                                                JSONArray validTimeUTC = hourlyForecasts.getJSONArray("validTimeUtc");
                                                Integer hourlyTime = validTimeUTC.getInt(i - 1);
                                                Calendar validCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                                // validTimeUtc is in epoch seconds; the 1000L
                                                // multiplier makes the product a long, because
                                                // current epoch seconds times 1000 overflow an int's
                                                // 2,147,483,647.
                                                validCal.setTimeInMillis(hourlyTime * 1000L);

                                                //change format to 12 hour time with AM/PM
                                                SimpleDateFormat formatter = new SimpleDateFormat("h a", Locale.US);
                                                // The UTC instant is formatted in the device's time
                                                // zone; an instant at 14:00 local time prints as "2
                                                // PM".
                                                TimeZone localZone = TimeZone.getDefault();
                                                formatter.setTimeZone(localZone);

                                                hourTime = formatter.format(validCal.getTime());

                                            }
                                            if (hourlyForecasts.has("iconCode")) {
                                                JSONArray hourlyIconCode = hourlyForecasts.getJSONArray("iconCode");
                                                hourImageIndex = String.valueOf(hourlyIconCode.getInt(i - 1));
                                            }
                                            if (hourlyForecasts.has("temperature")) {
                                                JSONArray hourlyTemperature = hourlyForecasts.getJSONArray("temperature");
                                                hourTemp = String.valueOf(hourlyTemperature.getInt(i - 1));
                                            }
                                            if (hourlyForecasts.has("precipChance")) {
                                                JSONArray hourlyPrecipitation = hourlyForecasts.getJSONArray("precipChance");
                                                hourPrecipitation = String.valueOf(hourlyPrecipitation.getInt(i - 1));
                                            }

                                            // Each index maps to its own fixed set of setters,
                                            // because WeatherForecast stores the hours as named
                                            // fields rather than a list.
                                            if (i == 1) {
                                                forecastDetails.setHourOneTime(hourTime);
                                                forecastDetails.setHourOneIconCode(hourImageIndex);
                                                forecastDetails.setHourOneTemp(hourTemp);
                                                forecastDetails.setHourOnePrecip(hourPrecipitation);
                                            } else if (i == 2) {
                                                forecastDetails.setHourTwoTime(hourTime);
                                                forecastDetails.setHourTwoIconCode(hourImageIndex);
                                                forecastDetails.setHourTwoTemp(hourTemp);
                                                forecastDetails.setHourTwoPrecip(hourPrecipitation);
                                            } else if (i == 3) {
                                                forecastDetails.setHourThreeTime(hourTime);
                                                forecastDetails.setHourThreeIconCode(hourImageIndex);
                                                forecastDetails.setHourThreeTemp(hourTemp);
                                                forecastDetails.setHourThreePrecip(hourPrecipitation);

                                            } else if (i == 4) {
                                                forecastDetails.setHourFourTime(hourTime);
                                                forecastDetails.setHourFourIconCode(hourImageIndex);
                                                forecastDetails.setHourFourTemp(hourTemp);
                                                forecastDetails.setHourFourPrecip(hourPrecipitation);

                                            } else if (i == 5) {
                                                forecastDetails.setHourFiveTime(hourTime);
                                                forecastDetails.setHourFiveIconCode(hourImageIndex);
                                                forecastDetails.setHourFiveTemp(hourTemp);
                                                forecastDetails.setHourFivePrecip(hourPrecipitation);

                                            } else if (i == 6) {
                                                forecastDetails.setHourSixTime(hourTime);
                                                forecastDetails.setHourSixIconCode(hourImageIndex);
                                                forecastDetails.setHourSixTemp(hourTemp);
                                                forecastDetails.setHourSixPrecip(hourPrecipitation);

                                            } else if (i == 7) {
                                                forecastDetails.setHourSevenTime(hourTime);
                                                forecastDetails.setHourSevenIconCode(hourImageIndex);
                                                forecastDetails.setHourSevenTemp(hourTemp);
                                                forecastDetails.setHourSevenPrecip(hourPrecipitation);

                                            } else if (i == 8) {
                                                forecastDetails.setHourEightTime(hourTime);
                                                forecastDetails.setHourEightIconCode(hourImageIndex);
                                                forecastDetails.setHourEightTemp(hourTemp);
                                                forecastDetails.setHourEightPrecip(hourPrecipitation);

                                            } else if (i == 9) {
                                                forecastDetails.setHourNineTime(hourTime);
                                                forecastDetails.setHourNineIconCode(hourImageIndex);
                                                forecastDetails.setHourNineTemp(hourTemp);
                                                forecastDetails.setHourNinePrecip(hourPrecipitation);

                                            } else if (i == 10) {
                                                forecastDetails.setHourTenTime(hourTime);
                                                forecastDetails.setHourTenIconCode(hourImageIndex);
                                                forecastDetails.setHourTenTemp(hourTemp);
                                                forecastDetails.setHourTenPrecip(hourPrecipitation);

                                            }
                                        }
                                    }

                                    //5 day forecast
                                    if (response.has("v3-wx-forecast-daily-10day")) {
                                        dailyForecasts = response.getJSONObject("v3-wx-forecast-daily-10day");
                                        // The first narrative entry becomes today's text
                                        // condition.
                                        if (dailyForecasts.has("narrative")) {
                                            JSONArray narrative = dailyForecasts.getJSONArray("narrative");
                                            todayCondition = narrative.getString(0);
                                            forecastDetails.setTodayConditions(todayCondition);
                                        }

                                        // Day arrays are read at index y starting from 1, so entry
                                        // 0 is not shown as a day; only y values 1 to 5 are stored
                                        // below.
                                        for (int y = 1; y < 7; y++) {

                                            String dayName = "";
                                            String imageIndexName = "";
                                            String highTemp = "";
                                            String lowTemp = "";

                                            //Day Name
                                            if (dailyForecasts.has("dayOfWeek")) {
                                                JSONArray dayNameArray = dailyForecasts.getJSONArray("dayOfWeek");
                                                dayName = dayNameArray.getString(y);
                                            }

                                            //daypart
                                            if (dailyForecasts.has("daypart")) {
                                                //Condition + Image
                                                JSONArray daypartArray = dailyForecasts.getJSONArray("daypart");
                                                // Only the first element of the daypart array is
                                                // read; its arrays are indexed separately from the
                                                // daily ones.
                                                JSONObject daypartObj = daypartArray.getJSONObject(0);

                                                if (daypartObj.has("iconCode")) {
                                                    JSONArray iconCodeArray = daypartObj.getJSONArray("iconCode");
                                                    // Index 2 * y treats iconCode as holding two entries
                                                    // per day, so y = 3 reads entry 6.
                                                    imageIndexName = String.valueOf(iconCodeArray.getInt(2 * y));
                                                }
                                            }

                                            //High Temp
                                            if (dailyForecasts.has("temperatureMax")) {
                                                JSONArray highTempArray = dailyForecasts.getJSONArray("temperatureMax");
                                                // High and low use the same index y as dayOfWeek, so
                                                // each slot's name and temperatures come from the
                                                // same day.
                                                highTemp = String.valueOf(highTempArray.getInt(y));
                                            }

                                            //Low Temp
                                            if (dailyForecasts.has("temperatureMin")) {
                                                JSONArray lowTempArray = dailyForecasts.getJSONArray("temperatureMin");
                                                lowTemp = String.valueOf(lowTempArray.getInt(y));

                                            }

                                            if (y == 1) {
                                                // Keeps the first three characters of the day name,
                                                // for example "Monday" becomes "Mon".
                                                forecastDetails.setDayOne(dayName.substring(0, 3));
                                                forecastDetails.setDayOneIconCode(imageIndexName);
                                                forecastDetails.setDayOneHighTemp(highTemp);
                                                forecastDetails.setDayOneLowTemp(lowTemp);
                                            } else if (y == 2) {
                                                forecastDetails.setDayTwo(dayName.substring(0, 3));
                                                forecastDetails.setDayTwoIconCode(imageIndexName);
                                                forecastDetails.setDayTwoHighTemp(highTemp);
                                                forecastDetails.setDayTwoLowTemp(lowTemp);
                                            } else if (y == 3) {
                                                forecastDetails.setDayThree(dayName.substring(0, 3));
                                                forecastDetails.setDayThreeIconCode(imageIndexName);
                                                forecastDetails.setDayThreeHighTemp(highTemp);
                                                forecastDetails.setDayThreeLowTemp(lowTemp);
                                            } else if (y == 4) {
                                                forecastDetails.setDayFour(dayName.substring(0, 3));
                                                forecastDetails.setDayFourIconCode(imageIndexName);
                                                forecastDetails.setDayFourHighTemp(highTemp);
                                                forecastDetails.setDayFourLowTemp(lowTemp);
                                            } else if (y == 5) {
                                                forecastDetails.setDayFive(dayName.substring(0, 3));
                                                forecastDetails.setDayFiveIconCode(imageIndexName);
                                                forecastDetails.setDayFiveHighTemp(highTemp);
                                                forecastDetails.setDayFiveLowTemp(lowTemp);
                                            }
                                        }
                                    }

                                    // Commit comes before displayForecast, which queries Realm and
                                    // would otherwise not see the new row.
                                    realm.commitTransaction();
                                    displayForecast();
                                    setupListenLive();
                                } catch (JSONException e) {
                                    // Any getInt, getString or getJSONObject call that meets a
                                    // missing index or the wrong type throws here, partway through
                                    // the writes.
                                    e.printStackTrace();
                                    // keeps the forecast saved before
                                    realm.cancelTransaction();
                                    displayForecast();
                                    setupListenLive();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error nothing in Realm changes; the cached forecast is
                    // redrawn and the spinner closed.
                    if (isAdded()) {
                        displayForecast();
                        setupListenLive();
                        progress_spinner.dismiss();
                    }
                }
            });

            // The request runs on Volley's queue and its callbacks come back on the main thread.
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Copies every attribute of the parser's current element into a map keyed by attribute name. A
     * later attribute with a repeated name would overwrite the earlier one.
     */
    private Map<String, String> getAttributes(XmlPullParser xmlParser) throws Exception {

        // Get all of the values
        int length = xmlParser.getAttributeCount();

        // XmlPullParser returns -1 from getAttributeCount when the current event is not START_TAG.
        if (length == -1)
        {
            throw new Exception("Required entity attributes missing");
        }

        // The map is sized to the attribute count so that filling it does not trigger a resize.
        Map<String, String> map = new HashMap<>(length);

        for (int i = 0; i < length; i++)
        {
            map.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
        }

        return map;
    }

    /**
     * Puts a fresh WeatherAdViewFragment into the adView container through the child fragment
     * manager, replacing any earlier one from a previous resume.
     */
    private void setupAdView() {

        if (isAdded() && adView != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            WeatherAdViewFragment fragment = new WeatherAdViewFragment();
            ft.replace(R.id.adView, fragment);
            // Allows the commit even after the activity has saved its state; in that case the
            // change is lost if the state is later restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the first WeatherForecast row from Realm and writes it into every view, and rebuilds
     * the hourly strip. When the table is empty, nothing is changed and the views keep what they
     * showed before.
     */
    private void displayForecast() {
        weatherForecast = realm.where(WeatherForecast.class).findAll();
        if (weatherForecast.size() > 0) {
            WeatherForecast forecastDetails = weatherForecast.first();

            currentTempTextView.setText(forecastDetails.getCurrentTemp() + "\u00ba");
            currentConditionsTextView.setText(forecastDetails.getCurrentConditions().toUpperCase());
            // When the twelve-hour timer has expired, the photo for the current code is evicted
            // from both caches so that displayImage downloads it again.
            if (refreshBackgroundImages && (Utility.isStringInt(forecastDetails.getCurrentIconCode()))) {
                // The code is zero-padded to two digits, so icon code 5 gives the prefix followed
                // by "05.jpg".
                MemoryCacheUtils.removeFromCache(weatherBackgroundImageURL + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getCurrentIconCode())) + ".jpg", ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(weatherBackgroundImageURL + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getCurrentIconCode())) + ".jpg", ImageLoader.getInstance().getDiskCache());
            }
            // The blur overlay starts hidden on every redraw; slideDown shows it again.
            blurImageView.setAlpha(0);

            if (Utility.isStringInt(forecastDetails.getCurrentIconCode())) {
                // Loads the photo asynchronously; only the completion callback does any work.
                ImageLoader.getInstance().displayImage(weatherBackgroundImageURL + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getCurrentIconCode())) + ".jpg", backgroundImageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The blur is made by shrinking the captured view to 10 x 10 pixels and
                        // scaling it back up to 800 x 800 with filtering, which smears away the
                        // detail.
                        if (Utility.getViewBitmap(currentConditionsView) != null) {
                            Bitmap tmpImage = Bitmap.createScaledBitmap(Utility.getViewBitmap(currentConditionsView), 10, 10, true);
                            Bitmap resizedImage = Bitmap.createScaledBitmap(tmpImage, 800, 800, true);

                            blurImageView.setImageBitmap(resizedImage);
                            // Multiplying by gray 123 scales each colour channel to about 48
                            // percent, darkening the blurred backdrop.
                            blurImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            // Low comes before high, so a low of 45 and a high of 62 show as "45/62º".
            todayTempTextView.setText(forecastDetails.getTodayLowTemp() + "/" + forecastDetails.getTodayHighTemp() + "\u00ba");
            todayConditionsTextView.setText(forecastDetails.getTodayConditions().toUpperCase());

            dayOneTextView.setText(forecastDetails.getDayOne().toUpperCase());
            if (Utility.isStringInt(forecastDetails.getDayOneIconCode())) {
                // The drawable is found by name, for example icon code 7 gives weather_icon_07;
                // getIdentifier returns 0 when no drawable has that name.
                int dayOneImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getDayOneIconCode())), "drawable", getActivity().getPackageName());
                dayOneImageView.setImageResource(dayOneImageID);
            }
            dayOneHighTempTextView.setText(forecastDetails.getDayOneHighTemp() + "\u00ba");
            dayOneLowTempTextView.setText(forecastDetails.getDayOneLowTemp() + "\u00ba");

            dayTwoTextView.setText(forecastDetails.getDayTwo().toUpperCase());
            if (Utility.isStringInt(forecastDetails.getDayTwoIconCode())) {
                int dayTwoImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getDayTwoIconCode())), "drawable", getActivity().getPackageName());
                dayTwoImageView.setImageResource(dayTwoImageID);
            }
            dayTwoHighTempTextView.setText(forecastDetails.getDayTwoHighTemp() + "\u00ba");
            dayTwoLowTempTextView.setText(forecastDetails.getDayTwoLowTemp() + "\u00ba");

            dayThreeTextView.setText(forecastDetails.getDayThree().toUpperCase());
            if (Utility.isStringInt(forecastDetails.getDayThreeIconCode())) {
                int dayThreeImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getDayThreeIconCode())), "drawable", getActivity().getPackageName());
                dayThreeImageView.setImageResource(dayThreeImageID);
            }
            dayThreeHighTempTextView.setText(forecastDetails.getDayThreeHighTemp() + "\u00ba");
            dayThreeLowTempTextView.setText(forecastDetails.getDayThreeLowTemp() + "\u00ba");

            dayFourTextView.setText(forecastDetails.getDayFour().toUpperCase());
            if (Utility.isStringInt(forecastDetails.getDayFourIconCode())) {
                int dayFourImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getDayFourIconCode())), "drawable", getActivity().getPackageName());
                dayFourImageView.setImageResource(dayFourImageID);
            }
            dayFourHighTempTextView.setText(forecastDetails.getDayFourHighTemp() + "\u00ba");
            dayFourLowTempTextView.setText(forecastDetails.getDayFourLowTemp() + "\u00ba");

            dayFiveTextView.setText(forecastDetails.getDayFive().toUpperCase());
            if (Utility.isStringInt(forecastDetails.getDayFiveIconCode())) {
                int dayFiveImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(forecastDetails.getDayFiveIconCode())), "drawable", getActivity().getPackageName());
                dayFiveImageView.setImageResource(dayFiveImageID);
            }
            dayFiveHighTempTextView.setText(forecastDetails.getDayFiveHighTemp() + "\u00ba");
            dayFiveLowTempTextView.setText(forecastDetails.getDayFiveLowTemp() + "\u00ba");

            // parentView is null after onDestroyView, so a late callback skips the hourly strip.
            if (parentView != null) {
                LinearLayout hourlyLayout = (LinearLayout) parentView.findViewById(R.id.linLayoutScroll);
                // The strip is cleared first because displayForecast can run several times per
                // load, and each run would otherwise add ten more cells.
                hourlyLayout.removeAllViews();

                addHourlyView(hourlyLayout, forecastDetails.getHourOneTime(), forecastDetails.getHourOneIconCode(), forecastDetails.getHourOneTemp(), forecastDetails.getHourOnePrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourTwoTime(), forecastDetails.getHourTwoIconCode(), forecastDetails.getHourTwoTemp(), forecastDetails.getHourTwoPrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourThreeTime(), forecastDetails.getHourThreeIconCode(), forecastDetails.getHourThreeTemp(), forecastDetails.getHourThreePrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourFourTime(), forecastDetails.getHourFourIconCode(), forecastDetails.getHourFourTemp(), forecastDetails.getHourFourPrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourFiveTime(), forecastDetails.getHourFiveIconCode(), forecastDetails.getHourFiveTemp(), forecastDetails.getHourFivePrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourSixTime(), forecastDetails.getHourSixIconCode(), forecastDetails.getHourSixTemp(), forecastDetails.getHourSixPrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourSevenTime(), forecastDetails.getHourSevenIconCode(), forecastDetails.getHourSevenTemp(), forecastDetails.getHourSevenPrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourEightTime(), forecastDetails.getHourEightIconCode(), forecastDetails.getHourEightTemp(), forecastDetails.getHourEightPrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourNineTime(), forecastDetails.getHourNineIconCode(), forecastDetails.getHourNineTemp(), forecastDetails.getHourNinePrecip());
                addHourlyView(hourlyLayout, forecastDetails.getHourTenTime(), forecastDetails.getHourTenIconCode(), forecastDetails.getHourTenTemp(), forecastDetails.getHourTenPrecip());
            }
        }
    }

    /**
     * Inflates one hourly cell, fills in its time, icon, temperature and precipitation chance, and
     * adds it to the strip at one fifth of the screen width.
     */
    private void addHourlyView(LinearLayout parentLayout, String time, String iconCode, String temp, String precip) {
        if (parentLayout != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root leaves the view without layout params; addView supplies
            // them below.
            View childLayout = inflater.inflate(R.layout.hourly_forecast, null);

            TextView timeTextView = (TextView) childLayout.findViewById(R.id.timeTextView);
            ImageView conditionImageView = (ImageView) childLayout.findViewById(R.id.iconCodeImageView);
            TextView tempTextView = (TextView) childLayout.findViewById(R.id.tempTextView);
            TextView precipTextView = (TextView) childLayout.findViewById(R.id.precipTextView);

            timeTextView.setText(time);

            if (Utility.isStringInt(iconCode)) {
                int iconCodeImageID = getActivity().getResources().getIdentifier("weather_icon_" + String.format(Locale.US, "%02d", Integer.valueOf(iconCode)), "drawable", getActivity().getPackageName());
                conditionImageView.setImageResource(iconCodeImageID);
            }

            tempTextView.setText(temp + "\u00ba");
            // precip holds the precipChance number, so 30 shows as "30%".
            precipTextView.setText(precip + "%");

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            //show 5 at a time
            parentLayout.addView(childLayout);
            // This must come after addView, because only then does getLayoutParams return params;
            // on a 1080 px wide screen each cell is 216 px, so five fit and the rest scroll.
            childLayout.getLayoutParams().width = width / 5;
        }
    }

    /**
     * Replaces this screen through MainActivity, which must be the hosting activity for the cast
     * to succeed.
     */
    private void goToWeatherSettings() {
        WeatherSettingsFragment nextFragment = new WeatherSettingsFragment();
        ((MainActivity) getActivity()).changeFragment(nextFragment);
    }

    /**
     * canScrollVertically(1) is true while the view is not at the bottom, so the toggle goes down
     * from the top panel and up from the bottom.
     */
    private void toggleFiveDayForecast() {
        if (scrollView.canScrollVertically(1)) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    slideDown();
                }
            });
        } else {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    slideUp();
                }
            });
        }

    }

    /**
     * Scrolls to the bottom panel, changes the header text and shows the blurred backdrop at full
     * opacity (255).
     */
    private void slideDown() {
        hourlyForecastTextView.setText("HOURLY FORECAST");
        scrollView.fullScroll(ResponsiveScrollView.FOCUS_DOWN);
        blurImageView.setAlpha(255);
    }

    /**
     * Scrolls back to the top panel, restores the combined header text and hides the blur overlay.
     */
    private void slideUp() {
        hourlyForecastTextView.setText("HOURLY & 5 DAY FORECAST");
        scrollView.fullScroll(ResponsiveScrollView.FOCUS_UP);
        blurImageView.setAlpha(0);
    }

    /**
     * Nulling parentView makes a later displayForecast skip the hourly strip; System.gc is only a
     * request to the runtime.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onAttach; no Realm query in this fragment works
        // after this point.
        realm.close();
    }
}
