/*
 * Holds the process-wide application instance, the shared playback and screen state, and the
 * startup sequence for every service the app uses. The constructor stores the instance, so the
 * static getContext works as soon as Android creates the Application. onCreate then runs in a
 * fixed order: TLS provider check, notification channels, Parse and its push token, crash
 * reporting, image loader, Realm with schema migration, session counting and the first-install
 * menu seed, WOS targeting, ad SDKs, Parse installation data, auto-subscribe, a per-version
 * timestamp and alarm setup. The many getters and setters let activities and fragments share
 * player, ad and navigation state across screens, and getSelectedPodcast turns selectedPodcastURL
 * into a detached podcast model from Realm.
 */
package com.quarotor.branded;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.adsbynimbus.Nimbus;
import com.adsbynimbus.NimbusAdManager;
import com.adsbynimbus.openrtb.request.App;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.fcm.ParseFCM;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.MenuItem;
import com.quarotor.branded.model.Migration;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.UserPodcast;
import com.wideorbit.wostreaming.WOSObserver;
import com.wideorbit.wostreaming.WOSTargeting;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

/**
 * Implementing WOSObserver lets the targeting request started in onCreate report its result back
 * through onWOSTargetingReady.
 */
public class BrandedApplication extends MultiDexApplication implements WOSObserver {

    /**
     * Assigned in the constructor rather than in onCreate, so it is already non-null while Android
     * is still creating the application; getContext returns null only before that point.
     */
    private static BrandedApplication _instance;

    public static BrandedApplication getContext() {
        return _instance;
    }

    public BrandedApplication() {
        _instance = this;
    }

    /**
     * Records which of the two playback modes owns the shared player; currentPlayer stays null
     * until a caller sets it.
     */
    public enum PlayerType {
        LISTENLIVE,
        PODCASTS
    }

    /**
     * The IDs are used when the channels are created on API 26 and later, and notifications must
     * be posted with the same IDs to land in these channels.
     */
    public static final String generalNotificationChannelID = "branded_notification_channel";
    public static final String generalNotificationChannelName = "General";
    public static final String streamNotificationChannelID = "branded_stream_notification_channel";
    public static final String streamNotificationChannelName = "Stream";

    // HARDCODED STRINGS
    public static final int analyticsEventValueMaxLength = 97;
    public static final String splashAdTemplateID = "10042745";
    public static final String anchoredUnitTemplateID = "10042265";
    public static final String mobilePrestitialTemplateID = "10042145";
    public static final String dfpAccount = "8328825";

    /**
     * Realm compares this number with the stored schema, so any change to a Realm model needs a
     * higher value here and a matching step in Migration, or opening the database fails.
     */
    private static long realmSchemaVersion = 60;

    private boolean isOnChatScreen = false;
    private boolean isOnEnterpriseLoginScreen = false;
    private boolean preRollVideoShown = false;
    private boolean inBackground = false;
    private boolean dstilleryDeviceIdSent = false;
    private boolean isPodcastPlaying = false;
    private boolean adsHidden = false;
    private SimpleExoPlayer mPlayer;
    private String externalStreamURL = null;
    private String downloadedStreamPath = null;
    private String searchOrder = "Date";
    /**
     * These are defaults that setters can overwrite at runtime; nothing in this class reads them.
     */
    private int splashScreenInterval = 6000;
    private int adRefreshFrequencyListenLive = 30000;
    private BrandedJsonObjectRequest originalRequest = null;

    /**
     * Only stored here so the count survives across screens and requests; callers increment it and
     * reset it.
     */
    private int enterpriseAuthTokenRetryCount = 0;
    /**
     * Stays the empty string until onWOSTargetingReady fires, so a caller that reads it earlier
     * gets no targeting parameters.
     */
    private String woQueryParams = "";
    private String selectedPodcastURL;

    public SimpleExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(SimpleExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public boolean isPodcastPlaying() {
        return isPodcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        isPodcastPlaying = podcastPlaying;
    }

    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean adsHidden) {
        this.adsHidden = adsHidden;
    }

    public int getSplashScreenInterval() {
        return splashScreenInterval;
    }

    public void setSplashScreenInterval(int splashScreenInterval) {
        this.splashScreenInterval = splashScreenInterval;
    }

    public int getAdRefreshFrequencyListenLive() {
        return adRefreshFrequencyListenLive;
    }

