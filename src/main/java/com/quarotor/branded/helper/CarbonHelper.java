/*
 * Turns the content backend's JSON page responses into Realm records and plain models, and builds
 * the HTML, JavaScript and CSS strings that article WebViews load. parseVertical is the central
 * path: when asked, it first refreshes site-wide records (consent check, site info, contact,
 * social accounts, streaming player, menu); then it refreshes on-air data through parseOnAirInfo;
 * then it rebuilds the Vertical cached for one URL, with its typed widgets and article summaries.
 * getVertical, isVerticalExpired and deleteExpiredVerticals later read that cache and age it out
 * after cacheMinutes, and parseLoadMore appends further pages to a stored widget. parseArticle
 * fills an unsaved Article and the caller's next-article list. The reveal-ad and internal-ads
 * scripts use globals and functions declared by other generated scripts, so the DFP script has to
 * be on the page before them.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.parse.ParseUser;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.GDPRActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.MenuItem;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.PreRoll;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Social;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.Vertical;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.Widget;
import com.quarotor.branded.view.InternalAdsHeaderView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so nothing is instantiated and no state is kept between
 * calls. Methods that open Realm themselves call Realm.getDefaultInstance(), so the records they
 * return or change belong to the calling thread's default Realm.
 */
public class CarbonHelper {
    /**
     * Cache lifetime in minutes for stored verticals. isVerticalExpired and deleteExpiredVerticals
     * both subtract it from the current time to get their cutoff, so changing it moves both rules
     * together.
     */
    private static final int cacheMinutes = 5;
    /**
     * Relative path of the subscription endpoint; subscribeUserToSailthru appends it to the base
     * URL returned by Utility.buildBaseUrl.
     */
    private static final String sailthruURL = "/rest/carbon/api/sailthru/subscribe";
    /**
     * Preference key in the "com.quarotor.branded" file that is set to true once the subscription
     * POST succeeds; it is public so other code can read the same flag.
     */
    public static final String sailthruUserPreferenceKey = "subscribedToSailthru";
    /**
     * Path segment that follows a page host, after the carbon_url_prefix string resource, to form
     * the internal-ads endpoint. parseVertical adds kw and url query parameters to it, and
     * generateJavascriptForInternalAds builds the same URL inside a script.
     */
    public static final String internalAdsURL = "/rest/app/uri/internal-ads/";
    /**
     * Host and path of the prebid loader, with no scheme. generateJavascriptForDFP puts // in
     * front of it so the page's own scheme is used, and appends the publisher value after domain=.
     */
    private static final String prebidURL = "cdn.publisher-platform.example/wp-content/uploads/static/prebid/ba/pb.js?domain=";

    /**
     * Looks up the cached Vertical whose url field equals the given URL. A match is returned only
     * when exactly one row exists; no row and several rows both give null. The result is a live
     * managed object, and its age is not checked here; isVerticalExpired does that.
     */
    public static Vertical getVertical(String url) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Vertical> verticals = realm.where(Vertical.class).equalTo("url", url).findAll();

        // if we have a vertical in memory, use that
        if (verticals.size() == 1) {
            return verticals.first();
        }

