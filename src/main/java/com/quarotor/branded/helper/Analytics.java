/*
 * Collects screen, player, background and location events and sends them to several analytics
 * sinks: a JSON POST to the site's own endpoint, Firebase Analytics events, Parse.ly page views,
 * and a GET pixel that carries the advertising ID. One shared instance serves every caller. The
 * static activityContext is replaced on each getInstance call, and most methods use it for the
 * Volley queue, Realm and the advertising ID lookup, so getInstance should be called with a live
 * context before tracking. Site details and the saved user location are read from the default
 * Realm on each call. Each method opens and closes its own Realm instance. saveCurrentLocation
 * replaces all stored UserLocation rows with one, which the targeting methods and the site POST
 * then read back.
 */
package com.quarotor.branded.helper;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parsely.parselyandroid.ParselyTracker;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.UserLocation;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Analytics {

    /**
     * The lower-cased name is sent as screen_type. ARTICLE and SCAVENGER_HUNT also change what
     * trackFirebaseScreenViewedEvent does.
     */
    public enum ScreenType {
        ARCHIVE,
        ARTICLE,
        AUTH,
        COMMERCE,
        COMMUNICATION,
        HOME,
        LISTEN,
        SCAVENGER_HUNT,
        SETTINGS,
        USER,
        UTILITIES,
        VIDEO,
        WEB_SCREEN
    }

    /**
     * The lower-cased name is sent as view_type. On an ARTICLE screen, only SCROLL_NEW lets the
     * URL reach Parse.ly.
     */
    public enum ArticleViewType {
        STANDARD,
        SCROLL_ARTICLE,
        SCROLL_NEW
    }

    /**
     * The lower-cased name becomes the Firebase event name, so AUDIO_PAUSE logs "audio_pause".
     */
    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    /**
     * Appended to Utility.buildBaseUrl to form the endpoint for the screen-data POST.
     */
    private static final String BIG_DATA_URL = "/rest/high/api/cogitoergosum";

    /**
     * Created lazily and shared by all callers. getInstance is not synchronized.
     */
    private static Analytics mInstance = null;
    /**
     * Overwritten on every getInstance call, even with null. Later calls, including background
     * tasks, use whichever context was stored last.
     */
    private static Context activityContext;

    /**
     * Filled asynchronously by the advertising ID lookup. It stays empty until the lookup finishes
     * and becomes null if the lookup fails, and both values are sent as they are.
     */
    public static String deviceID = "";
    /**
     * The CALL_SIGN and DEVICE_ID tokens are replaced with real values in sendToDstillery.
     */
    private static String DSTILLERY_URL = "https://action.media6degrees.com/orbserv/nspix?adv=YOUR_ADVERTISER_ID&ns=3141&nc=CALL_SIGN&ncv=24&g_idfa=DEVICE_ID";

    /**
     * Starts the advertising ID lookup once, when the singleton is first built. The background
     * work reads activityContext when it runs, not when it is constructed.
     */
    private Analytics() {
        getDeviceID();
    }

    /**
     * Builds the instance on the first call, then always replaces the stored context, so the
     * caller's context wins from then on.
     */
    public static Analytics getInstance(Context cont) {
        if(mInstance == null) {
            mInstance = new Analytics();
        }
        activityContext = cont;
        return mInstance;
    }

    /**
     * getAdvertisingIdInfo blocks, so the lookup runs on an AsyncTask worker and the result is
     * assigned on the main thread in onPostExecute. If the context is null or Play Services
     * throws, adInfo stays null. getId then throws a NullPointerException that is caught, and
     * deviceID ends up null.
     */
    private static void getDeviceID() {
        new AsyncTask<Void, Void, String>() {
            AdvertisingIdClient.Info adInfo;

            @Override
            protected String doInBackground(Void... params) {

                adInfo = null;

                try {
                    if(activityContext != null) {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityContext.getApplicationContext());
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String id = null;
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            protected void onPostExecute(String s) {
                deviceID = s;
            }
        }.execute((Void) null);
    }

    /**
     * The same screen name goes to both the site endpoint and Firebase. The type is added only to
     * the site POST.
     */
    public void trackScreenWithName(String screenName, String type) {
        sendToTSMBigData(screenName, type);
        sendToFirebaseAnalytics(screenName);
    }

    /**
     * Builds a flat string map and posts it as JSON. For example, screenName "Home" with type
     * "Feed" becomes "Home: Feed", while a null type leaves the name unchanged. Site fields come
     * from the first SiteInfo row and lat, lon and accuracy from the first UserLocation row, and
     * each group is added only when such a row exists. If activityContext is null, nothing is
     * sent.
     */
    private void sendToTSMBigData(String screenName, String type) {
        if(activityContext == null) {
            return;
        }

        if(type != null) {
            screenName += ": " + type;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("screenname", screenName);
        map.put("devicetype", "mobileapp");
        map.put("os", "android");
        map.put("deviceID", deviceID);

        // Every value is copied into the map as a string before the Realm is closed below, so
        // nothing managed is used after close.
        Realm localRealm = Realm.getDefaultInstance();
        RealmResults<SiteInfo> results = localRealm.where(SiteInfo.class).findAll();
        if(results.size() > 0) {
            SiteInfo info = results.first();
            map.put("callsign", info.getCallSign());
            map.put("genre", info.getGenre());
            map.put("market", info.getMarket());
            map.put("state", info.getOracleCoreTag_state());
            map.put("sitetype", info.getOracleCoreTag_sitetype());
        }

        RealmResults<UserLocation> locationResults = localRealm.where(UserLocation.class).findAll();
        if(locationResults.size() > 0) {
            UserLocation location = locationResults.first();
            map.put("lat", String.valueOf(location.getLat()));
            map.put("lon", String.valueOf(location.getLon()));
            map.put("accuracy", String.valueOf(location.getAccuracy()));
        }

        localRealm.close();

        String url = Utility.buildBaseUrl(activityContext) + BIG_DATA_URL;

        JSONObject params = new JSONObject(map);
        // Post the screen data as JSON to the site's data endpoint.
        BrandedJsonObjectRequest req = new BrandedJsonObjectRequest(activityContext,
                Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    // A successful response is ignored. Only failures are logged, through
                    // VolleyLog.
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DataMap", "Error: " + error.getMessage());
            }
        })
        {
            // Declares the body as UTF-8 JSON for the endpoint.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // The request is queued on the shared Volley queue and sent asynchronously, so this method
        // returns before any response arrives.
        VolleySingleton.getInstance(activityContext).addToRequestQueue(req);
    }

    /**
     * setCurrentScreen needs an Activity. If the stored context is some other Context, the cast
     * throws, the exception is caught and printed, and the screen goes unrecorded.
     */
    private void sendToFirebaseAnalytics(String screenName) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activityContext);
            analytics.setCurrentScreen((Activity) activityContext, screenName, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a "radio" event. The container name and source are cut with Utility.truncate to 97, and
     * is_auto is the string "true" or "false" depending on car UI mode. The source is left out
     * when it is null or empty.
     */
    public void trackFirebaseStreamingPlayerEvent(String containerName, String sourceScreen, Context context) {
        Bundle params = new Bundle();

        params.putString("action", Utility.truncate(containerName, 97));

        if(Utility.isCarUiMode(context)) {
            params.putString("is_auto", "true");
        } else {
            params.putString("is_auto", "false");
        }


        if(sourceScreen != null && !sourceScreen.isEmpty()) {
            params.putString("source", Utility.truncate(sourceScreen, 97));
        }

        FirebaseAnalytics.getInstance(context).logEvent("radio", params);
    }

    /**
     * Logs "user_click" with the fixed source "aod_playlist" and the caller's source as action.
     * The date, duration and formatted title are added only when a podcast is given, and the id
     * only when it is non-null.
     */
    public void trackFirebasePodcastEvent(String source, GenericPodcast podcast, String podcastContentId, Context context) {
        Bundle params = new Bundle();

        params.putString("source", "aod_playlist");

        params.putString("action", source);

        if(podcast != null) {
            // Fixing the locale keeps the month/day/four-digit-year output independent of the
            // device's language settings.
            SimpleDateFormat mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            params.putString("publish_date", mdyFormat.format(podcast.getDate()));

            params.putInt("duration", podcast.getDuration());
            params.putString("title", Utility.truncate(PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()), 97));
        }

        if(podcastContentId != null) {
            params.putString("id", podcastContentId);
        }

        FirebaseAnalytics.getInstance(context).logEvent("user_click", params);
    }

    /**
     * Uses the same podcast fields as trackFirebasePodcastEvent, but the fixed source here is
     * "aod", the caller's value goes under "origin", and the event name comes from the enum.
     */
    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle params = new Bundle();

        params.putString("source", "aod");

        params.putString("origin", source);

        if(podcast != null) {
            SimpleDateFormat mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            params.putString("publish_date", mdyFormat.format(podcast.getDate()));

            params.putInt("duration", podcast.getDuration());
            params.putString("title", Utility.truncate(PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()), 97));
        }

        FirebaseAnalytics.getInstance(context).logEvent(event.toString().toLowerCase(), params);
    }

    /**
     * Logs "background_use" with the origin, the car-mode flag and extend_session set to the long
     * value 1.
     */
    public void trackFirebaseBackgroundEvent(String foregroundOrigin, Context context) {
        Bundle params = new Bundle();

        params.putString("foreground_origin", foregroundOrigin);

        if(Utility.isCarUiMode(context)) {
            params.putString("is_auto", "true");
        } else {
            params.putString("is_auto", "false");
        }

        params.putLong("extend_session", 1);

        FirebaseAnalytics.getInstance(context).logEvent("background_use", params);
    }


    /**
     * Uses the analytics override when it is non-null and non-empty, otherwise the article's own
     * URL.
     */
    public String getArticleUrl(Article article) {
        if(article.getAnalyticsUrlOverride() != null && !article.getAnalyticsUrlOverride().isEmpty()) {
            return article.getAnalyticsUrlOverride();
        } else {
            return article.getUrl();
        }
    }

    public void trackFirebaseScreenViewedEvent(ScreenType screenTypeValue, String screenClassValue, String urlString, ArticleViewType articleViewTypeValue, Article article, Context context) {
        try {
            Bundle params = new Bundle();

            params.putString("screen_type", screenTypeValue.toString().toLowerCase());

            params.putString("screen_class", screenClassValue);

            boolean validUrlString = false;

            if(urlString != null) {
                // Every non-article screen URL goes to Parse.ly. Article URLs go only when the
                // view type is SCROLL_NEW.
                if(screenTypeValue == ScreenType.ARTICLE && articleViewTypeValue == ArticleViewType.SCROLL_NEW) {
                    Analytics.getInstance(context).sendToParsely(urlString);
                } else if(screenTypeValue != ScreenType.ARTICLE) {
                    Analytics.getInstance(context).sendToParsely(urlString);
                }

                Uri uri = Uri.parse(urlString);
                String hostname = null;
                if(uri.getHost() != null) {
                    hostname = uri.getHost();
                    //Check for the root domain
                    if (Utility.buildBaseUrl(context).contains(hostname)) {
                        validUrlString = true;

                        params.putString("hostname", hostname);

                        // A trailing slash is always added, so "/news/story" becomes
                        // "/news/story/", while "/news/" stays as it is.
                        String path = "/";
                        if(uri.getPath() != null) {
                            path = uri.getPath();
                            if (!path.endsWith("/")) {
                                path += "/";
                            }

                            params.putString("page_path", Utility.truncate(path, 97));
                        }

                        if(article != null) {

                            SimpleDateFormat mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                            // The GMT value is passed to Date(long), so it is read as milliseconds
                            // since the epoch.
                            params.putString("publish_date", mdyFormat.format(new Date(article.getDateGMT())));

                            if(article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                                List<String> authorStrings = new ArrayList<>();
                                // The authors text may hold one JSON object or an array of them.
                                // The tokener checks which one before parsing. Only "slug" values
                                // are kept and joined with commas, so
                                // [{"slug":"a"},{"name":"x"},{"slug":"b"}] gives "a,b". An array
                                // element that is not an object throws a JSONException.
                                Object json = new JSONTokener(article.getAuthors()).nextValue();
                                if (json instanceof JSONArray) {
                                    JSONArray authorsArray = new JSONArray(article.getAuthors());
                                    if (authorsArray.length() > 0) {
                                        for (int i = 0; i < authorsArray.length(); i++) {
                                            JSONObject author = authorsArray.getJSONObject(i);

                                            if (author.has("slug")) {
                                                authorStrings.add(author.getString("slug"));
                                            }
                                        }
                                    }
                                } else if (json instanceof JSONObject) {
                                    JSONObject author = new JSONObject(article.getAuthors());

                                    if (author.has("slug")) {
                                        authorStrings.add(author.getString("slug"));
                                    }
                                }

                                params.putString("author", Utility.truncate(TextUtils.join(",", authorStrings), 97));
                            }

                            // Malformed ad-settings text throws a JSONException here, which drops
                            // the whole event. Both categories and tags are read from
                            // adPageSettings.attrs and joined with commas, so catid ["12","40"]
                            // becomes "12,40".
                            JSONObject adSettingsObject = new JSONObject(article.getDfpAdSettings());
                            JSONObject adPageSettingsObject;
                            if (adSettingsObject != null && adSettingsObject.has("adPageSettings")) {
                                adPageSettingsObject = adSettingsObject.getJSONObject("adPageSettings");


                                if (adPageSettingsObject != null && adPageSettingsObject.has("attrs")) {
                                    JSONObject attrsObject = adPageSettingsObject.getJSONObject("attrs");

                                    if (attrsObject != null) {
                                        if (attrsObject.has("catid")) {
                                            JSONArray categoriesJsonArray = attrsObject.getJSONArray("catid");

                                            if(categoriesJsonArray != null) {
                                                List<String> categories = new ArrayList<>();

                                                for (int i = 0; i < categoriesJsonArray.length(); i++) {
                                                    String categoryString = categoriesJsonArray.getString(i);
                                                    categories.add(categoryString);
                                                }

                                                params.putString("categories", Utility.truncate(TextUtils.join(",", categories), 97));
                                            }
                                        }

                                        if (attrsObject.has("tags")) {

                                            JSONArray tagnamesJsonArray = attrsObject.getJSONArray("tags");

                                            if(tagnamesJsonArray != null) {
                                                List<String> tagnames = new ArrayList<>();

                                                for (int i = 0; i < tagnamesJsonArray.length(); i++) {
                                                    String tagnameString = tagnamesJsonArray.getString(i);
                                                    tagnames.add(tagnameString);
                                                }

                                                params.putString("tags", Utility.truncate(TextUtils.join(",", tagnames), 97));
                                            }
                                        }
                                    }
                                }
                            }

                            params.putString("page_title", Utility.truncate(article.getTitle(), 97));
                        }

                        // view_type is sent for any screen that passed the host check, not only
                        // articles.
                        if(articleViewTypeValue != null) {
                            params.putString("view_type", articleViewTypeValue.toString().toLowerCase());
                        }

                        // site_id is taken from the GA id of the first SiteInfo row, and only when
                        // that id is non-empty.
                        Realm localRealm = Realm.getDefaultInstance();
                        RealmResults<SiteInfo> results = localRealm.where(SiteInfo.class).findAll();
                        if (results != null && results.isValid()) {
                            if (results.size() > 0) {
                                SiteInfo info = results.get(0);

                                if(info != null) {
                                    if (info.getGaId() != null && !info.getGaId().isEmpty()) {
                                        params.putString("site_id", info.getGaId());
                                    }
                                }
                            }
                        }
                        localRealm.close();
                    }
                }
            }

            // Reached when there is no URL or its host failed the base-URL check.
            if (urlString == null || !validUrlString) {
                Uri uri = Uri.parse(Utility.buildBaseUrl(context));

                if (uri.getHost() != null) {
                    params.putString("hostname", uri.getHost());
                }

                if(urlString != null && urlString.contains("app://youtube")) {
                    Uri youtubeUri = Uri.parse(urlString);

                    if (youtubeUri.getPath() != null) {
                        params.putString("page_path", Utility.truncate(youtubeUri.getPath(), 97));
                    }
                }
            }

            // This runs whatever the URL is, adding the stored settings version as parse_id when a
            // row exists.
            if(screenTypeValue == ScreenType.SCAVENGER_HUNT) {
                Realm localRealm = Realm.getDefaultInstance();
                ScavengerHuntSettings settings = localRealm.where(ScavengerHuntSettings.class).findFirst();
                if(settings != null) {
                    params.putString("parse_id", settings.getVersion());
                }
                localRealm.close();
            }

            System.out.println("ANALYTICS PARAMS: " + params);
            FirebaseAnalytics.getInstance(context).logEvent("screen_viewed", params);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendToParsely(String urlString) {
        if (activityContext == null || urlString == null || urlString.isEmpty()){
            return;
        }

        Realm localRealm = Realm.getDefaultInstance();

        SiteInfo siteInfo = localRealm.where(SiteInfo.class).findFirst();

        if (siteInfo != null && siteInfo.isValid() && siteInfo.getParselyEnabled().equals("1")) {
            //send to Parsely
            ParselyTracker.sharedInstance(!siteInfo.getParselySiteIdOverride().isEmpty() ? siteInfo.getParselySiteIdOverride() : Utility.buildBaseUrl(activityContext).replace("https://", ""), activityContext);

            if (ParselyTracker.sharedInstance() != null) {
                ParselyTracker.sharedInstance().trackPageview(urlString, null, null, null);
            }
        }

        localRealm.close();
    }

    /**
     * Repeats the advertising ID lookup, which also refreshes deviceID. It then sends a GET with
     * the call sign and ID substituted into the pixel URL. Nothing is sent when the ID is null or
     * no SiteInfo row exists. A success is only printed, and errors are ignored.
     */
    public void sendToDstillery() {
        new AsyncTask<Void, Void, String>() {
            AdvertisingIdClient.Info adInfo;

            @Override
            protected String doInBackground(Void... params) {

                adInfo = null;

                try {
                    if(activityContext != null) {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityContext.getApplicationContext());
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String id = null;
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return id;
            }

            @Override
            protected void onPostExecute(String s) {
                deviceID = s;
                if(deviceID != null) {
                    Realm localRealm = Realm.getDefaultInstance();
                    RealmResults<SiteInfo> results = localRealm.where(SiteInfo.class).findAll();
                    if(results.size() > 0) {
                        SiteInfo info = results.first();
                        if(info != null) {
                            String callSign = info.getCallSign();
                            // Simple token replacement. A call sign "ABCD" and ID "x1" turn
                            // nc=CALL_SIGN into nc=ABCD and g_idfa=DEVICE_ID into g_idfa=x1.
                            String url = DSTILLERY_URL.replace("CALL_SIGN", callSign);
                            url = url.replace("DEVICE_ID", deviceID);

                            System.out.println("DSTILLERY URL: " + url);

                            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                    (String response) -> {
                                        System.out.println("successfully sent device id to dstillery");
                                    }, (VolleyError error) -> {
                            });
                            VolleySingleton.getInstance(activityContext).addToRequestQueue(stringRequest);
                        }
                    }
                    localRealm.close();
                }
            }
        }.execute((Void) null);

    }

    /**
     * Saves the location immediately, for later targeting purposes
     */
    public void saveCurrentLocation(double lat, double lon, double accuracy) {
        // The delete and the insert are committed as two separate transactions, so between the two
        // commits no location is stored. Afterwards exactly one UserLocation row exists.
        Realm localRealm = Realm.getDefaultInstance();

        localRealm.beginTransaction();
        RealmResults<UserLocation> locations = localRealm.where(UserLocation.class).findAll();
        locations.deleteAllFromRealm();
        localRealm.commitTransaction();

        localRealm.beginTransaction();
        UserLocation currentUserLocation = localRealm.createObject(UserLocation.class);
        currentUserLocation.setLat(lat);
        currentUserLocation.setLon(lon);
        currentUserLocation.setAccuracy(accuracy);
        localRealm.commitTransaction();

        localRealm.close();

        // The site POST reads this newly committed row, so the report carries the new lat, lon and
        // accuracy.
        sendToTSMBigData("Received user location", null);
    }

    /**
     * Copies the first saved row into a plain Location before closing the Realm, because managed
     * objects can't be read after close. When nothing is saved, it returns a Location with an
     * empty provider and the default zero coordinates, never null. Accuracy is narrowed from
     * double to float.
     */
    public Location locationTargetingForDFP() {
        Realm localRealm = Realm.getDefaultInstance();

        RealmResults<UserLocation> locations = localRealm.where(UserLocation.class).findAll();
        if(locations.size() > 0) {
            UserLocation savedLocation = locations.first();
            Location targetingLocation = new Location("");
            targetingLocation.setLatitude(savedLocation.getLat());
            targetingLocation.setLongitude(savedLocation.getLon());
            targetingLocation.setAccuracy((float) savedLocation.getAccuracy());
            localRealm.close();

            return targetingLocation;
        } else {
            Location empty = new Location("");
            localRealm.close();
            return empty;
        }
    }

    /**
     * Builds a JavaScript call for a web view. Lat 40.5, lon -74.2 and accuracy 10.0 give
     * "googletag.pubads().setLocation(40.5, -74.2, 10.0);". It returns the empty string when no
     * location is saved.
     */
    public String locationTargetingForWebDFP() {
        Realm localRealm = Realm.getDefaultInstance();

        RealmResults<UserLocation> locations = localRealm.where(UserLocation.class).findAll();
        if(locations.size() > 0) {
            UserLocation savedLocation = locations.first();
            // Read the managed object before the Realm is closed
            String command = "googletag.pubads().setLocation(" + savedLocation.getLat() + ", " + savedLocation.getLon() + ", " + savedLocation.getAccuracy() + ");";
            localRealm.close();
            return command;
        } else {
            localRealm.close();
            return "";
        }
    }
}
