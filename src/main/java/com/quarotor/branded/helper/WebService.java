/*
 * Fills Realm with the rows of Parse classes and reports a sponsor's view over HTTP. Each public
 * download method hands a Parse class name, a Realm model and a row importer to download, which
 * fetches the rows in the background and rebuilds that model's rows inside one transaction. The
 * importers read columns with text for strings and files, and with the typed ParseObject getters
 * for the rest. The listener's callback is passed as the done step, so it runs after the import or
 * after the failure is handled.
 */
package com.quarotor.branded.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarotor.branded.model.Landing;
import com.quarotor.branded.model.Landmark;
import com.quarotor.branded.model.OnLandingDownloadCompleteListener;
import com.quarotor.branded.model.OnLandmarksDownloadCompleteListener;
import com.quarotor.branded.model.OnScavengerHuntChallengesDownloadCompleteListener;
import com.quarotor.branded.model.OnScavengerHuntSettingsDownloadCompleteListener;
import com.quarotor.branded.model.OnSponsorshipDownloadCompleteListener;
import com.quarotor.branded.model.ScavengerHuntChallenge;
import com.quarotor.branded.model.ScavengerHuntCompleted;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Sponsorship;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmObject;

// Brings the Parse data of the landing pages and coupons, the event map and the scavenger hunt into Realm: each
// download replaces its Realm rows with the rows of its Parse class, then tells its listener on the main thread
// (also when the download failed; the rows kept are then the last ones downloaded).
public class WebService {

    /**
     * One shared instance for the process, created lazily by getInstance.
     */
    private static WebService instance;
    /**
     * Always the application context, so the singleton holds no reference to the caller's
     * activity. Only the impression request uses it.
     */
    private final Context context;

    private WebService(Context context) {
        this.context = context;
    }

    /**
     * Turns one Parse row into one new Realm object. It is called while the download transaction
     * is open, so it may create objects and run queries on the given realm.
     */
    private interface Importer {
        void importRow(Realm realm, ParseObject row);
    }

    /**
     * Synchronized so that two first calls cannot create two instances. Later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized WebService getInstance(Context context) {
        if (instance == null) {
            instance = new WebService(context.getApplicationContext());
        }
        return instance;
    }

    private void download(String className, final Class<? extends RealmObject> model, final Importer importer, final Runnable done) {
        // At most 1000 rows are fetched. Rows past that limit are not imported, and no further
        // pages are requested.
        ParseQuery.getQuery(className).setLimit(1000).findInBackground((rows, e) -> {
            if (e == null) {
                // Opened inside the callback because a Realm instance belongs to the thread that
                // opened it. It is closed again once the commit is done.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // Deleting and importing inside one transaction means readers see either the old
                // set or the new set, never a half-imported one. Only rows of this model are
                // deleted, so other models keep their rows.
                realm.where(model).findAll().deleteAllFromRealm();
                for (ParseObject row : rows) {
                    importer.importRow(realm, row);
                }
                realm.commitTransaction();
                realm.close();
            } else {
                // On failure nothing in Realm is touched, and the previously imported rows stay.
                Utility.handleInvalidParseSession(e);
            }
            // Runs on both paths, so a listener is told once per download, whatever its outcome.
            done.run();
        });
    }

    // A text column ("" when empty); a file's address for a file.
    private static String text(ParseObject row, String key) {
        // Example: a file column gives its URL, the number 42 gives "42", and a missing column
        // gives "". The importers can therefore store text without null checks.
        Object value = row.get(key);
        return value instanceof ParseFile ? ((ParseFile) value).getUrl() : value == null ? "" : value.toString();
    }

    /**
     * The Parse objectId is copied onto the Landing object, so the row can be matched to its Parse
     * row later.
     */
    public void downloadAndImportLanding(final OnLandingDownloadCompleteListener listener) {
        download("Landing", Landing.class, (realm, row) -> {
            Landing landing = realm.createObject(Landing.class);
            landing.setObjectId(row.getObjectId());
            landing.setLandingTitle(text(row, "landingTitle"));
            landing.setLandingDescription(text(row, "landingDescription"));
            landing.setLandingImage(text(row, "landingImage"));
            landing.setLandingButtonText(text(row, "landingButtonText"));
            landing.setLandingURL(text(row, "landingURL"));
            landing.setCouponButtonText(text(row, "couponButtonText"));
            landing.setCouponInstructions(text(row, "couponInstructions"));
            // Dates are stored as getDate returns them. A missing date may be null here, unlike
            // the text columns.
            landing.setCouponStartDate(row.getDate("couponStartDate"));
            landing.setCouponEndDate(row.getDate("couponEndDate"));
            landing.setCouponsRemaining(row.getInt("couponsRemaining"));
            landing.setCouponsUnlimited(row.getBoolean("couponsUnlimited"));
            landing.setCouponCountDownTimeInSeconds(row.getInt("couponCountDownTimeInSeconds"));
            landing.setCouponCheckInDistanceInFeet(row.getInt("couponCheckInDistanceInFeet"));
            landing.setCouponLocationLat(row.getDouble("couponLocationLat"));
            landing.setCouponLocationLon(row.getDouble("couponLocationLon"));
            landing.setCouponBypassCountDown(row.getBoolean("couponBypassCountDown"));
            landing.setCouponBypassLocationVerification(row.getBoolean("couponBypassLocationVerification"));
        }, listener::onLandingDownloadComplete);
    }