        return null;
    }

    /**
     * Reports whether a vertical's cacheDate is strictly older than cacheMinutes before now. With
     * cacheMinutes 5: a vertical cached at 10:00 and checked at 10:04 gives a cutoff of 9:59,
     * which it is not before, so false. At 10:06 the cutoff is 10:01 and 10:00 is before it, so
     * true. A cache date equal to the cutoff counts as fresh. The vertical needs a non-null cache
     * date, which parseVertical sets when it creates one.
     */
    public static boolean isVerticalExpired(Vertical v) {
        // create date that is cacheMinutes minutes ago
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -cacheMinutes);
        Date cutoff = c.getTime();

        // if caching date is older than cutoff
        if (v.getCacheDate().before(cutoff)) {
            return true;
        }

        return false;
    }

    /**
     * Removes every Vertical whose cacheDate is older than the cutoff isVerticalExpired uses.
     * Realm does not delete linked objects along with their parent. So for each vertical this
     * first deletes each widget's article summaries, then the widgets, then the vertical itself.
     * In the reverse order the children could no longer be reached and would stay behind.
     */
    public static void deleteExpiredVerticals() {
        Realm realm = Realm.getDefaultInstance();
        // A single transaction covers the query and all deletions, so the expired verticals
        // disappear together at the commit.
        realm.beginTransaction();

        // get time that's 5 minutes before now
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -cacheMinutes);
        Date cutoff = c.getTime();

        // find any verticals older than 5 minutes
        RealmResults<Vertical> verticalRealmResults = realm.where(Vertical.class).lessThan("cacheDate", cutoff).findAll();

        // delete them
        for (int i = 0; i < verticalRealmResults.size(); i++) {
            Vertical v = verticalRealmResults.get(i);
            if (v != null) {
                // Each widget's ArticleSummary rows must go before the widget list is cleared,
                // because once the widgets are deleted their data lists cannot be reached.
                for (int k = 0; k < v.getWidgets().size(); k++) {
                    Widget w = v.getWidgets().get(k);

                    if (w != null) {
                        w.getData().deleteAllFromRealm();
                    }
                }

                // deleteAllFromRealm on the widget list deletes the Widget objects themselves, not
                // only the links from the vertical.
                v.getWidgets().deleteAllFromRealm();
                v.deleteFromRealm();
            }
        }

        realm.commitTransaction();
    }

    /**
     * Builds and stores the Vertical for one page URL from its JSON response and returns it. It
     * returns null when context is null, when the structure, sidebars or widgets chain is
     * incomplete, when the main list is empty, or when a JSONException is thrown. With
     * updateSettings true it first rewrites the site-wide records and may open the consent screen;
     * on-air data is parsed on every call. The stored vertical for the URL is deleted before its
     * replacement is created, which lets getVertical find exactly one match.
     */
    public static Vertical parseVertical(JSONObject response, String url, boolean updateSettings, Context context) {
        // if context is null there's no reason to parse this. we can't do anything without a context.
        if (context == null) {
            return null;
        }

        // The instance is closed on the early-return and failure paths but left open on success,
        // where the returned Vertical is a managed object read through it.
        Realm realm = Realm.getDefaultInstance();

        // Layout types of the widgets actually added to the vertical, in order. Only its last
        // entry is read, to detect two standard-197 widgets in a row so they can be merged.
        // Skipped widgets are not recorded, so a dropped widget between two standard-197 widgets
        // does not stop the merge.
        List<String> addedWidgetTypes = new ArrayList<String>();

        try {

            // Site-wide records are rewritten only when the caller asks. With updateSettings false
            // this whole block, including the consent check and the menu import, is skipped, and
            // only on-air data and the vertical are parsed.
            if (updateSettings) {
                // read the stored consent flags from shared preferences
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

                // The two flags exclude each other: the region header is checked only when
                // gdpr-source is absent, so one response never triggers both consent checks.
                boolean headerGDPR = false;
                boolean headerUSCA = false;
                // check gdpr headers to see if we need to do GDPR consent
                if (response.has("headers")) {
                    // headers is read as a nested object of the response JSON. Only the
                    // gdpr-source and x-us-region-source keys matter.
                    JSONObject headers = response.getJSONObject("headers");

                    // Only the presence of gdpr-source matters; its value is never read.
                    if (headers.has("gdpr-source")) {
                        headerGDPR = true;
                    }
                    // else contains us/ca
                    else if (headers.has("x-us-region-source") && Arrays.asList(GDPRHelper.americanHeaderValues).contains(headers.getString("x-us-region-source"))) {
                        headerUSCA = true;
                    }
                }

                // show the consent screen if the gdpr header is present and the GDPR flag is false,
                // or if the us/ca header is present and the CCPA flag is false
                if ((headerGDPR && !sharedPreferences.getBoolean("GDPR", false)) || (headerUSCA && !sharedPreferences.getBoolean("CCPA", false))) {
                    System.out.println("SHOW GDPR CONSENT!");
                    // startActivity returns at once, so parsing does not wait for the consent
                    // screen and the rest of the response is still stored. The extra
                    // fromHomeScreen=true is passed along to GDPRActivity.
                    Intent gdprConsent = new Intent(context, GDPRActivity.class);
                    gdprConsent.putExtra("fromHomeScreen", true);
                    context.startActivity(gdprConsent);
                }

                // Site info, contact, social accounts and streaming data are all nested under
                // options.appData. When either level is missing, none of these tables is touched
                // and their old rows survive.
                if (response.has("options")) {
                    JSONObject options = response.getJSONObject("options");
                    if (options.has("appData")) {
                        JSONObject appData = options.getJSONObject("appData");
                        if (appData.has("site_info")) {
                            JSONObject siteInfo = appData.getJSONObject("site_info");

                            if (siteInfo.has("searchByDefault")) {
                                if (siteInfo.getString("searchByDefault").equals("relevancy")) {

                                }
                            }


                            // SiteInfo is kept as a single row. All stored rows are deleted and
                            // committed first, and then the replacement is created in a second
                            // transaction, which stays open while the fields below are copied.
                            realm.beginTransaction();
                            realm.where(SiteInfo.class).findAll().deleteAllFromRealm();
                            realm.commitTransaction();

                            realm.beginTransaction();
                            SiteInfo siteInfoObject = realm.createObject(SiteInfo.class);

                            // Each field is copied only when its key exists. An absent key
                            // therefore leaves the new row's default, not the old value, because
                            // the old row is already deleted.
                            if (siteInfo.has("sitetype")) {
                                siteInfoObject.setSiteType(siteInfo.getString("sitetype"));
                            }

                            if (siteInfo.has("market")) {
                                siteInfoObject.setMarket(siteInfo.getString("market"));
                            }

                            if (siteInfo.has("callsign")) {
                                siteInfoObject.setCallSign(siteInfo.getString("callsign"));
                            }

                            if (siteInfo.has("callletters")) {
                                siteInfoObject.setCallLetters(siteInfo.getString("callletters"));
                            }

                            if (siteInfo.has("legalname")) {
                                siteInfoObject.setLegalName(siteInfo.getString("legalname"));
                            }

                            // genre arrives as an object keyed by index strings, and only the
                            // entry under "0" is stored. An array or a string here would make
                            // getJSONObject throw a JSONException, and the outer catch then turns
                            // the call into a null result.
                            if (siteInfo.has("genre")) {
                                JSONObject genre = siteInfo.getJSONObject("genre");

                                if (genre.has("0")) {
                                    siteInfoObject.setGenre(genre.getString("0"));
                                }
                            }

                            if (siteInfo.has("OracleCoreTag_state")) {
                                siteInfoObject.setOracleCoreTag_state(siteInfo.getString("OracleCoreTag_state"));
                            }

                            if (siteInfo.has("OracleCoreTag_sitetype")) {
                                siteInfoObject.setOracleCoreTag_sitetype(siteInfo.getString("OracleCoreTag_sitetype"));
                            }

                            if (siteInfo.has("zip")) {
                                siteInfoObject.setZip(siteInfo.getString("zip"));
                            }

                            // Analytics ids sit beside appData in options rather than inside
                            // site_info, but they are stored on the same SiteInfo row. Only the
                            // primary id is kept.
                            if (options.has("ga")) {
                                JSONObject gaOptions = options.getJSONObject("ga");
                                if (gaOptions.has("ids")) {
                                    JSONObject gaIds = gaOptions.getJSONObject("ids");
                                    if (gaIds.has("primary")) {
                                        siteInfoObject.setGaId(gaIds.getString("primary"));
                                    }
                                }
                            }

                            // Each of the two analytics settings is an object whose value field
                            // holds the setting as a string. The site id is stored as an override.
                            if (options.has("blogOptions")) {
                                JSONObject blogOptions = options.getJSONObject("blogOptions");
                                if (blogOptions.has("carbon")) {
                                    JSONObject carbon = blogOptions.getJSONObject("carbon");
                                    if (carbon.has("analytics")) {
                                        JSONObject analytics = carbon.getJSONObject("analytics");
                                        if (analytics.has("parselyenabled")) {
                                            JSONObject parselyEnabled = analytics.getJSONObject("parselyenabled");
                                            if (parselyEnabled.has("value")) {
                                                siteInfoObject.setParselyEnabled(parselyEnabled.getString("value"));
                                            }
                                        }

                                        if (analytics.has("parselysiteid")) {
                                            JSONObject parselySiteId = analytics.getJSONObject("parselysiteid");
                                            if (parselySiteId.has("value")) {
                                                siteInfoObject.setParselySiteIdOverride(parselySiteId.getString("value"));
                                            }
                                        }
                                    }
                                }
                            }

                            if (options.has("adVars")) {
                                JSONObject adVars = options.getJSONObject("adVars");
                                if (adVars.has("adRefreshFrequencyListenLive")) {
                                    if (adVars.get("adRefreshFrequencyListenLive") instanceof Integer) {
                                    }
                                }
                            }

                            // activeDomain is read from options as a string and is the last field
                            // copied before the single commit that publishes the whole SiteInfo
                            // row.
                            if (options.has("activeDomain")) {
                                siteInfoObject.setActiveDomain(options.getString("activeDomain"));
                            }

                            realm.commitTransaction();


                        }

                        // Contact and Social follow the same delete-then-create pattern as
                        // SiteInfo, each in its own pair of transactions. This happens only when
                        // their dictionary is present, so a response without contact_us keeps the
                        // previous Contact row.
                        if (appData.has("contact_us")) {
                            JSONObject contactDictionary = appData.getJSONObject("contact_us");

                            realm.beginTransaction();
                            realm.where(Contact.class).findAll().deleteAllFromRealm();
                            realm.commitTransaction();

                            realm.beginTransaction();
                            Contact contactObject = realm.createObject(Contact.class);

                            if (contactDictionary.has("address")) {
                                contactObject.setAddress(contactDictionary.getString("address"));
                            }
                            if (contactDictionary.has("phone")) {
                                contactObject.setPhone(contactDictionary.getString("phone"));
                            }
                            if (contactDictionary.has("email")) {
                                contactObject.setEmail(contactDictionary.getString("email"));
                            }
                            if (contactDictionary.has("mobile-app-feedback-email")) {
                                contactObject.setFeedbackEmail(contactDictionary.getString("mobile-app-feedback-email"));
                            }
                            if (contactDictionary.has("mobile-app-media-submission-email")) {
                                contactObject.setMediaSubmissionEmail(contactDictionary.getString("mobile-app-media-submission-email"));
                            }
                            realm.commitTransaction();
                        }

                        if (appData.has("social_accounts")) {
                            JSONObject socialDictionary = appData.getJSONObject("social_accounts");

                            realm.beginTransaction();
                            realm.where(Social.class).findAll().deleteAllFromRealm();
                            realm.commitTransaction();

                            realm.beginTransaction();
                            Social socialObject = realm.createObject(Social.class);

                            if (socialDictionary.has("twitter_handle")) {
                                socialObject.setTwitterHandle(socialDictionary.getString("twitter_handle"));
                            }
                            if (socialDictionary.has("youtube_handle")) {
                                socialObject.setYoutubeHandle(socialDictionary.getString("youtube_handle"));
                            }
                            if (socialDictionary.has("youtube_channel_id")) {
                                socialObject.setYoutubeChannelId(socialDictionary.getString("youtube_channel_id"));
                            }
                            if (socialDictionary.has("instagram_handle")) {
                                socialObject.setInstagramHandle(socialDictionary.getString("instagram_handle"));
                            }
                            if (socialDictionary.has("facebook")) {
                                socialObject.setFacebook(socialDictionary.getString("facebook"));
                            }
                            realm.commitTransaction();
                        }

                        // PreRoll and StreamingPlayer rows are cleared whenever appData exists,
                        // even if streamingPlayer is absent. A response that no longer has a
                        // player therefore leaves neither a stored player nor a stored pre-roll.
                        realm.beginTransaction();
                        realm.where(PreRoll.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        realm.beginTransaction();
                        realm.where(StreamingPlayer.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        // A StreamingPlayer row is created as soon as the key exists. Its URLs are
                        // filled only when both plsUrl and hlsUrl are present; otherwise the row
                        // keeps unset URLs.
                        if (appData.has("streamingPlayer")) {
                            realm.beginTransaction();
                            JSONObject spDictionary = appData.getJSONObject("streamingPlayer");
                            StreamingPlayer streamingPlayerObject = realm.createObject(StreamingPlayer.class);

                            if (spDictionary.has("plsUrl") && spDictionary.has("hlsUrl")) {
                                String plsUrl = spDictionary.getString("plsUrl");
                                String hlsUrl = spDictionary.getString("hlsUrl");
                                streamingPlayerObject.setPlsUrl(plsUrl);
                                streamingPlayerObject.setHlsUrl(hlsUrl);

                                // check if woParams exist
                                if (!BrandedApplication.getContext().getWoQueryParams().isEmpty()) {
                                    // When the application holds extra query parameters, the HLS
                                    // URL gets a us_privacy parameter followed by those
                                    // parameters. Example with parameters a=1 and the default
                                    // value: stream.m3u8 becomes stream.m3u8?us_privacy=1---&a=1,
                                    // and stream.m3u8?x=2 becomes
                                    // stream.m3u8?x=2&us_privacy=1---&a=1.
                                    String usPrivacyValue = "1---";

                                    // contains is checked first so that the stored preference
                                    // value, whatever it is, takes the place of the literal
                                    // default.
                                    if (sharedPreferences.contains("IABUSPrivacy_String")) {
                                        usPrivacyValue = sharedPreferences.getString("IABUSPrivacy_String", "");
                                    }

                                    // check if ? exists in the hlsUrl
                                    if (hlsUrl.contains("?")) {
                                        hlsUrl = hlsUrl + "&us_privacy=" + usPrivacyValue;
                                    } else {
                                        hlsUrl = hlsUrl + "?us_privacy=" + usPrivacyValue;
                                    }

                                    // The parameters are always joined with &, which works because
                                    // both branches above have already started or extended a query
                                    // string.
                                    String finalUrl = hlsUrl + "&" + BrandedApplication.getContext().getWoQueryParams();

                                    // The plain hlsUrl set above is replaced by the URL with
                                    // parameters; plsUrl is stored unchanged.
                                    streamingPlayerObject.setHlsUrl(finalUrl);
                                }
                            }
                            realm.commitTransaction();

                            // The pre-roll is nested inside streamingPlayer and gets its own
                            // transaction after the player row is committed. It is stored only
                            // when the streaming player exists.
                            if (spDictionary.has("pre-roll")) {
                                realm.beginTransaction();
                                JSONObject prDictionary = spDictionary.getJSONObject("pre-roll");
                                PreRoll preRollObject = realm.createObject(PreRoll.class);

                                if (prDictionary.has("video")) {
                                    preRollObject.setVideo(prDictionary.getString("video"));
                                }
                                if (prDictionary.has("confirmationURL")) {
                                    preRollObject.setConfirmationURL(prDictionary.getString("confirmationURL"));
                                }
                                if (prDictionary.has("impression")) {
                                    preRollObject.setImpression(prDictionary.getString("impression"));
                                }
                                realm.commitTransaction();
                            }
                        }
                    }
                }

                // parse data/dataDetails into MenuItems
                if (response.has("widgets")) {

                    // The app menu widget lists its items as keys in data, in display order. Each
                    // item's fields are under dataDetails[key].attrs.
                    JSONObject widgetsDictionary = response.getJSONObject("widgets");

                    if (widgetsDictionary.has("appwidget/nav/app_menu")) {
                        JSONObject appMenu = widgetsDictionary.getJSONObject("appwidget/nav/app_menu");

                        if (appMenu.has("data")) {
                            JSONArray dataArray = appMenu.getJSONArray("data");

                            // Existing menu items are removed only when the menu has a data array,
                            // so a response without one keeps the previous menu.
                            realm.beginTransaction();
                            realm.where(MenuItem.class).findAll().deleteAllFromRealm();
                            realm.commitTransaction();

                            // All new menu items are created in one transaction, which is
                            // committed after the loop.
                            realm.beginTransaction();

                            // loop dataDetails
                            for (int i = 0; i < dataArray.length(); i++) {
                                // lookup object using data key
                                String objectKey = dataArray.getString(i);
                                if (appMenu.has("dataDetails")) {
                                    JSONObject dataDetails = appMenu.getJSONObject("dataDetails");

                                    if (dataDetails.has(objectKey)) {
                                        JSONObject object = dataDetails.getJSONObject(objectKey);

                                        if (object.has("attrs")) {
                                            // construct MenuItem
                                            JSONObject menuAttributes = object.getJSONObject("attrs");
                                            // A MenuItem is created only for keys that have attrs;
                                            // keys missing from dataDetails, or without attrs,
                                            // produce nothing.
                                            MenuItem menuItem = realm.createObject(MenuItem.class);

                                            if (menuAttributes.has("title")) {
                                                menuItem.setTitle(menuAttributes.getString("title"));
                                            }
                                            if (menuAttributes.has("href")) {
                                                menuItem.setHref(menuAttributes.getString("href"));
                                            }
                                            if (menuAttributes.has("icon")) {
                                                menuItem.setIcon(menuAttributes.getString("icon"));
                                            }

                                            // Order comes from the position in data, not from a
                                            // counter, so skipped keys leave gaps. With keys [a,
                                            // b, c] and b missing, a gets 1 and c gets 3.
                                            menuItem.setOrder(i + 1);

                                            if (menuAttributes.has("nav")) {
                                                JSONArray navArray = menuAttributes.getJSONArray("nav");
                                                // The nested nav array is stored as JSON text, not
                                                // as child records, so readers have to parse it
                                                // again.
                                                menuItem.setSubNav(navArray.toString());
                                            }
                                        }
                                    }
                                }
                            }

                            realm.commitTransaction();
                        }
                    }
                }

                // After the inline menu is stored, a separate menu download and import is started.
                // Its result is not waited for here, and its callbacks do nothing.
                MenuItem.downloadAndImportMenuItems(new CompletionHandler() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }

            // On-air info is refreshed on every call, whatever updateSettings is, and uses this
            // method's Realm instance. The results it returns are not used here.
            parseOnAirInfo(response, realm);

            // if structure is missing, we don't care
            if (!response.has("structure")) {
                // The early returns close the instance because no managed object leaves the method
                // on these paths.
                realm.close();
                return null;
            }

            // The widget list is reached through two lookups. structure.dataDetails.main[0] names
            // a sidebar key; sidebars.dataDetails[that key].widgets then lists widget keys, whose
            // definitions sit in the top-level widgets object.
            JSONObject structure = response.getJSONObject("structure");

            // cannot have missing dataDetails
            if (!structure.has("dataDetails")) {
                realm.close();
                return null;
            }

            JSONObject dataDetails = structure.getJSONObject("dataDetails");

            // cannot have a dataDetails without a 'main' key
            if (!dataDetails.has("main")) {
                realm.close();
                return null;
            }

            JSONArray mainArray = dataDetails.getJSONArray("main");

            // An empty main array skips the rest and falls through to the close and null return at
            // the end.
            if (mainArray.length() > 0) {
                // Only the first main key is used; any further entries are ignored.
                String mainKey = mainArray.getString(0);

                // save widgets (content rows)
                if (!response.has("sidebars")) {
                    realm.close();
                    return null;
                }

                JSONObject sidebars = response.getJSONObject("sidebars");

                if (!sidebars.has("dataDetails")) {
                    realm.close();
                    return null;
                }

                JSONObject dataDetails2 = sidebars.getJSONObject("dataDetails");

                if (!dataDetails2.has(mainKey)) {
                    realm.close();
                    return null;
                }

                // mainObject holds both the ordered widget key list and the widgetDetails entry
                // for each key.
                JSONObject mainObject = dataDetails2.getJSONObject(mainKey);

                if (!mainObject.has("widgets")) {
                    realm.close();
                    return null;
                }

                JSONArray widgetDataArray = mainObject.getJSONArray("widgets");

                // The old vertical for this URL, its widgets and their article summaries are
                // deleted in one committed transaction. Children go first because Realm leaves
                // linked objects in place when their parent is deleted.
                realm.beginTransaction();

                // delete the vertical stored for this url
                RealmResults<Vertical> verticalRealmResults = realm.where(Vertical.class).equalTo("url", url).findAll();
                if (verticalRealmResults.size() > 0) {
                    Vertical vertical = verticalRealmResults.first();
                    if (vertical != null) {
                        for (int i = 0; i < vertical.getWidgets().size(); i++) {
                            Widget w = vertical.getWidgets().get(i);

                            if (w != null) {
                                w.getData().deleteAllFromRealm();
                            }
                        }

                        vertical.getWidgets().deleteAllFromRealm();
                        vertical.deleteFromRealm();
                    }
                }

                realm.commitTransaction();

                // The new vertical is created in a transaction that stays open across the whole
                // widget loop and is committed once after it. The widgets, articles and header URL
                // therefore appear together.
                Vertical vertical = null;
                realm.beginTransaction();

                // The URL is stored exactly as given, so getVertical lookups must pass the same
                // string.
                vertical = realm.createObject(Vertical.class);
                vertical.setUrl(url);
                // isVerticalExpired and deleteExpiredVerticals compare this cache date with their
                // cacheMinutes cutoff.
                vertical.setCacheDate(new Date());

                // pageType holds options.method and stays empty when that key is absent;
                // isPageCategoryOrTag treats an empty value as neither a category nor a tag page.
                String pageType = "";

                if (response.has("options")) {
                    JSONObject options = response.getJSONObject("options");

                    if (options.has("method")) {
                        pageType = options.getString("method");
                    }

                    // The internal-ads header URL is built only when dfp.adPageSettings.attrs has
                    // both genre and kw arrays and the page URL has a host. Otherwise the vertical
                    // gets no header URL.
                    if (options.has("scriptVars")) {
                        JSONObject scriptVars = options.getJSONObject("scriptVars");

                        // TSM - CARBON
                        if (scriptVars.has("dfp")) {
                            JSONObject dfp = scriptVars.getJSONObject("dfp");

                            if (dfp.has("adPageSettings")) {
                                JSONObject adPageSettings = dfp.getJSONObject("adPageSettings");

                                if (adPageSettings.has("attrs")) {
                                    JSONObject adPageSettingsAttrs = adPageSettings.getJSONObject("attrs");

                                    if (adPageSettingsAttrs.has("genre")) {
                                        if (adPageSettingsAttrs.has("kw")) {
                                            // JSONArray.join quotes string elements, so the quotes
                                            // are removed afterwards. Example: genre ["rock"] and
                                            // kw ["news","local"] join to "rock","news","local".
                                            // Removing the quotes gives rock,news,local, and
                                            // URL-encoding that gives rock%2Cnews%2Clocal.
                                            String keywords = adPageSettingsAttrs.getJSONArray("genre").join(",") + "," + adPageSettingsAttrs.getJSONArray("kw").join(",");
                                            keywords = keywords.replace("\"", "");

                                            // The raw URL is the fallback value that is kept if
                                            // encoding throws.
                                            String encodedUrl = url;

                                            // Every Java platform is required to support UTF-8.
                                            // The catch exists only because URLEncoder.encode
                                            // declares a checked exception.
                                            try {
                                                keywords = URLEncoder.encode(keywords, "utf-8");
                                                encodedUrl = URLEncoder.encode(url, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                            // Get the Host from the domain of the page and create the full path.
                                            Uri pageUri = Uri.parse(url);

                                            // The URL is the carbon_url_prefix resource, then the
                                            // page host, then internalAdsURL. With a null host,
                                            // string concatenation would insert the text null,
                                            // which is why the host is checked before the URL is
                                            // stored.
                                            String internalAdsHeaderUrl = context.getResources().getString(R.string.carbon_url_prefix) + pageUri.getHost() + CarbonHelper.internalAdsURL;

                                            if (pageUri.getHost() != null) {
                                                // Final form: prefix + host + internalAdsURL + ?kw=
                                                // followed by the encoded keywords + &url= followed
                                                // by the encoded page URL.
                                                vertical.setInternalAdsHeaderUrl(internalAdsHeaderUrl + "?kw=" + keywords + "&url=" + encodedUrl);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Widgets are handled in the order the main sidebar lists them. Each one gets a
                // new Realm object whose type starts at -1 and is set only if its group and layout
                // are recognised.
                for (int i = 0; i < widgetDataArray.length(); i++) {
                    String widgetKey = widgetDataArray.getString(i);

                    System.out.println("\n");

                    // names for each widget
                    String groupName = "";
                    // groupName and type come from widgetDetails (widgetInfo.groupType and
                    // widgetParams.type). Titles, links, columns and data come from the top-level
                    // widgets entry under the same key.
                    String type = "";
                    String categoryTitle = "";
                    String categoryURL = "";
                    String columns = "";

                    // widget details
                    if (mainObject.has("widgetDetails")) {
                        JSONObject widgetDetails = mainObject.getJSONObject("widgetDetails");

                        if (widgetDetails.has(widgetKey)) {
                            JSONObject widgetKeyObject = widgetDetails.getJSONObject(widgetKey);

                            // get group name here for widget info type names
                            if (widgetKeyObject.has("widgetInfo")) {
                                JSONObject widgetInfo = widgetKeyObject.getJSONObject("widgetInfo");

                                if (widgetInfo.has("groupType")) {
                                    groupName = widgetInfo.getString("groupType");
                                }
                            }

                            if (widgetKeyObject.has("widgetParams")) {
                                JSONObject widgetParams = widgetKeyObject.getJSONObject("widgetParams");

                                if (widgetParams.has("type")) {
                                    type = widgetParams.getString("type");
                                }
                            }
                        }
                    }

                    // The widget object is created before it is known whether a definition exists.
                    // Its sortOrder follows its position in the sidebar list, counting from 1.
                    Widget widget = realm.createObject(Widget.class);
                    widget.setType(-1);
                    widget.setSortOrder(i + 1);

                    JSONObject currentWidget = null;

                    // currentWidget stays null when the key has no entry in the top-level widgets
                    // object, and such a widget is skipped before it is typed.
                    if (response.has("widgets")) {
                        JSONObject allWidgets = response.getJSONObject("widgets");

                        if (allWidgets.has(widgetKey)) {
                            currentWidget = allWidgets.getJSONObject(widgetKey);

                            if (currentWidget.has("info")) {
                                JSONObject currentWidgetInfo = currentWidget.getJSONObject("info");

                                if (currentWidgetInfo.has("id")) {
                                    // The widget id comes from info.id; isDLWidgetFirst compares
                                    // widgets by this value.
                                    widget.setId(currentWidgetInfo.getString("id"));
                                }
                            }

                            if (currentWidget.has("params")) {
                                JSONObject params = currentWidget.getJSONObject("params");

                                if (params.has("h1Title")) {

                                    // these vertical fields will be overwritten if there are more than one widget
                                    // with the h1 title attribute in a single json feed
                                    vertical.setTitle(params.getString("h1Title"));
                                }

                                // A title wins over showTitle. Only when there is no title does
                                // the on-air ticker text become the title, prefixed with ON AIR
                                // NOW: . categoryTitle keeps the same text for standard-197
                                // articles further down.
                                if (params.has("title")) {
                                    widget.setTitle(params.getString("title"));
                                    categoryTitle = params.getString("title");
                                }

                                // OnAir / Ticker
                                else if (params.has("showTitle")) {
                                    categoryTitle = "ON AIR NOW: " + params.getString("showTitle");
                                    widget.setTitle(categoryTitle);
                                }

                                // The link is kept both on the widget and in categoryURL, so that
                                // standard-197 articles can carry the link of their source
                                // category.
                                if (params.has("link")) {
                                    widget.setLink(params.getString("link"));
                                    categoryURL = params.getString("link");
                                }

                                // columns is used only by the row-standard layout below, where an
                                // empty value or 1x means a single-column row.
                                if (params.has("columns")) {
                                    columns = params.getString("columns");
                                }

                                // The next-page address for this widget; parseLoadMore overwrites
                                // it each time it parses a further page.
                                if (params.has("paging")) {
                                    JSONObject paging = params.getJSONObject("paging");

                                    if (paging.has("loadMoreUrl")) {
                                        widget.setLoadMoreUrl(paging.getString("loadMoreUrl"));
                                    }
                                }

                                // fields for author and taxonomy
                                if (params.has("author")) {
                                    // author may hold a value that is not an object, so its type
                                    // is checked first. Otherwise getJSONObject would throw and
                                    // end the whole parse.
                                    if (params.get("author") instanceof JSONObject) {
                                        JSONObject authorParams = params.getJSONObject("author");

                                        if (authorParams.has("thumbnail")) {
                                            // Relative image paths are made absolute by
                                            // parseCarbonURL.
                                            widget.setBioThumbnail(parseCarbonURL(authorParams.getString("thumbnail"), context));
                                        }

                                        if (authorParams.has("title")) {
                                            widget.setBioTitle(authorParams.getString("title"));
                                        }

                                        if (authorParams.has("description")) {
                                            widget.setBioDescription(authorParams.getString("description"));
                                        }
                                    }
                                }

                                // Taxonomy details count only when enhancedData exists. Title and
                                // description are then read from details itself and override any
                                // author values set above, while thumbnail and content come from
                                // enhancedData.
                                if (params.has("details")) {
                                    JSONObject detailsParams = params.getJSONObject("details");

                                    if (detailsParams.has("enhancedData")) {
                                        JSONObject enhancedData = detailsParams.getJSONObject("enhancedData");

                                        if (detailsParams.has("title")) {
                                            widget.setBioTitle(detailsParams.getString("title"));
                                        }

                                        if (detailsParams.has("description")) {
                                            widget.setBioDescription(detailsParams.getString("description"));
                                        }

                                        if (enhancedData.has("thumbnail")) {
                                            widget.setBioThumbnail(parseCarbonURL(enhancedData.getString("thumbnail"), context));
                                        }

                                        if (enhancedData.has("content")) {
                                            widget.setBioEnhancedContent(enhancedData.getString("content"));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // widgets without a definition are left untyped and skipped
                    if (currentWidget == null) {
                        continue;
                    }

                    // map the group type and layout type to a widget type
                    switch (groupName) {
                        // In the dynamic_lead group, the three image layouts become DYNAMIC_LEAD
                        // and the 2-by-2 grid becomes a GRID without subtitles. Any other layout
                        // leaves the type at -1.
                        case "dynamic_lead":
                            switch (type) {
                                case "image-text-overlay":
                                case "image-text-under":
                                case "gridslider":
                                    widget.setType(Widget.WidgetType.DYNAMIC_LEAD.ordinal());

                                    break;
                                case "national_2by2_grid":
                                    widget.setType(Widget.WidgetType.GRID.ordinal());
                                    widget.setSubTitlesVisible(false);
                                    break;
                            }

                            break;

                        // These list-style groups share one layout switch. The group matters
                        // afterwards only for turning on the bio block of author and taxonomy
                        // rows.
                        case "ts_blogroll":
                        case "appwidget/youtubeVideosWidget":
                        case "carbonwidget/author":
                        case "carbonwidget/taxonomy":
                        case "carbonwidget/latest":
                        case "carbonwidget/vipArchiveListWidget":
                        case "carbonwidget/widget404":
                            switch (type) {
                                case "row-standard":
                                    // if there are columns, this should be a grid
                                    if (columns.isEmpty() || columns.equals("1x")) {
                                        widget.setType(Widget.WidgetType.STANDARD_ROW.ordinal());

                                        if (groupName.equals("carbonwidget/author") || groupName.equals("carbonwidget/taxonomy")) {
                                            widget.setBioVisible(true);
                                        }
                                    }
                                    else if (!columns.isEmpty()) {
                                        widget.setType(Widget.WidgetType.GRID.ordinal());
                                        widget.setSubTitlesVisible(true);
                                        widget.setSubTitlesType(Widget.SubTitleType.DATE.ordinal());
                                    }
                                    widget.setTitleVisible(true);
                                    break;
                                // Both carousel layouts map to CAROUSEL.
                                // convertCarouselWidgetIntoDLWidgetIfNeeded may later promote the
                                // first one to DYNAMIC_LEAD.
                                case "horizontal-4-carousel":
                                case "carousel":
                                    widget.setType(Widget.WidgetType.CAROUSEL.ordinal());
                                    widget.setTitleVisible(true);
                                    break;
                                case "grid-notext":
                                    widget.setType(Widget.WidgetType.GRID_NO_TEXT.ordinal());
                                    widget.setTitleVisible(true);
                                    break;
                                case "two-column-news":
                                    widget.setType(Widget.WidgetType.GRID.ordinal());
                                    widget.setSubTitlesVisible(false);
                                    break;
                            }
                            break;

                        // single_thumb_post recognises only standard-197; other layouts stay at
                        // -1.
                        case "single_thumb_post":
                            switch (type) {
                                case "standard-197":
                                    // consecutive standard-197 widgets are combined into the previously added widget
                                    if (addedWidgetTypes.size() > 0 && addedWidgetTypes.get(addedWidgetTypes.size() - 1) != null && addedWidgetTypes.get(addedWidgetTypes.size() - 1).equals("standard-197")) {
                                        // Instead of the new object, the loop continues with the
                                        // last widget already in the vertical, so the articles
                                        // parsed below are appended to it. Example: two
                                        // consecutive standard-197 widgets with 2 and 3 articles
                                        // end up as one GRID widget holding 5 articles. Each
                                        // article is tagged with its own category title and link.
                                        widget = vertical.getWidgets().last();
                                    } else {
                                        // The first standard-197 widget of a run becomes an
                                        // untitled, unlinked GRID whose subtitles show each
                                        // article's category, since merged articles can come from
                                        // different categories.
                                        widget.setTitle("");
                                        widget.setLink("");
                                        widget.setType(Widget.WidgetType.GRID.ordinal());
                                        widget.setSubTitlesVisible(true);
                                        widget.setSubTitlesType(Widget.SubTitleType.CATEGORY.ordinal());
                                    }
                                    break;
                            }
                            break;

                        // Promotions default to PROMOTION with a visible title; only alert_message
                        // becomes ALERT.
                        case "promotion": {
                            switch (type) {
                                case "alert_message":
                                    widget.setType(Widget.WidgetType.ALERT.ordinal());
                                    break;
                                default:
                                    widget.setType(Widget.WidgetType.PROMOTION.ordinal());
                                    widget.setTitleVisible(true);
                                    break;
                            }
                            break;
                        }

                        // These groups map directly to one type whatever their layout; liveshow is
                        // shown as a titled carousel.
                        case "main_content_button":
                            widget.setType(Widget.WidgetType.MAIN_CONTENT_BUTTON.ordinal());
                            break;

                        case "topics_list":
                            widget.setType(Widget.WidgetType.TOPICS_LIST.ordinal());
                            break;

                        case "liveshow":
                            widget.setType(Widget.WidgetType.CAROUSEL.ordinal());
                            widget.setTitleVisible(true);
                            break;
                    }

                    // if the widget.getType is -1, then it is an unknown type of widget.
                    // don't add it to the vertical.
                    if (widget.getType() != -1) {
                        // category and tag pages hide widget titles
                        if (isPageCategoryOrTag(pageType)) {
                            widget.setTitleVisible(false);
                        }

                        System.out.println("GROUP TYPE: " + groupName);
                        System.out.println("TYPE: " + type);

                        // load data
                        if (currentWidget.has("data")) {
                            JSONArray dataArray = currentWidget.getJSONArray("data");
                            // sortIndex counts only entries that produce an ArticleSummary, so
                            // keys without mainData leave no gaps. For example, keys [1, 2, 3]
                            // where 2 lacks mainData give sort orders 1 and 2.
                            int sortIndex = 0;

                            for (int j = 0; j < dataArray.length(); j++) {
                                // Keys are read with getString, which also converts numeric keys
                                // to their text form for the dataDetails lookup.
                                String dataKey = dataArray.getString(j);

                                if (currentWidget.has("dataDetails")) {
                                    JSONObject widgetDataDetails = currentWidget.getJSONObject("dataDetails");

                                    if (widgetDataDetails.has(dataKey)) {
                                        JSONObject dataKeyObject = widgetDataDetails.getJSONObject(dataKey);

                                        if (dataKeyObject.has("data")) {
                                            JSONObject dataObject = dataKeyObject.getJSONObject("data");

                                            if (dataObject.has("mainData")) {
                                                JSONObject mainData = dataObject.getJSONObject("mainData");
                                                sortIndex++;

                                                // Each summary is a new Realm object, created inside
                                                // the open transaction and linked to the widget
                                                // further down.
                                                ArticleSummary articleSummary = realm.createObject(ArticleSummary.class);
                                                if (mainData.has("id")) {
                                                    // The id is read with getInt, so it must be a number
                                                    // or a numeric string. It is stored as text, so 4521
                                                    // becomes "4521".
                                                    articleSummary.setId(String.valueOf(mainData.getInt("id")));
                                                }
                                                if (mainData.has("title")) {
                                                    articleSummary.setTitle(mainData.getString("title"));
                                                }
                                                if (mainData.has("thumbnail")) {
                                                    articleSummary.setThumbnail(parseCarbonURL(mainData.getString("thumbnail"), context));
                                                }
                                                // authors comes either as an array, where only the
                                                // first author's name is kept, or as a single
                                                // object. Any other type leaves the author unset.
                                                if (mainData.has("authors")) {
                                                    if (mainData.get("authors") instanceof JSONArray) {
                                                        JSONArray authors = mainData.getJSONArray("authors");

                                                        if (authors.length() > 0) {
                                                            JSONObject authorObj = authors.getJSONObject(0);
                                                            if (authorObj.has("name")) {
                                                                articleSummary.setAuthor(authorObj.getString("name"));
                                                            }
                                                        }
                                                    } else if (mainData.get("authors") instanceof JSONObject) {
                                                        JSONObject authorObj = mainData.getJSONObject("authors");
                                                        if (authorObj.has("name")) {
                                                            articleSummary.setAuthor(authorObj.getString("name"));
                                                        }
                                                    }
                                                }

                                                // appUrl is preferred over url when both exist, and
                                                // whichever is used goes through parseCarbonURL.
                                                if (mainData.has("appUrl")) {
                                                    articleSummary.setUrl(parseCarbonURL(mainData.getString("appUrl"), context));
                                                } else if (mainData.has("url")) {
                                                    articleSummary.setUrl(parseCarbonURL(mainData.getString("url"), context));
                                                }
                                                if (mainData.has("postDateGmt")) {
                                                    articleSummary.setDate(mainData.getString("postDateGmt"));
                                                }
                                                // Only the presence of updatedDate is stored, as a
                                                // flag; its value is not read.
                                                if (mainData.has("updatedDate")) {
                                                    articleSummary.setUpdatedDate(true);
                                                } else {
                                                    articleSummary.setUpdatedDate(false);
                                                }
                                                if (mainData.has("youtubeId")) {
                                                    articleSummary.setYoutubeId(mainData.getString("youtubeId"));
                                                }

                                                // pinnedLabel sits on the data entry next to data,
                                                // not inside mainData.
                                                if (dataKeyObject.has("pinnedLabel")) {
                                                    articleSummary.setPinnedLabel(dataKeyObject.getString("pinnedLabel"));
                                                }

                                                if (mainData.has("carbonMeta")) {
                                                    JSONObject carbonMeta = mainData.getJSONObject("carbonMeta");

                                                    if (carbonMeta.has("galleryBadge")) {
                                                        articleSummary.setGalleryBadge(carbonMeta.getBoolean("galleryBadge"));
                                                    }
                                                }

                                                // category
                                                if (type.equals("standard-197")) {
                                                    // Only standard-197 articles carry category fields,
                                                    // because merged standard-197 rows have no title of
                                                    // their own and each article needs its source
                                                    // category.
                                                    articleSummary.setCategoryTitle(categoryTitle);
                                                    articleSummary.setCategoryURL(categoryURL);
                                                }

                                                articleSummary.setSortOrder(sortIndex);
                                                widget.getData().add(articleSummary);
                                            }

                                        }
                                        // topics list entries
                                        else if (groupName.equals("topics_list")) {
                                            sortIndex++;

                                            ArticleSummary articleSummary = realm.createObject(ArticleSummary.class);
                                            if (dataKeyObject.has("name")) {
                                                articleSummary.setTitle(dataKeyObject.getString("name"));
                                            }
                                            if (dataKeyObject.has("slug")) {
                                                // A topic's slug becomes its URL through
                                                // parseCarbonURL. count is stored only when
                                                // Utility.isStringInt accepts it, so a count that is
                                                // not a number leaves the default.
                                                articleSummary.setUrl(parseCarbonURL(dataKeyObject.getString("slug"), context));
                                            }
                                            if (dataKeyObject.has("count")) {
                                                String count = dataKeyObject.getString("count");

                                                if (Utility.isStringInt(count)) {
                                                    articleSummary.setCount(Integer.parseInt(count));
                                                }
                                            }
                                            articleSummary.setSortOrder(sortIndex);


                                            widget.getData().add(articleSummary);
                                        } else {
                                            // Entries with neither mainData nor the topics group
                                            // set only widget-level fields, so with several such
                                            // entries the last one's description, link and label
                                            // win.
                                            if (dataKeyObject.has("description")) {
                                                widget.setContent(dataKeyObject.getString("description"));
                                            }
                                            if (dataKeyObject.has("link_url")) {
                                                widget.setLink(parseCarbonURL(dataKeyObject.getString("link_url"), context));
                                            }
                                            if (dataKeyObject.has("link_label")) {
                                                widget.setLinkLabel(dataKeyObject.getString("link_label"));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // list-type widgets are only kept when they have data
                        if (!(widget.getType() == Widget.WidgetType.DYNAMIC_LEAD.ordinal() || widget.getType() == Widget.WidgetType.CAROUSEL.ordinal() ||
                                widget.getType() == Widget.WidgetType.GRID_NO_TEXT.ordinal() || widget.getType() == Widget.WidgetType.GRID.ordinal() ||
                                widget.getType() == Widget.WidgetType.STANDARD_ROW.ordinal() || widget.getType() == Widget.WidgetType.TOPICS_LIST.ordinal()) ||
                                !widget.getData().isEmpty()) {

                            // if the widget being added is empty don't add it.
                            if (!(widget.getType() == Widget.WidgetType.MAIN_CONTENT_BUTTON.ordinal() && widget.getTitle().isEmpty()) && !(widget.getType() == Widget.WidgetType.PROMOTION.ordinal() && widget.getContent().isEmpty())) {
                                // adjacent standard-197 widgets are combined into one row/widget; otherwise the widget is added normally.
                                if (addedWidgetTypes.size() > 0 && addedWidgetTypes.get(addedWidgetTypes.size() - 1) != null && addedWidgetTypes.get(addedWidgetTypes.size() - 1).equals("standard-197") && type.equals("standard-197")) {
                                    // The merge branch above already made widget the last element,
                                    // so writing it back into the last slot keeps a single list
                                    // entry for the whole run.
                                    vertical.getWidgets().set(vertical.getWidgets().size() - 1, widget);
                                } else {
                                    vertical.getWidgets().add(widget);
                                }

                                // A layout type is recorded only for a widget that was added, and
                                // the merge check reads this record on the next iteration.
                                addedWidgetTypes.add(type);
                            } else {
                                // Button widgets without a title and promotions without content
                                // are deleted here rather than shown empty.
                                widget.deleteFromRealm();
                            }
                        } else {
                            // List-type widgets that ended up with no entries are deleted rather
                            // than added.
                            widget.deleteFromRealm();
                        }
                    }


                }

                // This single commit publishes the new vertical together with all of its widgets
                // and articles.
                realm.commitTransaction();

                System.out.println(realm.where(Widget.class).findAll().size());

                // This runs after the commit because it opens its own write transaction, and Realm
                // does not allow beginTransaction while one is already open on the thread.
                convertCarouselWidgetIntoDLWidgetIfNeeded(vertical);

                return vertical;
            }
        } catch (JSONException e) {
            // A JSONException anywhere above ends up here, and the method goes on to close the
            // instance and return null.
            e.printStackTrace();
        }

        realm.close();
        return null;
    }

    /**
     * Adds the articles of a further page to an existing widget. It follows the same structure,
     * sidebars and widgets chain as parseVertical, but reads the layout from params.type in the
     * widgets entry. Only row-standard widgets are used. Each of them replaces the widget's
     * loadMoreUrl and appends its articles, and articles whose id is already in the widget are
     * dropped. A missing key simply ends the walk; a JSONException is printed and earlier commits
     * stay.
     */
    public static void parseLoadMore(JSONObject response, Widget widget, Context context) {
        Realm realm = Realm.getDefaultInstance();
        try {
            if (response.has("structure")) {
                // As in parseVertical, structure.dataDetails.main[0] gives the sidebar key, and
                // that sidebar's widgets list gives the widget keys.
                JSONObject structure = response.getJSONObject("structure");
                if (structure.has("dataDetails")) {
                    JSONObject dataDetails = structure.getJSONObject("dataDetails");
                    if (dataDetails.has("main")) {
                        JSONArray mainArray = dataDetails.getJSONArray("main");

                        if (mainArray.length() > 0) {
                            String mainKey = mainArray.getString(0);

                            if (response.has("sidebars")) {
                                JSONObject sidebars = response.getJSONObject("sidebars");
                                if (sidebars.has("dataDetails")) {
                                    JSONObject dataDetails2 = sidebars.getJSONObject("dataDetails");
                                    if (dataDetails2.has(mainKey)) {
                                        JSONObject mainObject = dataDetails2.getJSONObject(mainKey);
                                        if (mainObject.has("widgets")) {
                                            JSONArray widgetDataArray = mainObject.getJSONArray("widgets");
                                            for (int i = 0; i < widgetDataArray.length(); i++) {
                                                String widgetKey = widgetDataArray.getString(i);

                                                if (response.has("widgets")) {
                                                    JSONObject allWidgets = response.getJSONObject("widgets");

                                                    if (allWidgets.has(widgetKey)) {
                                                        JSONObject currentWidget = allWidgets.getJSONObject(widgetKey);

                                                        if (currentWidget.has("params")) {
                                                            JSONObject widgetViewParams = currentWidget.getJSONObject("params");
                                                            String loadMore = "";

                                                            if (widgetViewParams.has("type")) {
                                                                String type = widgetViewParams.getString("type");

                                                                // Only the row-standard layout contributes to a
                                                                // load-more page; other widgets on the page are
                                                                // ignored.
                                                                if (type.equals("row-standard")) {
                                                                    if (widgetViewParams.has("paging")) {
                                                                        JSONObject paging = widgetViewParams.getJSONObject("paging");
                                                                        if (paging.has("loadMoreUrl")) {
                                                                            loadMore = paging.getString("loadMoreUrl");
                                                                        }
                                                                    }

                                                                    // The URL is written even when it is an empty
                                                                    // string, replacing the previous page's URL, so a
                                                                    // page without paging leaves no next-page URL
                                                                    // stored.
                                                                    realm.beginTransaction();
                                                                    widget.setLoadMoreUrl(loadMore);
                                                                    realm.commitTransaction();

                                                                    if (currentWidget.has("data")) {
                                                                        JSONArray dataArray = currentWidget.getJSONArray("data");
                                                                        // sortOrder restarts at 1 for each page and each
                                                                        // row-standard widget, and counts only entries that
                                                                        // have mainData.
                                                                        int sortOrder = 0;

                                                                        for (int j = 0; j < dataArray.length(); j++) {
                                                                            String dataKey = dataArray.getString(j);

                                                                            if (currentWidget.has("dataDetails")) {
                                                                                JSONObject dataDetails3 = currentWidget.getJSONObject("dataDetails");

                                                                                if (dataDetails3.has(dataKey)) {
                                                                                    JSONObject dataKeyObject = dataDetails3.getJSONObject(dataKey);

                                                                                    if (dataKeyObject.has("data")) {
                                                                                        JSONObject dataObject = dataKeyObject.getJSONObject("data");

                                                                                        if (dataObject.has("mainData")) {
                                                                                            // Each article is created, checked, and then either
                                                                                            // linked or deleted, all in its own transaction.
                                                                                            realm.beginTransaction();

                                                                                            JSONObject mainData = dataObject.getJSONObject("mainData");
                                                                                            sortOrder++;

                                                                                            ArticleSummary articleSummary = realm.createObject(ArticleSummary.class);
                                                                                            if (mainData.has("id")) {
                                                                                                articleSummary.setId(String.valueOf(mainData.getInt("id")));
                                                                                            }
                                                                                            if (mainData.has("title")) {
                                                                                                articleSummary.setTitle(mainData.getString("title"));
                                                                                            }
                                                                                            if (mainData.has("thumbnail")) {
                                                                                                articleSummary.setThumbnail(parseCarbonURL(mainData.getString("thumbnail"), context));
                                                                                            }
                                                                                            if (mainData.has("authors")) {
                                                                                                if (mainData.get("authors") instanceof JSONArray) {
                                                                                                    JSONArray authors = mainData.getJSONArray("authors");

                                                                                                    if (authors.length() > 0) {
                                                                                                        JSONObject authorObj = authors.getJSONObject(0);
                                                                                                        if (authorObj.has("name")) {
                                                                                                            articleSummary.setAuthor(authorObj.getString("name"));
                                                                                                        }
                                                                                                    }
                                                                                                } else if (mainData.get("authors") instanceof JSONObject) {
                                                                                                    JSONObject authorObj = mainData.getJSONObject("authors");
                                                                                                    if (authorObj.has("name")) {
                                                                                                        articleSummary.setAuthor(authorObj.getString("name"));
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // Unlike parseVertical, only appUrl sets the article
                                                                                            // URL here.
                                                                                            if (mainData.has("appUrl")) {
                                                                                                articleSummary.setUrl(parseCarbonURL(mainData.getString("appUrl"), context));
                                                                                            }
                                                                                            if (mainData.has("postDateGmt")) {
                                                                                                articleSummary.setDate(mainData.getString("postDateGmt"));
                                                                                            }
                                                                                            articleSummary.setSortOrder(sortOrder);

                                                                                            // The new summary is not linked yet, so
                                                                                            // widgetContainsArticle sees only the entries
                                                                                            // already there. A duplicate is deleted again
                                                                                            // instead of being added twice.
                                                                                            if (!widgetContainsArticle(widget, articleSummary.getId())) {
                                                                                                widget.getData().add(articleSummary);
                                                                                            } else {
                                                                                                articleSummary.deleteFromRealm();
                                                                                            }

                                                                                            realm.commitTransaction();
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when exactly one article in the widget's data has the given id. No match
     * gives false, and so do two or more matches.
     */
    public static boolean widgetContainsArticle(Widget widget, String articleId) {
        RealmResults<ArticleSummary> matchingArticles = widget.getData().where().equalTo("id", articleId).findAll();

        if (matchingArticles.size() == 1) {
            return true;
        }

        return false;
    }

    /**
     * Tells whether the given widget is the first DYNAMIC_LEAD in the vertical's list, matching by
     * id. It counts DYNAMIC_LEAD widgets in list order and answers when it reaches the given id.
     * Example: with [DL a, CAROUSEL, DL b], widget a gives true and b gives false. A widget that
     * is not a DYNAMIC_LEAD, or is not in the list, gives false. Every DYNAMIC_LEAD passed over
     * needs a non-null id, because equals is called on it.
     */
    public static boolean isDLWidgetFirst(Vertical vertical, Widget widget) {
        int dlCount = 0;

        for (int i = 0; i < vertical.getWidgets().size(); i++) {
            Widget w = vertical.getWidgets().get(i);
            if (w != null) {
                if (w.getType() == Widget.WidgetType.DYNAMIC_LEAD.ordinal()) {
                    dlCount++;
                    if (w.getId().equals(widget.getId())) {
                        if (dlCount == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * If the vertical has no DYNAMIC_LEAD widget, retypes the first CAROUSEL the query returns as
     * DYNAMIC_LEAD, in its own transaction. It must be called outside any open write transaction
     * on this thread. When a DYNAMIC_LEAD already exists or there is no carousel, nothing changes.
     */
    public static void convertCarouselWidgetIntoDLWidgetIfNeeded(Vertical vertical) {
        Realm realm = Realm.getDefaultInstance();

        // if no DL widget exists, turn the first carousel into a DL
        RealmResults<Widget> dlWidgets = vertical.getWidgets().where().equalTo("type", Widget.WidgetType.DYNAMIC_LEAD.ordinal()).findAll();

        if (dlWidgets.size() == 0) {
            // now find the first carousel
            Widget queriedCarousel = vertical.getWidgets().where().equalTo("type", Widget.WidgetType.CAROUSEL.ordinal()).findFirst();

            if (queriedCarousel != null) {
                realm.beginTransaction();
                queriedCarousel.setType(Widget.WidgetType.DYNAMIC_LEAD.ordinal());
                realm.commitTransaction();
            }
        }
    }

    /**
     * Returns the banner ad view for one list position, creating and requesting it only the first
     * time. adDictionary is the caller's cache keyed by position, so later calls for the same
     * position reuse the view instead of requesting again. Tablets get a leaderboard size, other
     * devices a medium rectangle. isHomepage is unboxed, so it must not be null.
     */
    public static AdManagerAdView getBannerView(final int position, HashMap<Integer, AdManagerAdView> adDictionary, int columns, String keyword, final Context context, Boolean isHomepage) {
        // A cached view for this position is returned as it is, without a new request.
        if (adDictionary.get(position) != null) {
            return adDictionary.get(position);
        }

        // The placement chooses the ad unit through Utility.buildDFPPath and is also the start of
        // the tag passed to loadDFPRequest.
        final String placement;
        if (isHomepage) {
            placement = "homepage";
        } else {
            placement = "category";
        }

        // isTablet comes from a bool resource, so the choice follows the resource qualifiers of
        // the device.
        final boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

        final AdManagerAdView adView;
        adView = new AdManagerAdView(context);

        if (isTablet) {
            adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }
        adView.setAdUnitId(Utility.buildDFPPath(placement, context));

        // The view's visibility follows the load result: it is shown once an ad arrives and set to
        // GONE on failure, so no empty slot takes space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (adView != null) {
                    adView.setBackgroundColor(Color.GREEN);
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        // The position name depends on where the ad falls relative to columns: position columns -
        // 1 is a, position 2 * columns - 1 is b, and any other is c. With columns 2, position 1
        // gives a, position 3 gives b, and positions 5 and up give c. The prefix is 728 on tablets
        // and 320 otherwise.
        String adName;

        if (isTablet) {
            if (position == columns - 1) {
                adName = "728a";
            } else if (position == columns * 2 - 1) {
                adName = "728b";
            } else {
                adName = "728c";
            }
        } else {
            if (position == columns - 1) {
                adName = "320a";
            } else if (position == columns * 2 - 1) {
                adName = "320b";
            } else {
                adName = "320c";
            }
        }

        AdManagerAdRequest.Builder adRequest = new AdManagerAdRequest.Builder();

        List<String> vposValues = new ArrayList<>();
        vposValues.add(adName);
        vposValues.add(keyword);
        adRequest.addCustomTargeting("pos", vposValues);
        // Location targeting comes from Analytics.locationTargetingForDFP. The tag passed to
        // loadDFPRequest is the placement followed by the position, for example homepage3.
        adRequest.setLocation(Analytics.getInstance(context).locationTargetingForDFP());
        Utility.loadDFPRequest(context, adRequest, adView, placement + String.valueOf(position));

        // The view is cached before any ad has loaded, so after a failed load later calls return
        // the same hidden view instead of retrying.
        adDictionary.put(position, adView);

        return adView;
    }

    /**
     * Fetches the internal-ads JSON at url and, when it has adsHeader.image, downloads that image
     * and adds it as a header view of listView. Everything happens asynchronously. Network errors,
     * responses without adsHeader and images that fail to load all leave the list unchanged. The
     * request is a GET with no body, queued on the shared VolleySingleton queue.
     */
    public static void getInternalAdsHeader(String url, final ListView listView, final Context context, final Fragment fragment) {

        System.out.println("INTERNAL ADS HEADER URL: " + url);
        BrandedJsonObjectRequest internalAdsHeaderRequest = new BrandedJsonObjectRequest(context, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The callback arrives after the network round trip, when the fragment may already
                // be detached, so the response is dropped rather than used on a list that has left
                // the screen.
                if (fragment.isAdded() == false) {
                    return;
                }
                if (response.has("adsHeader")) {
                    try {
                        final JSONObject adsHeader = response.getJSONObject("adsHeader");

                        if (adsHeader.has("image")) {
                            String imgUrl = adsHeader.getString("image");

                            // The Glide timeout is the default_image_cache string resource parsed
                            // as an integer, so that resource must hold a number.
                            Glide.with(context)
                                    .setDefaultRequestOptions(new RequestOptions().timeout(Integer.parseInt(context.getString(R.string.default_image_cache))))
                                    .asBitmap()
                                    .load(imgUrl)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            final InternalAdsHeaderView adsHeaderView = new InternalAdsHeaderView(context);

                                            adsHeaderView.imageView.setImageBitmap(bitmap);
                                            // The header is added only after the bitmap is ready,
                                            // so a failed image load adds nothing.
                                            listView.addHeaderView(adsHeaderView);

                                            try {
                                                if (adsHeader.has("clickthru")) {
                                                    final String internalAdsHeaderClickThru = adsHeader.getString("clickthru");
                                                    // Tapping the image deep-links to clickthru. The
                                                    // context is cast to MainActivity, so this method
                                                    // must be given a MainActivity context.
                                                    adsHeaderView.imageView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            System.out.println("INTERNAL AD TAPPED: " + internalAdsHeaderClickThru);
                                                            Utility.deepLink(internalAdsHeaderClickThru, "", (MainActivity) context, null);
                                                        }
                                                    });
                                                }
                                                // The impression URL is requested once, when the
                                                // header is shown; its response and its errors are
                                                // ignored.
                                                if (adsHeader.has("impression")) {
                                                    String impressionURL = adsHeader.getString("impression");

                                                    // fire the sponsored impression GET request
                                                    StringRequest strRequest = new StringRequest(Request.Method.GET, impressionURL, new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {

                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {

                                                        }
                                                    });
                                                    VolleySingleton.getInstance(context).addToRequestQueue(strRequest);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {

                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // no internet or some kind of error
            }
        });
        VolleySingleton.getInstance(context).addToRequestQueue(internalAdsHeaderRequest);
    }

    /**
     * Builds an unsaved Article from an article page response. options supply the DFP settings, an
     * analytics location override, a social app id and the zergnetId. The body comes from the
     * first data entry of each widget whose key does not contain titleWidget, and later widgets
     * overwrite fields set by earlier ones. Any exception is printed, and the partly filled
     * Article is still returned, never null.
     */
    public static Article parseArticle(JSONObject response, boolean loadingMore, ArrayList<com.quarotor.branded.model.NextArticle> nextArticles, Context context) {
        Article article = new Article();

        try {
            // options is read twice: here for ad, analytics and social settings, and again after
            // the body for the zergnetId from adVars.
            if (response.has("options")) {
                JSONObject options = response.getJSONObject("options");

                if (options.has("scriptVars")) {
                    JSONObject scriptVars = options.getJSONObject("scriptVars");

                    // TSM-CARBON
                    if (scriptVars.has("dfp")) {
                        JSONObject dfp = scriptVars.getJSONObject("dfp");

                        // The whole dfp object is kept as JSON text rather than parsed.
                        article.setDfpAdSettings(dfp.toString());
                    }
                }

                if (options.has("ga")) {
                    JSONObject ga = options.getJSONObject("ga");

                    if (ga.has("overrides")) {
                        JSONObject gaOverrides = ga.getJSONObject("overrides");

                        if (gaOverrides.has("location")) {
                            // analyticsUrlOverride takes ga.overrides.location when it is present.
                            article.setAnalyticsUrlOverride(gaOverrides.getString("location"));
                        }
                    }

                }
                if (options.has("appData")) {
                    JSONObject appData = options.getJSONObject("appData");

                    if (appData.has("social_accounts")) {
                        JSONObject socialAccounts = appData.getJSONObject("social_accounts");

                        if (socialAccounts.has("facebook_app_id")) {
                            article.setFacebookAppId(socialAccounts.getString("facebook_app_id"));
                        }
                    }
                }
            }

            if (response.has("structure")) {
                JSONObject structure = response.getJSONObject("structure");

                if (structure.has("dataDetails")) {
                    JSONObject dataDetails = structure.getJSONObject("dataDetails");

                    if (dataDetails.has("main")) {
                        JSONArray mainArray = dataDetails.getJSONArray("main");

                        if (mainArray.length() > 0) {
                            String mainKey = mainArray.getString(0);

                            if (response.has("sidebars")) {
                                JSONObject sidebars = response.getJSONObject("sidebars");
                                if (sidebars.has("dataDetails")) {
                                    JSONObject dataDetails2 = sidebars.getJSONObject("dataDetails");
                                    if (dataDetails2.has(mainKey)) {
                                        JSONObject mainObject = dataDetails2.getJSONObject(mainKey);
                                        if (mainObject.has("widgets")) {
                                            JSONArray widgetDataArray = mainObject.getJSONArray("widgets");
                                            for (int i = 0; i < widgetDataArray.length(); i++) {
                                                String widgetKey = widgetDataArray.getString(i);

                                                // title widgets are skipped
                                                if (null != widgetKey && widgetKey.contains("titleWidget")) {
                                                    continue;
                                                }

                                                if (response.has("widgets")) {
                                                    JSONObject allWidgets = response.getJSONObject("widgets");

                                                    if (allWidgets.has(widgetKey)) {
                                                        JSONObject currentWidget = allWidgets.getJSONObject(widgetKey);

                                                        // Only the first key of each widget's data list is
                                                        // read.
                                                        if (currentWidget.has("data")) {
                                                            JSONArray dataArray = currentWidget.getJSONArray("data");

                                                            if (dataArray.length() > 0) {
                                                                // The first data key is read with getInt and looked
                                                                // up as its decimal string, so data [8812] selects
                                                                // dataDetails["8812"]. A key that is not a number
                                                                // throws and ends the parse of the article.
                                                                int firstDataKey = dataArray.getInt(0);

                                                                if (currentWidget.has("dataDetails")) {
                                                                    JSONObject dataDetails3 = currentWidget.getJSONObject("dataDetails");


                                                                    if (dataDetails3.has(String.valueOf(firstDataKey))) {
                                                                        JSONObject dataKeyObject = dataDetails3.getJSONObject(String.valueOf(firstDataKey));


                                                                        if (dataKeyObject.has("carbonMeta")) {
                                                                            JSONObject carbonMeta = dataKeyObject.getJSONObject("carbonMeta");

                                                                            // disableInfiniteLoad has to be read before the
                                                                            // next-articles block below, which checks it.
                                                                            if (carbonMeta.has("disableInfiniteLoad")) {
                                                                                article.setDisableInfiniteScroll(carbonMeta.getBoolean("disableInfiniteLoad"));
                                                                            }

                                                                            // disableInArticleAdApp is true only for the exact
                                                                            // string on; any other value, or a missing key, sets
                                                                            // false.
                                                                            if (carbonMeta.has("disableInArticleAdApp")) {
                                                                                if (carbonMeta.getString("disableInArticleAdApp").equals("on")) {
                                                                                    article.setDisableInArticleAdApp(true);
                                                                                } else {
                                                                                    article.setDisableInArticleAdApp(false);
                                                                                }
                                                                            } else {
                                                                                article.setDisableInArticleAdApp(false);
                                                                            }
                                                                        }

                                                                        // updatedDate is reduced to a flag by its presence,
                                                                        // as in parseVertical.
                                                                        if (dataKeyObject.has("postMeta")) {
                                                                            JSONObject postMeta = dataKeyObject.getJSONObject("postMeta");

                                                                            if (postMeta.has("updatedDate")) {
                                                                                article.setUpdatedDate(true);
                                                                            } else {
                                                                                article.setUpdatedDate(false);
                                                                            }
                                                                        }

                                                                        // optString returns an empty string for a missing
                                                                        // key, so title, date, thumbnail, caption, url and
                                                                        // crossPostAttribution are always set, possibly to
                                                                        // empty text.
                                                                        article.setTitle(dataKeyObject.optString("title"));
                                                                        article.setDate(dataKeyObject.optString("date"));

                                                                        if (dataKeyObject.has("postDateGmt")) {
                                                                            // postDateGmt must match year-month-day
                                                                            // hours:minutes:seconds followed by a numeric zone
                                                                            // such as +0000. A mismatch is printed and the GMT
                                                                            // timestamp stays unset; a match stores milliseconds
                                                                            // since the epoch.
                                                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                                                                            try {
                                                                                Date timestamp = df.parse(dataKeyObject.getString("postDateGmt"));
                                                                                article.setDateGMT(timestamp.getTime());
                                                                            } catch (ParseException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }

                                                                        // The thumbnail goes through parseCarbonURL, while
                                                                        // url further down is stored as given.
                                                                        article.setThumbnail(parseCarbonURL(dataKeyObject.optString("thumbnail"), context));
                                                                        article.setCaption(dataKeyObject.optString("caption"));

                                                                        if (dataKeyObject.has("authors")) {
                                                                            // Authors, pod content, sponsors and footer are kept
                                                                            // as raw JSON text rather than parsed.
                                                                            article.setAuthors(dataKeyObject.get("authors").toString());
                                                                        }

                                                                        article.setUrl(dataKeyObject.optString("url"));

                                                                        if (dataKeyObject.has("podContent")) {
                                                                            article.setPodContent(dataKeyObject.get("podContent").toString());
                                                                        }

                                                                        if (dataKeyObject.has("podHeader")) {
                                                                            article.setPodHeader(dataKeyObject.get("podHeader").toString());

                                                                            // podHeader must be an array here, and only the type
                                                                            // of its first element is stored. An empty array
                                                                            // throws, and the catch below absorbs it, which
                                                                            // leaves the fields that come after it unset.
                                                                            JSONArray arr = dataKeyObject.getJSONArray("podHeader");
                                                                            JSONObject headerObj = arr.getJSONObject(0);

                                                                            if (headerObj.has("type")) {
                                                                                article.setPodHeaderType(headerObj.getString("type"));
                                                                            }

                                                                        }
                                                                        article.setCrossPostAttribution(dataKeyObject.optString("crossPostAttributionBottomApp"));
                                                                        if (dataKeyObject.has("sponsors")) {
                                                                            article.setSponsors(dataKeyObject.get("sponsors").toString());
                                                                        }

                                                                        if (dataKeyObject.has("podFooter")) {
                                                                            article.setPodFooter(dataKeyObject.get("podFooter").toString());
                                                                        }

                                                                        // infinite scroll: collect the next articles
                                                                        if (loadingMore && !article.isDisableInfiniteScroll()) {
                                                                            // The caller's list is cleared only when more
                                                                            // articles are being loaded and infinite scroll is
                                                                            // not disabled; otherwise it is left as it was.
                                                                            nextArticles.clear();
                                                                            if (dataKeyObject.has("next")) {
                                                                                JSONObject next = dataKeyObject.getJSONObject("next");

                                                                                // next.brandedApp must be an array. Entries without
                                                                                // documentUrl are skipped, and a missing title or
                                                                                // thumbnail becomes an empty string.
                                                                                if (next.has("brandedApp") && next.get("brandedApp") instanceof JSONArray) {
                                                                                    JSONArray brandedApp = next.getJSONArray("brandedApp");

                                                                                    for (int k = 0; k < brandedApp.length(); k++) {
                                                                                        JSONObject nextArticle = brandedApp.getJSONObject(k);

                                                                                        if (nextArticle.has("documentUrl")) {

                                                                                            String documentUrl = nextArticle.getString("documentUrl");

                                                                                            String title = "", thumbnail = "";

                                                                                            if (nextArticle.has("title")) {
                                                                                                title = nextArticle.getString("title");
                                                                                            }

                                                                                            if (nextArticle.has("thumbnail")) {
                                                                                                thumbnail = parseCarbonURL(nextArticle.getString("thumbnail"), context);
                                                                                            }

                                                                                            // Each NextArticle keeps the raw documentUrl
                                                                                            // together with the title and the absolute thumbnail
                                                                                            // URL.
                                                                                            nextArticles.add(new NextArticle(documentUrl, title, thumbnail));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The ad id is read in a second pass over options, after the body, so an exception
            // while parsing the body skips it.
            if (response.has("options")) {
                JSONObject options = response.getJSONObject("options");

                if (options.has("adVars")) {
                    JSONObject adVars = options.getJSONObject("adVars");

                    if (adVars.has("zergnetId")) {
                        article.setZergnetId(adVars.getString("zergnetId"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return article;
    }

    /**
     * Refreshes the single stored OnAir record from the header-sidebar's widget_onair widget and
     * returns all OnAir rows. The caller supplies and owns the Realm instance, which must not be
     * inside a write transaction. Only the first widget whose groupType is widget_onair is
     * considered: when that widget lacks data the loop still stops. In that case, and also when
     * the sidebar is missing or a JSONException occurs, the stored rows are returned unchanged.
     */
    public static RealmResults<OnAir> parseOnAirInfo(JSONObject homepageResponse, Realm realm) {
        // on air info
        try {
            // On-air data sits in the header-sidebar, separate from the main sidebar that
            // parseVertical uses for widgets.
            if (homepageResponse.has("sidebars")) {
                JSONObject sidebars = homepageResponse.getJSONObject("sidebars");
                if (sidebars.has("dataDetails")) {
                    JSONObject dataDetails2 = sidebars.getJSONObject("dataDetails");
                    if (dataDetails2.has("header-sidebar")) {
                        JSONObject sidebarObject = dataDetails2.getJSONObject("header-sidebar");
                        if (sidebarObject.has("widgets")) {
                            JSONArray sidebarArray = sidebarObject.getJSONArray("widgets");
                            for (int i = 0; i < sidebarArray.length(); i++) {
                                String widgetString = sidebarArray.getString(i);

                                if (sidebarObject.has("widgetDetails")) {
                                    JSONObject widgetDetails = sidebarObject.getJSONObject("widgetDetails");
                                    if (widgetDetails.has(widgetString)) {
                                        JSONObject widgetStringObject = widgetDetails.getJSONObject(widgetString);
                                        if (widgetStringObject.has("widgetInfo")) {
                                            JSONObject widgetInfo = widgetStringObject.getJSONObject("widgetInfo");
                                            if (widgetInfo.has("groupType")) {
                                                if (widgetInfo.getString("groupType").equals("widget_onair")) {
                                                    if (homepageResponse.has("widgets")) {
                                                        JSONObject allWidgets = homepageResponse.getJSONObject("widgets");
                                                        if (allWidgets.has(widgetString)) {
                                                            JSONObject currentWidget = allWidgets.getJSONObject(widgetString);
                                                            if (currentWidget.has("data")) {
                                                                JSONArray dataArray = currentWidget.getJSONArray("data");

                                                                if (dataArray.length() > 0) {
                                                                    // As in parseArticle, the first data key is read as
                                                                    // an int and used as a string key into dataDetails.
                                                                    int firstDataKey = dataArray.getInt(0);

                                                                    if (currentWidget.has("dataDetails")) {
                                                                        JSONObject dataDetails3 = currentWidget.getJSONObject("dataDetails");
                                                                        if (dataDetails3.has(String.valueOf(firstDataKey))) {
                                                                            JSONObject dataKeyObject = dataDetails3.getJSONObject(String.valueOf(firstDataKey));

                                                                            // Existing OnAir rows are deleted in a committed
                                                                            // transaction before the new row is created, so one
                                                                            // row remains after a successful parse.
                                                                            realm.beginTransaction();
                                                                            realm.where(OnAir.class).findAll().deleteAllFromRealm();
                                                                            realm.commitTransaction();

                                                                            realm.beginTransaction();
                                                                            OnAir onAir = realm.createObject(OnAir.class);

                                                                            if (dataKeyObject.has("title")) {
                                                                                // The title may contain HTML, so Html.fromHtml
                                                                                // converts tags and entities to plain text before it
                                                                                // is stored.
                                                                                onAir.setName(Html.fromHtml(dataKeyObject.getString("title")).toString());
                                                                            }

                                                                            // Both chat flags become true only for the string 1;
                                                                            // any other value leaves the new object's default.
                                                                            if (dataKeyObject.has("enableAppChat")) {
                                                                                if (dataKeyObject.getString("enableAppChat").equals("1")) {
                                                                                    onAir.setEnableAppChat(true);
                                                                                }
                                                                            }

                                                                            if (dataKeyObject.has("disableAppChatAutoreply")) {
                                                                                if (dataKeyObject.getString("disableAppChatAutoreply").equals("1")) {
                                                                                    onAir.setDisableAppChatAutoreply(true);
                                                                                }
                                                                            }

                                                                            if (dataKeyObject.has("phone")) {
                                                                                onAir.setPhone(dataKeyObject.getString("phone"));
                                                                            }

                                                                            if (dataKeyObject.has("goToOnDemand")) {
                                                                                // goToOnDemand is read with getBoolean, which
                                                                                // accepts true or false or their string forms.
                                                                                onAir.setGoToOnDemand(dataKeyObject.getBoolean("goToOnDemand"));
                                                                            }

                                                                            realm.commitTransaction();

                                                                            // Returns a new query over OnAir, which now holds
                                                                            // only the new row.
                                                                            return realm.where(OnAir.class).findAll();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when no on-air row was written; returns whatever OnAir rows already exist,
        // possibly none.
        return realm.where(OnAir.class).findAll();
    }

    /**
     * Returns the ad bootstrap markup for an article WebView. It loads the ad scripts and the
     * prebid library, with publisher put after domain=. It stubs a second bidder so its calls
     * queue until that bidder's script arrives, and it loads googletag. refreshSpecificPrebid
     * requests bids in parallel and, within window.PREBID_TIMEOUT (1350 ms), refreshes only the
     * named slots. Initial load is disabled, so slots fill only through such refreshes. path
     * prefixes each second-bidder slot name. Each rendered slot is reported through
     * Android.debugLog, so the WebView must expose an interface named Android.
     */
    public static String generateJavascriptForDFP(String publisher, String path) {
        return "<script type='text/javascript' src='//scripts.ad-cdn.example/script.js'></script>" +
                "<script src='//" + prebidURL + publisher + "'></script>" +
                "<script>!function(a9,a,p,s,t,A,g){if(a[a9])return;function q(c,r){a[a9]._Q.push([c,r])}a[a9]={init:function(){q('i',arguments)},fetchBids:function(){q('f',arguments)},setDisplayBids:function(){},targetingKeys:function(){return[]},_Q:[]};A=p.createElement(s);A.async=!0;A.src=t;g=p.getElementsByTagName(s)[0];g.parentNode.insertBefore(A,g)}('apstag',window,document,'script','//c.amazon-adsystem.com/aax2/apstag.js');apstag.init({pubID:'YOUR_APS_PUB_ID',adServer:'googletag'});</script>" +
                "<script type='text/javascript'>var googletag = googletag || {};googletag.cmd = googletag.cmd || [];(function() {var gads = document.createElement('script');gads.async = true;gads.type = 'text/javascript';var useSSL = 'https:' == document.location.protocol;gads.src = (useSSL ? 'https:' : 'http:') + '//www.googletagservices.com/tag/js/gpt.js';var node =document.getElementsByTagName('script')[0];node.parentNode.insertBefore(gads, node);})(); </script>" +
                "<script>window.PREBID_TIMEOUT=1350;window.pbjs=window.pbjs||{};window.pbjs.que=window.pbjs.que||[];var amazonSlots={};var slotIdMap = {};function getSlotsFromIds(arrayOfIds){if(!slotIdMap){var allSlots=googletag.pubads().getSlots();slotIdMap={};allSlots.forEach(function(slot){slotIdMap[slot.getSlotElementId()]=slot})} slotIdMap=slotIdMap||{};return arrayOfIds.map(function(id){return slotIdMap[id]})} function refreshSpecificPrebid(arrayOfIds){let allBidders=[requestPbjsBids(arrayOfIds)];if(window.apstag){allBidders.push(refreshAmazon(arrayOfIds))} Promise.all(allBidders).then(function(results){window.googletag.pubads().refresh(getSlotsFromIds(arrayOfIds))})} function requestPbjsBids(arrayOfIds){return new Promise(function(resolve,reject){window.pbjs.que.push(function(){try{window.pbjs.requestBids({adUnitCodes:arrayOfIds,timeout:window.PREBID_TIMEOUT||1250,bidsBackHandler:function(bids){window.googletag.cmd.push(function(){window.pbjs.setTargetingForGPTAsync();resolve(bids)})}})}catch(e){console.error('Tsm Prebid Error',e);resolve(e)}})})} function refreshAmazon(arrayOfIds){if(window.pbjs&&window.pbjs.adUnits&&window.apstag){return new Promise((resolve,reject)=>{try{let amazonConfig=getAmazonConfig(arrayOfIds);if(!amazonConfig.slots||!amazonConfig.slots.length){throw 'no slots'} window.apstag.fetchBids(amazonConfig,(bids)=>{window.googletag.cmd.push(()=>{window.apstag.setDisplayBids();resolve(bids)})})}catch(e){resolve([])}})}else{return Promise.resolve([])}} function getAmazonConfig(arrayOfIds){let notDoneYet=[],returnConfig={timeout:window.PREBID_TIMEOUT||1250,slots:[]};arrayOfIds.forEach((id)=>{if(!amazonSlots[id]){notDoneYet.push(id)}});if(notDoneYet.length){let pbAdUnits=window.pbjs.adUnits.filter((adUnit)=>{let hasAmazon=adUnit.bids.some((bid)=>{return bid.bidder==='tsm-amazon'});return hasAmazon&&notDoneYet.indexOf(adUnit.code)>-1});if(pbAdUnits.length){pbAdUnits.forEach((adUnit)=>{amazonSlots[adUnit.code]={slotID:adUnit.code,slotName:['" + path + "',adUnit.code].join('/'),sizes:adUnit.sizes}})}} arrayOfIds.forEach((id)=>{if(amazonSlots[id]&&document.getElementById(id)){returnConfig.slots.push(amazonSlots[id])}});return returnConfig} googletag.cmd.push(function(){googletag.pubads().disableInitialLoad()});</script>" + "<script type='text/javascript'> " +
                "window.pbjs.que.push(function() { " +
                "    googletag.cmd.push(function() { " +
                "        googletag.pubads().addEventListener('slotRenderEnded', function(event) { " +
                "        var slot = event.slot; " +
                "        var debugMessage = 'Slot: ' + slot.getSlotElementId() + ', '; " +
                "        debugMessage += 'Advertiser ID: ' + event.advertiserId + ', '; " +
                "        debugMessage += 'Campaign ID: ' + event.campaignId + ', '; " +
                "        debugMessage += 'Creative ID: ' + event.creativeId + ', '; " +
                "        debugMessage += 'Is empty?: ' + event.isEmpty + ', '; " +
                "        debugMessage += 'Line Item ID: ' + event.lineItemId + ', '; " +
                "        debugMessage += 'Size: ' + event.size; " +
                "        var obj = '{ \"message\": \"' + debugMessage + '\"}'; " +
                "        Android.debugLog(obj); " +
                "        });" +
                "    });" +
                "});" +
                "</script>";
    }

    /**
     * Returns a script that inserts the social SDK loader once; the facebook-jssdk element id
     * prevents a second insert. It initialises the SDK with facebookAppId either immediately, when
     * the SDK object already exists, or from fbAsyncInit once the SDK finishes loading.
     */
    public static String generateJavascriptForFacebook(String facebookAppId) {
        return "<script type='text/javascript'>(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0];if (d.getElementById(id)) return;js = d.createElement(s); js.id = id;js.src = '//connect.facebook.net/en_US/sdk.js';fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));if( window.FB && window.FB.init ){    initFb();}window.fbAsyncInit = () => {    initFb();};function initFb(){    window.FB.init({        appId      : '" + facebookAppId + "',        status     : true,        xfbml      : true,        version    : 'v2.8'    });}</script>";
    }

    /**
     * Returns scripts that enable googletag services and define an out-of-page slot on
     * dfp-revealAd at revealAdPath. The slot is targeted with pos Reveal and a page_url built from
     * Utility.buildBaseUrl. It uses slotIdMap and refreshSpecificPrebid, which
     * generateJavascriptForDFP's output defines, so that output must come first. When the reveal
     * ad fills, the gap of article 0 is shown and that article's bottom banner and divider are
     * hidden; when it is empty, the bottom banner is refreshed instead. It also declares
     * articleIndex, which the internal-ads script reads.
     */
    public static String generateJavascriptForRevealAdLogic(String revealAdPath, Context context) {
        return "<script type='text/javascript'>googletag.cmd.push(function() { googletag.pubads().collapseEmptyDivs(); googletag.enableServices(); }); </script>" +
                "<script type='text/javascript'>var articleIndex = '0';window.pbjs.que.push(function() {" +
                "    googletag.cmd.push(function() {" +
                "        var revealAdSlot = googletag.defineOutOfPageSlot('" + revealAdPath + "','dfp-revealAd').setTargeting('pos', 'Reveal').addService(googletag.pubads());" +
                "        googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(context) + "\");" +
                "        slotIdMap[ 'dfp-revealAd' ] = revealAdSlot;" +
                "        googletag.pubads().addEventListener('slotRenderEnded', function(event) {" +
                "            var revealSlotId = event.slot.getSlotElementId();" +
                "            if (revealSlotId == 'dfp-revealAd') {" +
                "                var bottomAdId = 'div-dfp-bannerAd-bottom-' + articleIndex;" +
                "                if (!event.isEmpty) {" +
                "                    var revealGapId = 'dfp-revealAd-gap-' + articleIndex;" +
                "                    var hrAdId = 'articleDivider-' + articleIndex;" +
                "                    document.getElementById(revealGapId).style.display = 'block';" +
                "                    document.getElementById(bottomAdId).style.display = 'none';" +
                "                    document.getElementById(hrAdId).style.display = 'none';" +
                "                } else {" +
                "                    window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( [bottomAdId] ); }); });" +
                "                }" +
                "            }" +
                "        });" +
                "    });" +
                "});" +
                "</script>";
    }

    /**
     * Returns a script that requests the internal-ads endpoint for the article's host and fills
     * the page's header and footer elements. The keywords are taken from the page variable kws
     * followed by dfpAdIndex, so index 2 reads kws2. The script drops falsy entries and joins the
     * rest with commas, then adds the URL-encoded article URL. Returned scripts are inserted
     * through a contextual fragment so they run. Header and footer links get ?external=yes
     * appended. articleIndex must already be defined. An article URL without a host gives an empty
     * string.
     */
    public static String generateJavascriptForInternalAds(Article article, int dfpAdIndex, Context context) {
        // Get the Host from the domain of the page and create the full path.
        Uri pageUri = Uri.parse(article.getUrl());
        // The path is exposed to the page as window.iaaPathname and falls back to an empty string
        // when the URL has none.
        String pathname = pageUri.getPath() != null ? pageUri.getPath() : "";
        String url = article.getUrl();

        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String javascript = "";
        if (pageUri.getHost() != null) {
            javascript =
                    "<script type='text/javascript'>window.iaaPathname = \"" + pathname + "\";var xmlhttp = new XMLHttpRequest();xmlhttp.onreadystatechange = function() {    if (this.readyState == 4 && this.status == 200) {       var internalAds = JSON.parse(this.responseText);       function processScriptFancily( script ){           let range = document.createRange(), fragment = range.createContextualFragment( script );           document.body.appendChild( fragment );       }       if (internalAds.hasOwnProperty('scripts')) {           var adsScripts = internalAds.scripts;           var i;           for (i = 0; i < adsScripts.length; i++) {               processScriptFancily( adsScripts[i] );           }       }       if (internalAds.hasOwnProperty('adsHeader')) {           var adsHeader = internalAds.adsHeader;           var headerElem = \"internal-ads-header-\" + articleIndex;           document.getElementById(headerElem).style.display = 'block';           var headerHTML = \"<a href='\" + adsHeader.clickthru + \"?external=yes'><img style='width: 100%; height: auto;' src='\" + adsHeader.image + \"' /></a>" +
                            "<img src='\" + adsHeader.impression + \"' width='0' height='0' />\";           document.getElementById(headerElem).innerHTML = headerHTML;       }       if (internalAds.hasOwnProperty('adsFooter')) {            var adsFooter = internalAds.adsFooter;            var elemFooter = \"internal-ads-footer-\" + articleIndex;            document.getElementById(elemFooter).style.display = 'block';            var footerHTML = \"<h3>\" + adsFooter.title + \"</h3>" +
                            "<p class='internal-ads-footer-container'>" +
                            "<a href='\" + adsFooter.clickthru + \"?external=yes'><img style='width: 100%;' src='\" + adsFooter.image + \"?w=300&q=75' /></a>" +
                            "<img src='\" + adsFooter.impression + \"' width='0' height='0' />" +
                            "</p>\" + adsFooter.content;            document.getElementById(elemFooter).innerHTML = footerHTML;         }    }};" +
                            "xmlhttp.open(\"GET\", \"" + context.getResources().getString(R.string.carbon_url_prefix) + pageUri.getHost() + CarbonHelper.internalAdsURL + "?kw=\" + kws" + dfpAdIndex + ".filter(x=>x).join(\",\") + \"&url=" + url + "\", true);xmlhttp.send();</script>";
        }

        return javascript;
    }

    /**
     * Returns a placeholder div and a script that appends a remote widget loader to the document
     * head. The loader URL carries the encoded page address, the domain and user values from a
     * global ZERG object, which the page must define before this runs, and fixed fallback,
     * qualifier (Under) and mode (infinite) parameters.
     */
    public static String generateJavascriptForZergnet() {
        StringBuilder str = new StringBuilder();
        str.append("<div class=\"zergnet-widget-Under\"></div>")
                .append("<script>\n" +
                        "   (function(){\n" +
                        "      var qualifier = \"Under\";\n" +
                        "      var fallback = 84854;\n" +
                        "      var mode = \"infinite\";\n" +
                        "      let zergnet = document.createElement(\"SCRIPT\");\n" +
                        "      zergnet.type = 'text/javascript'; zergnet.async = true;\n" +
                        "      zergnet.src = \"https://www.zergnet.com/zerg-lk.js?ref=\"+encodeURIComponent(document.location.href)+\"&domain=\"+encodeURIComponent(ZERG.domain)+\"&fb=\"+encodeURIComponent(fallback)+\"&u=\"+encodeURIComponent(ZERG.user);\n" +
                        "      if ( typeof( qualifier ) !== \"undefined\" && qualifier ) { zergnet.src += \"&q=\"+encodeURIComponent( qualifier ); }\n" +
                        "      if ( typeof( mode ) !== \"undefined\" && mode ) { zergnet.src += \"&m=\"+encodeURIComponent( mode ); }\n" +
                        "      document.getElementsByTagName(\"HEAD\")[0].appendChild( zergnet );\n" +
                        "   })();" +
                        "</script>");
        return str.toString();
    }

    /**
     * Returns the article stylesheet, combining the layout values passed in with branding read
     * from resources. paddingTop, preRollTop and preRollHeightOffset are inserted as CSS lengths
     * that must already carry units. videoHeight, revealAdMarginHeight and paddingBottomPx are
     * plain numbers that get px appended, and accentColorCSS must be a CSS color. With a null
     * context there is no custom CSS or font, headings stay uppercase and the highlight colors are
     * empty.
     */
    public static String generateCSS(String paddingTop, int videoHeight, String accentColorCSS, String preRollTop, String preRollHeightOffset, int revealAdMarginHeight, int paddingBottomPx, Context context) {
        String customContentFontStyleValue = "";
        String headingFontValue = "'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif";

        String mixedCaseHeadings = "uppercase";

        String customStyleValuesText = "";

        String headingFontWeight = "300";

        String highlightColor1 = "";
        String highlightColor2 = "";
        String highlightColor3 = "";

        if (context != null) {

            // custom_font_css is raw CSS placed before every other rule, so later rules of equal
            // specificity override it.
            if (!context.getString(R.string.custom_font_css).isEmpty()) {
                customStyleValuesText = context.getString(R.string.custom_font_css);
            }

            if (!context.getString(R.string.custom_font_normal).isEmpty()) {
                // The custom font name is quoted and given a trailing comma so it can lead the
                // heading font list. A font X gives 'X','Roboto Condensed', and then the rest of
                // the stack.
                customContentFontStyleValue = "'" + context.getString(R.string.custom_font_normal) + "',";
            }

            // dl_font_mixed_case set to true switches text-transform for h1.article and author
            // links from uppercase to none.
            if (context.getResources().getBoolean(R.bool.dl_font_mixed_case)) {
                mixedCaseHeadings = "none";
            }

            // For an opaque color resource the string form is #ff followed by six hex digits.
            // Dropping the ff turns #ff3366cc into the CSS color #3366cc.
            highlightColor1 = context.getString(R.color.highlight_color1).replace("#ff", "#");
            highlightColor2 = context.getString(R.color.highlight_color2).replace("#ff", "#");
            highlightColor3 = context.getString(R.color.highlight_color3).replace("#ff", "#");
        }

        // html font-size 62.5% makes 1rem equal 10px at the usual 16px default, so body text at
        // 1.5rem is 15px. Many rules use -15px side margins to cancel the body's 15px side padding
        // and run content from edge to edge.
        return customStyleValuesText +
                "#facebook-jssdk { width:80% !important; }" +
                "article { background-color: white; padding: 15px 15px 1px 15px; position: relative; z-index: 999; margin-left: -15px; margin-right: -15px; }" +
                "article:first-of-type { padding-top: " + paddingTop + "; }" +
                ".mainContent iframe { width: 100%; }" +
                // allow images to be wider than the window
                "#initialListPostContents img, #initialListPostContents iframe { width: 109%; margin-left: -15px; margin-right: -15px; }" +
                "figure { margin: 0; }" +
                "figcaption { text-align: center; }" +
                "p.video iframe { height: " + videoHeight + "px; width: 100%; }" +
                "html, button, input, select, textarea { font-family: 'Roboto','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; color: #45444a; }" +
                "html { font-size: 62.5%; -webkit-text-size-adjust: 100%; -ms-text-size-adjust: 100%; }" +
                "* { -webkit-font-smoothing: antialiased; -moz-osx-font-smoothing: grayscale; box-sizing: border-box; }" +
                "body { background-color: #eeeeee; font-size: 1.5rem; line-height: 1.5; margin: 0; padding: 0px 15px " + paddingBottomPx + "px 15px; }" +
                "p, ol, li { margin-top: 20px; margin-bottom: 20px; font-size: 1.5rem; line-height: 2.8rem; word-wrap: break-word; overflow-wrap: break-word; }" +
                "li { margin: 0; }" +
                "h1.article, h2.article { font-family: " + customContentFontStyleValue + headingFontValue + "; line-height: 1.2; font-weight: " + headingFontWeight + "; color: #000; }" +
                "h1.article { font-size: 3rem; color: #000; text-transform: " + mixedCaseHeadings + "; margin-top: 0px !important; margin-bottom: 0px; }" +
                "h2.article { font-size: 1.3rem; }" +
                "h2.article .author-image { display: inline-block; position: relative; border: 2px solid #fff; border-radius: 18px; width: 36px; height: 36px; margin: 0 8px 0 0; overflow: hidden; vertical-align: middle; z-index: 0; }" +
                "h2.article .author-image a { transition: opacity 300ms cubic-bezier(0.215, 0.61, 0.355, 1) 0ms; background-position: center; background-size: cover; background-repeat: no-repeat; display: block; width: 100%; height: 100%; position: absolute; top: 0; left: 0; }" +
                "h2.article a, h2.article span, h2.article time { display: inline-block; vertical-align: middle; }" +
                "figure.article-thumbnail { order: 1; flex: 1 0 auto; display: block; position: relative; margin-left: -15px; margin-right: -15px; margin-bottom: 15px; }" +
                "figure.article-thumbnail:before { content: ''; display: block; padding-top: 66.66%; }" +
                "figure.article-thumbnail div { overflow: hidden; position: absolute; top: 0; left: 0; }" +
                "figure.article-thumbnail img { width: 100%; height: auto; background-color: #f0f0f0; }" +
                "figure.article-thumbnail figcaption { background-image: -moz-linear-gradient(to bottom, rgba(0,0,0,0) 0%, #000 100%); background-image: -webkit-gradient(linear, 0 0, 0% 100%, from(rgba(0,0,0,0)), to(#000)); background-image: -webkit-linear-gradient(top, rgba(0,0,0,0), #000); background-image: -o-linear-gradient(top, rgba(0,0,0,0), #000); background-image: linear-gradient(to bottom, rgba(0,0,0,0) 0%, #000 100%); background-repeat: repeat-x; position: absolute; width: 100%; bottom: 0; color: #fff; text-align: right; padding: 20px 20px 5px 10px; font-size: 1.3rem; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; font-weight: 300; display: block; }" +
                "a.author { text-transform: " + mixedCaseHeadings + "; }" +
                "img.header { width:100%; }" +
                "button.article { border: none; background-color: " + accentColorCSS + "; color: white; padding: 10px; width: 100%; text-align: center; font-family: \"Roboto Condensed\"; font-size: 16px; border-radius: 4px; }" +
                "div.listPostContainer { margin-top: 20px; clear: both; }" +
                "div.listPostNumber { float: left; background-color: " + accentColorCSS + "; color: white; font-size: 24pt; font-weight: bold; padding: 15px; padding-top: 10px; padding-bottom: 10px; margin-right: 15px; }" +
                "div.listPostTitleContainer { float: left; clear: right; width: 70%; }" +
                "div.listPostTitleContainer h2 { font-size: 16pt; margin-top: 0px; margin-bottom: 5px; }" +
                "div.listPostTitleContainer h3 { font-size: 13pt; margin-top: 5px; color: DarkGray; }" +
                "p.listPostDescription { font-size: 12pt; clear: both; }" +
                "ul.media-poll { list-style: none; padding: 0; border-top: 1px solid #cacaca; }" +
                "ul.media-poll li { border-top: 1px solid #fff; border-bottom: 1px solid #cacaca; padding: 6px; margin: 0; display: table; }" +
                "ul.media-poll figure { position: relative; width: 40%; float: left; }" +
                "ul.media-poll img, ul.media-poll span.desc1 { display: block; }" +
                "ul.media-poll section { margin-left: 42%; }" +
                "ul.media-poll h3 { margin: 8px; margin-top: 0px; text-align: center; font-family: inherit; font-weight: bold; }" +
                "ul.media-poll div.description { text-align: center; font-size: 18px; margin: 8px 0; line-height: 1.1; }" +
                "ul.media-poll p { width: 70%; margin: 0 auto; }" +
                "a { text-decoration: none; color: " + accentColorCSS + "; }" +
                // change the zergnet widget headings
                ".zergnet-widget { margin-left: -15px; margin-right: -15px; margin-top: 15px; margin-bottom: 0px !important; }" +
                ".zergnet-widget .zergheader, .zergnet-widget .zerghead { background: " + accentColorCSS + " !important; font-size: 1.4rem !important; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif !important; line-height: 39px !important; }" +
                ".dfp-bannerAd { padding-top: 0px; padding-bottom: 0px; margin-left: -15px; margin-right: -15px; text-align: center; }" +
                ".dfp-bannerAd-bottom { background-color: #d0d0d2; padding-top: 20px; padding-bottom: 20px; }" +
                "#dfp-anchored-container { text-align: center; margin-left: -15px; margin-right: -15px; }" +
                "#dfp-anchored div[id^=\"google_ads_iframe\"] { z-index: 9999; position: fixed; bottom: 0px; left: 50%; transform: translateX(-50%); width: 100% !important; background: #cecece; }" +
                "#dfp-anchored div[id^=\"google_ads_iframe\"]:before, #dfp-anchored div[id^=\"google_ads_iframe\"]:after { content: ' '; display: block; height: 5px; }" +
                "#dfp-anchored-container div[id^=\"google_ads_iframe_\"] { margin: 0px auto; }" +
                "#dfp-revealAd { position: fixed; text-align: center; top: 0; left: 0; right: 0; bottom: 0; transform: initial; z-index: 1; }" +
                "#dfp-revealAd iframe { top: " + preRollTop + " !important; height: calc(100% - " + preRollHeightOffset + ") !important; }" +
                ".dfp-revealAd-gap { " + "background-color: transparent; height: " + revealAdMarginHeight + "px; margin-left: -15px; margin-right: -15px; position: relative; font-size: 12px; color: #dddddd; display: none; }" +
                "#dfp-revealAd-gap-top { position: absolute; width: 100%; top: 0; left: 0; height: 20px; text-align: center; background-color: black; line-height: 20px; -webkit-box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); -moz-box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); z-index: 2; }" +
                "#dfp-revealAd-gap-top .triangle { color: black; font-size: 13px; display: block; transform: scaleX(5); margin-top: -7px; text-shadow: 0px 4px 2px rgba(0,0,0,0.3); z-index: 2; }" +
                "#dfp-revealAd-gap-bottom { position: absolute; bottom: 0; left: 0; height: 20px; text-align: center; background-color: black; line-height: 20px; width: 100%; -webkit-box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); -moz-box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); z-index: 2; }" +
                ".ndn_embed { margin-left: -15px; margin-right: -15px; width: 100%/*calc(100% + 30px)*/ !important; }" +
                "hr.articleDivider { border-style: solid; border-width: 2.5px; border-color: #000; margin: 0px -15px 0px -15px; padding: 0; }" +
                "#next-article { margin-left: -15px; margin-right: -15px; margin-top: -15px; padding: 0; z-index: 999; }" +
                "#next-article a { height: 100px; display: block; width: 100%; background-color: #fff; margin: 0; text-decoration: none; }" +
                "#next-article a figure { width: 100px; float: left; height: 100%; position: relative; display: block; margin: 0; }" +
                "#next-article a figure img { width: 100%; height: 100%; display: block; position: absolute; top: 0; left: 0; }" +
                "#next-article a div.arrow { line-height: 100px; width: 26px; font-size: 24px; background-color: #aaaaaa; height: 100%; float: right; color: #fff; text-align: center; }" +
                "#next-article a div.arrow div { border-right: 2px solid; border-bottom: 2px solid; height: 10px; width: 10px; transform: rotate(-45deg); margin-top: 45px; margin-left: 3px; }" +
                "#next-article a div.text { flex-flow: column nowrap; padding-left: 10px; display: flex; justify-content: center; height: 100%; padding: 0 5px 0 21px; vertical-align: middle; }" +
                "#next-article a div.text span.label { text-transform: uppercase; flex: 0 0 auto; font-size: 16px; font-weight: bold; margin-bottom: 5px; }" +
                "#next-article a div.text h2 { max-height: 56px; flex: 0 0 auto; color: #000; font-weight: 400; text-transform: capitalize; line-height: 28px; margin: 0; overflow: hidden; font-size: 20px; }" +
                ".after-post-sponsor { margin-bottom: 1em; margin-left: -15px; margin-right: -15px; }" +
                ".after-post-sponsor .sub-title { padding: 0 20px; }" +
                ".sub-title h2, .sub-title h3 { font-family: " + customContentFontStyleValue + headingFontValue + "; font-size: 2.4rem; line-height: 1.2; margin: 0; font-weight: normal; color: #000; margin-bottom: 0.8em; }" +
                ".after-post-sponsor .post-sponsor { width: calc(50% - 4.5px); position: relative; display: inline-block; vertical-align: top; padding: 0 1.5px 3px 3px; }" +
                ".after-post-sponsor .post-sponsor:nth-of-type(2n) { padding: 0 3px 3px 1.5px; }" +
                ".after-post-sponsor img { display: block; }" +
                ".internal-ads-header { margin-left: -15px; margin-right: -15px; margin-top: -15px; margin-bottom: 15px; display: none; }" +
                ".internal-ads-header img, .internal-ads-header a { display: block; }" +
                ".internal-ads-footer { display: none; }" +
                ".internal-ads-footer-container { text-align: center; margin-left: -15px; margin-right: -15px; }" +
                ".internal-ads-footer h3 { font-family: 'Roboto Condensed', HelveticaNeue-CondensedBold, 'Helvetica Neue', Helvetica, Arial, Geneva, sans-serif; font-size: 2.4rem; line-height: 1.2; font-weight: 300; margin: 0px; padding: 0; }" +
                "table.wp-table-reloaded tr:nth-child(2n+1) { background-color: #f0f0f6; }" +
                "table.wp-table-reloaded tr:nth-child(2n) { background-color: #fff; }" +
                "table.wp-table-reloaded th { background-color: #d6d6d6; padding: 4px 4px 4px 10px; padding-left: 10px; color: #080808; }" +
                "table.wp-table-reloaded td { padding: 4px 4px 4px 10px; vertical-align: top; }" +
                ".easyentry-wrapper .widget-content .cto-container .cto { display: inline-block; padding: 0 30px; }" +
                ".cto-container { clear: both; padding: 0 20px; font-size: 14px; text-transform: uppercase; text-align: center; }" +
                ".cto, .cto:hover, .cto:visited { height: 30px; line-height: 30px; background-color: " + accentColorCSS + "; color: #fff; display: block; overflow: hidden; text-transform: uppercase; font-size: 12px; border: 0; text-align: center; padding: 0; }" +
                ".carbon-overlay { position: fixed; top: 0; left: 0; width: 100%; height: 100%; z-index: 1000; }" +
                ".carbon-overlay:before { content: \"\"; display: block; position: fixed; top: 0; left: 0; width: 100%; height: 100%; background-color: rgba(0,0,0,0.65); cursor: pointer; }" +
                ".easyentry-wrapper .easyentry-terms-overlay .carbon-overlay-content { background: #fff; padding: 20px; position: absolute; top: 50%; transform: translateY(-50%); max-height: 80vh; overflow: auto; }" +
                ".carbon-overlay .carbon-overlay-content { display: flex; flex-flow: column nowrap; }" +
                ".carbon-overlay .carbon-overlay-content { backface-visibility: hidden; }" +
                ".carbon-overlay .carbon-overlay-content>* { flex: 0 0 auto; }" +
                ".carbon-overlay .icon-close { position: absolute; right: 0; top: 0; cursor: pointer; color: #fff; width: 30px; height: 30px; text-align: center; background-color: rgba(0,0,0,0.65); font-weight: bold; }" +
                ".carbon-overlay .icon-close:before { line-height: 30px; }" +
                ".mainContent .incontent-newsletter { margin: auto 15px !important; }" +
                ".mainContent .incontent-newsletter .newsletter-frame { padding-bottom: 15px !important; color: #45444a !important; font-weight: bold !important; }" +
                ".newsletter-frame h2 { color: white; }" +
                ".full-width { margin-left: -15px; margin-right: -15px; }" +
                ".photogallery-wrapper { " + "margin-bottom: 1.5em; position: relative; outline: none; line-height: 2.8rem; }" +
                ".photogallery-credit { text-align: right; font-style: italic; }" +
                ".photogallery-container { margin-left: -15px; margin-right: -15px; height: 100%; top: 0; left: 0; position: relative; overflow: hidden; }" +
                ".photogallery-wrapper.list-photogallery .photogallery-item { margin-bottom: 2em; }" +
                ".photogallery-wrapper.grid-photogallery .photogallery-item { float: left; width: 50%; cursor: pointer; position: relative; padding: 0 1.5px 3px 3px; }" +
                ".photogallery-title { text-transform: uppercase; border-top: 3px solid rgba(69,68,74,0.25); padding-top: 20px; }" +
                ".photogallery-wrapper div>br { content: \"\"; height: 1em; display: block; }" +
                ".photogallery-wrapper .photogallery-description div:last-of-type { margin-bottom: 1em; }" +
                ".frameme { display: block; margin: 0; position: relative; }" +
                ".frameme:before { padding-top: 66.67%; width: 100%; display: block; content: ''; }" +
                ".frameme .theframe { transition: opacity 300ms cubic-bezier(0.215, 0.61, 0.355, 1) 0ms; background-position: center; background-size: cover; background-repeat: no-repeat; width: 100%; height: 100%; position: absolute; top: 0; left: 0; }" +
                ".photogallery-container .sub-title h2 { font-size: 1.8rem; font-weight: normal; margin-top: 1em; padding: 0 20px; }" +
                ".photogallery-container .item-description { line-height: 1.5; padding: 0 20px; }" +
                ".photogallery-container .photogallery-item div { padding: 0 20px; }" +
                ".photogallery-container .caption { font-size: 1.3rem; margin: 0; text-align: right; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; font-weight: 300; word-break: break-word; line-height: 1.5rem; padding: 0 20px; }" +

                ".highlight-color-1-bg { background-color: " + highlightColor1 + "; }" +
                ".highlight-color-1-text { color: " + highlightColor1 + "; }" +

                ".highlight-color-2-bg { background-color: " + highlightColor2 + "; }" +
                ".highlight-color-2-text { color: " + highlightColor2 + "; }" +

                ".highlight-color-3-bg { background-color: " + highlightColor3 + "; }" +
                ".highlight-color-3-text { color: " + highlightColor3 + "; }" +

                ".podcast-player-container { margin-top: 15px; margin-bottom: 15px; }" +

                ".pullquote { display: block; color: " + accentColorCSS + "; font-style: italic; margin-bottom: 1em; text-align: center; margin: 20px auto; padding: 20px 0; border-top: 1px solid " + accentColorCSS + "; border-bottom: 1px solid " + accentColorCSS + "; }" +
                "q { quotes: none; }";
    }

    /**
     * Makes a backend path absolute. For a value starting with //, String.replace puts the
     * carbon_url_prefix resource in place of each occurrence of //. A value starting with a single
     * / gets the base URL from Utility.buildBaseUrl in front, so /news/item becomes that base
     * followed by /news/item. Any other value, including an empty string, is returned unchanged,
     * and so is any value when context is null. url must not be null.
     */
    public static String parseCarbonURL(String url, Context context) {
        if (context != null) {
            if (url.startsWith("//")) {
                url = url.replace("//", context.getString(R.string.carbon_url_prefix));
            } else if (url.startsWith("/")) {
                String baseURL = Utility.buildBaseUrl(context);
                url = baseURL + url;
            }
        }

        return url;
    }

    /**
     * Posts the signed-in user's email and profile fields to the subscription endpoint, but only
     * when the current ParseUser has emailUpdates set to true. With no context, no user, or the
     * flag missing or false, nothing is sent. On success sailthruUserPreferenceKey is written as
     * true. Errors are ignored, so the flag keeps its old value.
     */
    public static void subscribeUserToSailthru(final Context context) {
        if (context != null) {
            // construct JSONObject for data post
            final JSONObject data = new JSONObject();
            final JSONObject vars = new JSONObject();

            // get data from ParseUser User
            ParseUser user = ParseUser.getCurrentUser();

            // has checks that the key exists before getBoolean reads it.
            if (null != user && user.has("emailUpdates")) {
                if (user.getBoolean("emailUpdates")) {
                    try {

                        // Each profile field is added only when the user holds a value, so absent
                        // fields are left out of the body. The body has the shape {email, vars:
                        // {source, nickname, postal_city, postal_code, phone}}, and source is
                        // always mobile_app_account.
                        if (user.get("emailAddress") != null) {
                            data.put("email", user.getString("emailAddress"));
                        }

                        vars.put("source", "mobile_app_account");

                        if (user.get("nickname") != null) {
                            vars.put("nickname", user.getString("nickname"));
                        }
                        if (user.get("city") != null) {
                            vars.put("postal_city", user.getString("city"));
                        }
                        if (user.get("zip") != null) {
                            vars.put("postal_code", user.getString("zip"));
                        }
                        if (user.get("phone") != null) {
                            vars.put("phone", user.getString("phone"));
                        }

                        data.put("vars", vars);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    System.out.println("SAILTHRU DATA: " + data);

                    // send post request
                    RequestQueue queue = Volley.newRequestQueue(context);
                    // A new Volley queue is built for this one request rather than using the
                    // VolleySingleton queue that getInternalAdsHeader uses. The POST body is the
                    // data object above, and the URL is the base URL followed by sailthruURL.
                    BrandedJsonObjectRequest postRequest = new BrandedJsonObjectRequest(context, Request.Method.POST, Utility.buildBaseUrl(context) + sailthruURL, data, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("SAILTHRU RESPONSE: " + response.toString());

                            // write to sharedPreferences
                            SharedPreferences settings = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // apply writes asynchronously, so the flag may not yet be on disk when
                            // this callback returns, although reads through the same preferences
                            // see it at once.
                            editor.putBoolean(sailthruUserPreferenceKey, true);
                            editor.apply();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {
                        // The JSON content type is set explicitly in the request headers.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");

                            return headers;
                        }
                    };
                    queue.add(postRequest);
                }
            }
        }
    }

    /**
     * pageType is options.method from the page response, and it must not be null. Only the
     * category and tag methods count, and parseVertical hides widget titles on those pages.
     */
    public static boolean isPageCategoryOrTag(String pageType) {
        if (pageType.equals("get_category_posts") || pageType.equals("get_tag_posts")) {
            return true;
        }

        return false;
    }

    /**
     * Detects the videos page by a substring anywhere in the URL, so any URL containing
     * branded-app-videos matches.
     */
    public static boolean isPageVideos(String url) {
        if (url.contains("branded-app-videos")) {
            return true;
        }

        return false;
    }
}