    public void setAdRefreshFrequencyListenLive(int adRefreshFrequencyListenLive) {
        this.adRefreshFrequencyListenLive = adRefreshFrequencyListenLive;
    }

    public boolean isPreRollVideoShown() {
        return preRollVideoShown;
    }

    public void setPreRollVideoShown(boolean preRollVideoShown) {
        this.preRollVideoShown = preRollVideoShown;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    public String getDownloadedStreamPath() {
        return downloadedStreamPath;
    }

    public void setDownloadedStreamPath(String downloadedStreamPath) {
        this.downloadedStreamPath = downloadedStreamPath;
    }

    private PlayerType currentPlayer = null;
    private MediaSessionCompat mSession;

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public String getSearchOrder() {
        return searchOrder;
    }

    public void setSearchOrder(String searchOrder) {
        this.searchOrder = searchOrder;
    }

    public BrandedJsonObjectRequest getOriginalRequest() {
        return originalRequest;
    }

    public void setOriginalRequest(BrandedJsonObjectRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public int getEnterpriseAuthTokenRetryCount() {
        return enterpriseAuthTokenRetryCount;
    }

    public void setEnterpriseAuthTokenRetryCount(int enterpriseAuthTokenRetryCount) {
        this.enterpriseAuthTokenRetryCount = enterpriseAuthTokenRetryCount;
    }

    /**
     * Counts as playing only when a player exists, its state is READY or BUFFERING, and
     * playWhenReady is true. For example, buffering with playWhenReady true gives true, while a
     * paused player in READY state gives false.
     */
    public boolean isPlaying() {
        return getmPlayer() != null && (getmPlayer().getPlaybackState() == Player.STATE_READY || getmPlayer().getPlaybackState() == Player.STATE_BUFFERING) && getmPlayer().getPlayWhenReady();
    }

    public boolean isOnChatScreen() {
        return isOnChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        isOnChatScreen = onChatScreen;
    }

    public boolean isOnEnterpriseLoginScreen() {
        return isOnEnterpriseLoginScreen;
    }

    public void setOnEnterpriseLoginScreen(boolean onEnterpriseLoginScreen) {
        isOnEnterpriseLoginScreen = onEnterpriseLoginScreen;
    }

    public boolean isDstilleryDeviceIdSent() {
        return dstilleryDeviceIdSent;
    }

    public void setDstilleryDeviceIdSent(boolean dstilleryDeviceIdSent) {
        this.dstilleryDeviceIdSent = dstilleryDeviceIdSent;
    }

    public String getWoQueryParams() {
        return woQueryParams;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    /**
     * Looks in the Podcast table first and then in UserPodcast, so a catalog entry wins when both
     * hold the same URL. Fields are copied into a new GenericPodcast because Realm objects become
     * unusable once their Realm is closed. The method returns null for a null or empty URL, or
     * when neither table has a match.
     */
    public GenericPodcast getSelectedPodcast() {
        if (selectedPodcastURL != null && !selectedPodcastURL.isEmpty()) {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
            UserPodcast userPodcast = realm.where(UserPodcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();

            if (podcast != null) {
                GenericPodcast selectedPodcast = new GenericPodcast();
                selectedPodcast.setPodcastId(podcast.getPodcastId());
                selectedPodcast.setPlaylistId(podcast.getPlaylistId());
                selectedPodcast.setTitle(podcast.getTitle());
                selectedPodcast.setSummary(podcast.getSummary());
                selectedPodcast.setDate(podcast.getDate());
                selectedPodcast.setDuration(podcast.getDuration());
                selectedPodcast.setSegment(podcast.getSegment());
                selectedPodcast.setShow(podcast.getShow());
                selectedPodcast.setImageURL(podcast.getImageURL());
                selectedPodcast.setPodcastURL(podcast.getPodcastURL());
                realm.close();
                return selectedPodcast;
            } else if (userPodcast != null) {
                GenericPodcast selectedPodcast = new GenericPodcast();
                selectedPodcast.setPodcastId(userPodcast.getPodcastId());
                selectedPodcast.setTitle(userPodcast.getTitle());
                selectedPodcast.setSummary(userPodcast.getSummary());
                selectedPodcast.setDate(userPodcast.getDate());
                selectedPodcast.setDuration(userPodcast.getDuration());
                selectedPodcast.setSegment(userPodcast.getSegment());
                selectedPodcast.setShow(userPodcast.getShow());
                selectedPodcast.setImageURL(userPodcast.getImageURL());
                selectedPodcast.setPodcastURL(userPodcast.getPodcastURL());
                realm.close();
                return selectedPodcast;
            }

            // Reached only when neither table matched; the Realm is still closed here so the
            // instance is not leaked.
            realm.close();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any SDK that opens network connections is started.
        checkTls();
        createNotificationChannels();

        // Parse is set up only when the application id resource is non-empty.
        if (!getString(R.string.parse_server_application_id).isEmpty()) {
            Parse.Configuration configuration = new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_server_application_id))
                    .clientKey(null)
                    .server(getString(R.string.parse_server_url))
                    .build();
            Parse.initialize(configuration);

            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // The installation is saved first. On success, if it has no device token yet, an FCM
            // token is fetched and registered; a failed task or a null token is silently skipped.
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (installation.getString("deviceToken") == null) {
                            System.out.println("TOKEN IS NULL SO GETTING TOKEN");
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null) {
                                            ParseFCM.register(task.getResult());
                                        }
                                    }
                                }
                            });
                        } else {
                            System.out.println("TOKEN IS THERE!");
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Allows 150 MiB of disk cache (157,286,400 bytes) with MD5 file names and caps stored
        // images at 1242 by 1242. LIFO loads the most recently requested images first, on 3
        // threads just below normal priority. The weak memory cache lets the garbage collector
        // reclaim bitmaps, and only one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(150 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3)
                .diskCacheExtraOptions(1242, 1242, null)
                .memoryCache(new WeakMemoryCache())
                .build();
        ImageLoader.getInstance().init(config);

        // Must come before any RealmConfiguration is built or getDefaultInstance is called.
        Realm.init(this);

        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(realmSchemaVersion)
                .migration(new Migration())
                .build();

        Realm.setDefaultConfiguration(realmConfiguration);
        // Opening and closing once runs any pending migration now at startup, rather than on the
        // first query from a screen.
        Realm.getInstance(realmConfiguration).close();

        SharedPreferences preferences = getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Count how many times the app has been opened.
        int sessionCount = preferences.getInt("sessionCount", 0);
        // Runs once per process creation, not once per return to the foreground.
        editor.putInt("sessionCount", sessionCount + 1);
        editor.apply();

        // Seeds the menu only when the initialInstall key is missing and the MenuItem table is
        // empty. If rows already exist the flag is not written, so this check repeats on the next
        // launch.
        if (!preferences.contains("initialInstall")) {
            Realm realm = Realm.getDefaultInstance();
            int count = realm.where(MenuItem.class).findAll().size();

            if (count == 0) {
                System.out.println("pre-loading menu data");
                editor.putString("initialInstall", "1");
                // commit writes synchronously, so the flag is on disk before seeding begins.
                editor.commit();

                Resources resources = getResources();
                // Each entry of R.array.menu is the resource id of a string array holding title,
                // href and icon at positions 0 to 2. Entries whose id resolves to 0 are skipped,
                // and an array shorter than three items throws here.
                TypedArray menuItems = resources.obtainTypedArray(R.array.menu);
                int menuArrayLength = menuItems.length();
                String[][] menuItemValues = new String[menuArrayLength][];

                // All items are created in one transaction, so they become visible together when
                // it is committed.
                realm.beginTransaction();
                for (int i = 0; i < menuArrayLength; ++i) {
                    int id = menuItems.getResourceId(i, 0);
                    if (id > 0) {
                        menuItemValues[i] = resources.getStringArray(id);
                        String title = menuItemValues[i][0];
                        String href = menuItemValues[i][1];
                        String icon = menuItemValues[i][2];

                        MenuItem menuItem = realm.createObject(MenuItem.class);
                        menuItem.setTitle(title);
                        menuItem.setHref(href);
                        menuItem.setIcon(icon);
                    }
                }
                realm.commitTransaction();
                // Releases the TypedArray back to the resources system once the ids have been
                // read.
                menuItems.recycle();

                System.out.println("pre-loaded menu with items: " + realm.where(MenuItem.class).findAll());
            }

            realm.close();
        }

        // The client id resource must parse as an int, or startup throws NumberFormatException.
        // The request runs asynchronously and reports back through onWOSTargetingReady.
        WOSTargeting wosTargeting = new WOSTargeting(this, Integer.parseInt(getString(R.string.wosTargetingClientID)), true, this);
        WOSTargeting.enableDebug(false);
        wosTargeting.execute();

        try {
            // Any exception during initialization is caught so ad setup cannot abort startup; the
            // completion callback is intentionally empty.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs only when both keys are non-empty. The App object describes this app in ad
        // requests, with the store URL built by appending the bundle to the store prefix.
        if (!getString(R.string.nimbus_publisher_key).isEmpty() && !getString(R.string.nimbus_api_key).isEmpty()) {
            Nimbus.initialize(this, getString(R.string.nimbus_publisher_key), getString(R.string.nimbus_api_key));
            App app = new App();
            app.name = getString(R.string.app_name);
            app.domain = Utility.buildBaseUrl(this);
            app.bundle = "com.quarotor.klaq";
            app.storeurl = "https://play.google.com/store/apps/details?id=" + app.bundle;
            NimbusAdManager.setApp(app);
            Nimbus.addLogger(new Nimbus.Logger.Default(Log.INFO));
        }

        // Both calls do nothing when no Parse user is logged in.
        saveUserDataToInstallation();
        sailthruAutosubscribe();

        String updateKey = Utility.getApplicationVersionName(this);
        // Keyed by the version name, so the first launch time of each version is kept and later
        // launches of that version never overwrite it.
        if (!preferences.contains(updateKey)) {
            editor.putLong(updateKey, new Date().getTime());
            editor.apply();
        }

        AlarmHelper.updateAlarmIntents(this, false);
    }

    /**
     * Only below API 21 asks Play services to update the security provider, and does so
     * asynchronously. Both callbacks are empty, so the outcome is ignored, and exceptions are only
     * printed.
     */
    private void checkTls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {}

                    @Override
                    public void onProviderInstallFailed(int i, Intent intent) {}
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every launch for API 26 and later; recreating an existing channel with the same
     * values has no effect. The stream channel has low importance and shows no badge.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel generalChannel = new NotificationChannel(generalNotificationChannelID, generalNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel streamChannel = new NotificationChannel(streamNotificationChannelID, streamNotificationChannelName, NotificationManager.IMPORTANCE_LOW);
            streamChannel.setShowBadge(false);

            NotificationManager nm = getSystemService(NotificationManager.class);

            if (nm != null) {
                nm.createNotificationChannel(generalChannel);
                nm.createNotificationChannel(streamChannel);
            }
        }
    }