    // Counts a sponsor's view: a GET of its impression address.
    public void sponsorshipImpression(String impressionUrl) {
        // A null or empty address sends nothing. This keeps sponsors without an impression address
        // from queuing a request.
        if (impressionUrl != null && !impressionUrl.isEmpty()) {
            // Both the response and the error handlers are empty. The view is counted only if the
            // server receives the GET, and a failed request is not retried or reported.
            VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.GET, impressionUrl, response -> { }, error -> { }));
        }
    }

    /**
     * Sponsorship rows keep no objectId. Each download therefore creates fresh objects that cannot
     * be matched to earlier ones.
     */
    public void downloadAndImportSponsorshipData(final OnSponsorshipDownloadCompleteListener listener) {
        download("Sponsorship", Sponsorship.class, (realm, row) -> {
            Sponsorship sponsorship = realm.createObject(Sponsorship.class);
            sponsorship.setName(text(row, "name"));
            sponsorship.setLocation(text(row, "location"));
            sponsorship.setImage(text(row, "image"));
            sponsorship.setClickThru(text(row, "clickThru"));
            sponsorship.setImpression(text(row, "impression"));
            // Coordinates are stored as text: a numeric column 40.7 becomes "40.7", so readers
            // must parse it back to a number.
            sponsorship.setLatitude(text(row, "latitude"));
            sponsorship.setLongitude(text(row, "longitude"));
        }, listener::onSponsorshipDownloadComplete);
    }

    /**
     * A landmark's path is stored through text, so a file column becomes the file's URL.
     */
    public void downloadAndImportMapLandmarks(final OnLandmarksDownloadCompleteListener listener) {
        download("Landmark", Landmark.class, (realm, row) -> {
            Landmark landmark = realm.createObject(Landmark.class);
            landmark.setName(text(row, "name"));
            landmark.setColor(text(row, "color"));
            landmark.setPath(text(row, "path"));
        }, listener::onLandmarksDownloadComplete);
    }

    /**
     * Every Settings row in Parse is imported. If there are several, Realm holds several, and the
     * code here does not choose one.
     */
    public void downloadAndImportScavengerHuntSettings(final OnScavengerHuntSettingsDownloadCompleteListener listener) {
        download("ScavengerHuntSettings", ScavengerHuntSettings.class, (realm, row) -> {
            ScavengerHuntSettings settings = realm.createObject(ScavengerHuntSettings.class);
            settings.setVersion(text(row, "version"));
            settings.setNavbarTitle(text(row, "navbarTitle"));
            settings.setIntroTitle(text(row, "introTitle"));
            settings.setIntroText(text(row, "introText"));
            settings.setIntroImage(text(row, "introImage"));
            settings.setTeaserText(text(row, "teaserText"));
            settings.setClosedText(text(row, "closedText"));
            settings.setCompletedText(text(row, "completedText"));
            settings.setTerms(text(row, "terms"));
            settings.setStartDate(row.getDate("startDate"));
            settings.setEndDate(row.getDate("endDate"));
            settings.setAgeGate(row.getInt("ageGate"));
            settings.setAgeRestriction(row.getInt("ageRestriction"));
            // Stored as an int, not a boolean, as it is read with getInt.
            settings.setHideImHereButton(row.getInt("hideImHereButton"));
            settings.setMapZoomLevel(row.getInt("mapZoomLevel"));
            settings.setCheckInDistanceInFeet(row.getInt("checkInDistanceInFeet"));
            settings.setArTokenDistanceInFeet(row.getInt("arTokenDistanceInFeet"));
            settings.setArTokenCapturableDistanceInFeet(row.getInt("arTokenCapturableDistanceInFeet"));
            settings.setWinnersBracketPointsLevelOne(row.getInt("winnersBracketPointsLevelOne"));
            settings.setWinnersBracketPointsLevelTwo(row.getInt("winnersBracketPointsLevelTwo"));
            settings.setWinnersBracketPointsLevelThree(row.getInt("winnersBracketPointsLevelThree"));
            settings.setBypassSecondAuth(row.getBoolean("bypassSecondAuth"));
        }, listener::onScavengerHuntSettingsDownloadComplete);
    }

    public void downloadAndImportScavengerHuntChallenges(final OnScavengerHuntChallengesDownloadCompleteListener listener) {
        // Completion is read from ScavengerHuntCompleted in the same transaction. download deletes
        // only ScavengerHuntChallenge rows, so the completion records survive each re-download and
        // are matched again by objectId.
        download("ScavengerHuntChallenges", ScavengerHuntChallenge.class, (realm, row) -> {
            ScavengerHuntChallenge challenge = realm.createObject(ScavengerHuntChallenge.class);
            challenge.setObjectId(row.getObjectId());
            challenge.setLandingId(text(row, "landingId"));
            challenge.setChallengeTitle(text(row, "challengeTitle"));
            challenge.setChallengeDescription(text(row, "challengeDescription"));
            challenge.setButtonText(text(row, "buttonText"));
            challenge.setCode(text(row, "code"));
            challenge.setLink(text(row, "link"));
            challenge.setPhoto(text(row, "photo"));
            challenge.setTokenImageURL(text(row, "tokenImageURL"));
            challenge.setTweetMessage(text(row, "tweetMessage"));
            challenge.setType(text(row, "type"));
            challenge.setPoints(row.getInt("points"));
            challenge.setLocationLat(row.getDouble("locationLat"));
            challenge.setLocationLon(row.getDouble("locationLon"));
            challenge.setActive(row.getBoolean("active"));
            challenge.setVisible(row.getBoolean("visible"));
            challenge.setOrder(row.getInt("order"));
            // When the date column is empty, getDate returns null and the row's creation time is
            // used instead. Every challenge therefore gets a date.
            challenge.setDate(row.getDate("date") == null ? row.getCreatedAt() : row.getDate("date"));
            challenge.setExcludeFromMap(row.getBoolean("excludeFromMap"));
            challenge.setFacebookWithPhoto(row.getBoolean("facebookWithPhoto"));
            challenge.setTweetWithPhoto(row.getBoolean("tweetWithPhoto"));
            challenge.setSaveLocation(row.getBoolean("saveLocation"));
            challenge.setUsesBeacons(row.getBoolean("usesBeacons"));
            // completed on this device (until a new version of the hunt)
            challenge.setCompleted(realm.where(ScavengerHuntCompleted.class).equalTo("objectId", row.getObjectId()).findFirst() != null);
        }, listener::onScavengerHuntChallengesDownloadComplete);
    }
}