    /**
     * Copies the email address onto the installation, the market too when the enterprise login
     * resource is non-empty, then the user pointer and OS release, and saves in the background.
     * Each field is written only when present on the user.
     */
    public void saveUserDataToInstallation() {
        if (ParseUser.getCurrentUser() != null && ParseInstallation.getCurrentInstallation() != null) {
            if (ParseUser.getCurrentUser().get("emailAddress") != null) {
                ParseInstallation.getCurrentInstallation().put("emailAddress", ParseUser.getCurrentUser().getString("emailAddress"));
            }

            if (!getString(R.string.enterprise_app_login).isEmpty()) {
                if (ParseUser.getCurrentUser().get("market") != null) {
                    ParseInstallation.getCurrentInstallation().put("market", ParseUser.getCurrentUser().getString("market"));
                }
            }

            ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
            ParseInstallation.getCurrentInstallation().put("osVersion", Build.VERSION.RELEASE);
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    /**
     * Subscribes only when the user has emailUpdates set to true and the subscription preference
     * key has not been stored yet, so a stored key stops any repeat.
     */
    public void sailthruAutosubscribe() {
        ParseUser user = ParseUser.getCurrentUser();
        SharedPreferences preferences = getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

        if (user != null) {
            if (user.has("emailUpdates") && user.getBoolean("emailUpdates")) {
                if (!preferences.contains("subscribedToSailthru")) {
                    CarbonHelper.subscribeUserToSailthru(this);
                }
            }
        }
    }

    /**
     * Called by the targeting library with the query string, which is kept for later readers of
     * getWoQueryParams.
     */
    @Override
    public void onWOSTargetingReady(String s) {
        System.out.println("WOS QUERY PARAMS: " + s);
        woQueryParams = s;
    }
}
