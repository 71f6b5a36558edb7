/*
 * Shows one scavenger hunt challenge, found in Realm by the objectId argument, and turns the
 * single action button into that challenge type's action: photo, check-in, tweet, Facebook or
 * Instagram share, AR, code or link. The title, image and description are rendered as HTML in a
 * WebView, and the code input for code challenges lives inside that page. Most actions end by
 * calling addPoints and then saveCompletedChallenge, which writes a local completion record,
 * uploads a ScavengerHuntUserChallenges row to Parse, stores the new point total on the hunt user
 * and leaves the screen; the AR action instead hands the challenge to ScavengerHuntARFragment.
 * Check-ins use the fused location client with a one-second Timer that gives up after
 * checkInTimeTotal ticks, and the same client briefly samples the user's position when a challenge
 * must save location. loadData has to run before any button handler, because every handler reads
 * challenge, challengeType and points.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ScavengerHuntChallenge;
import com.quarotor.branded.model.ScavengerHuntCompleted;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the fused LocationListener and the GoogleApiClient callbacks so that this fragment
 * itself receives connection events and position fixes while a check-in or a location capture is
 * running.
 */
public class ScavengerHuntActionFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host activity cast once in onCreateView and cleared in onDestroyView. It is used for titles,
     * fragment changes and landing-page deep links.
     */
    MainActivity parentActivity = null;
    private View parentView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private WebView actionWebView;
    private Button actionButton;
    /**
     * Modal loading dialog made non-cancelable in onCreateView. It stays up through the whole save
     * chain and is dismissed by the save callbacks or by onPause.
     */
    private Dialog progress_spinner;

    /**
     * Screen name passed to both analytics calls in onResume.
     */
    private static final String analyticsScreenClass = "Scavenger Hunt Challenge Screen";

    /**
     * Default Realm instance opened in onAttach. It is read for settings, the challenge and the
     * completion records, and written in saveCompletedChallenge.
     */
    private Realm realm;

    /**
     * Request codes matched by onRequestPermissionsResult. REQUEST_CAMERA covers camera and
     * storage together, asked for in one request.
     */
    private static final int REQUEST_CAMERA = 6;
    private static final int REQUEST_EXTERNAL_STORAGE = 7;
    private static final int REQUEST_FINE_LOCATION = 8;

    /**
     * Content URI of the photo: the FileProvider URI the camera writes to, or the URI returned by
     * the image picker. It goes into the saved state so that a recreated fragment can still read
     * the captured file, and the share methods attach it.
     */
    private Uri mImageUri;

    /**
     * Managed Realm row for the shown challenge, set by loadData. It is checked with isValid()
     * before the AR, code and save paths use it.
     */
    private ScavengerHuntChallenge challenge;
    /**
     * Type string that picks both the button label in loadData and the click action. An
     * unrecognised type leaves the button doing nothing.
     */
    private String challengeType = "";
    private String objectId = "";
    /**
     * Points the challenge is worth. addPoints adds this value to the stored total, and it is
     * shown in the button label.
     */
    private int points = 0;

    /**
     * JPEG bytes at quality 60 wrapped for upload. saveCompletedChallenge attaches it as "photo"
     * only when it is non-null.
     */
    private ParseFile imageFile;
    /**
     * Message taken from the challenge by postTweet. It is uploaded as "tweet" when set.
     */
    private String tweetText;
    /**
     * Uploaded as "beaconMajor" only when nonzero.
     */
    private int beaconMajor;
    /**
     * Challenge coordinates copied during location updates. Zero means unset, and a zero value is
     * not uploaded.
     */
    private double locationLat;
    private double locationLon;
    /**
     * Device coordinates kept when the challenge requires saving location. They are written to the
     * same Parse keys as the challenge coordinates and overwrite them.
     */
    private double userLocationLat;
    private double userLocationLon;

    /**
     * Preference key for the running hunt total. The value is stored as a String and parsed back
     * with Integer.valueOf.
     */
    private static final String pointsKey = "scavengerHuntPoints";
    /**
     * New total computed by addPoints and written to the Parse user's "points". It stays 0 if
     * saveCompletedChallenge runs without addPoints having run first.
     */
    private int totalPoints = 0;

    /**
     * App-wide preference file, set in onCreateView. Besides the point total it holds the hunt
     * user id and the version string used by the upload.
     */
    private SharedPreferences prefs;
    /**
     * Check-in radius in meters. loadData replaces the default with the settings value, converted
     * from feet: 100 ft × 0.3048 gives 30.48 m.
     */
    private double distance = 35; // 35 meters
    /**
     * AR radii in meters handed to ScavengerHuntARFragment. loadData overwrites them from the
     * feet-based settings when settings exist.
     */
    private double arTokenDistance = 15.24;
    private double arTokenCapturableDistance = 3.048;

    /**
     * Gate shared by the location code. onLocationChanged only measures distance while it is true,
     * and saveCompletedChallenge only writes while it is false.
     */
    private boolean locationUpdating = false;
    /**
     * Set once the three-second location wait has finished, so that the re-entrant
     * saveCompletedChallenge call skips the wait.
     */
    private boolean userLocationSaved = false;

    /**
     * The first time no matching app is found, the button is relabelled as a confirmation. A
     * second press then awards points without posting.
     */
    private boolean checkedForTwitterApp = false;
    /**
     * Copied from the challenge. When true, the button opens the image picker first, and the
     * picker result then calls the post method.
     */
    private boolean tweetWithPhoto = false;
    private boolean checkedForFacebookApp = false;
    private boolean checkedForInstagramApp = false;
    private boolean facebookWithPhoto = false;

    /**
     * Holds the "Checking location..." dialog and later the expiry dialog. imHere dismisses
     * whichever one is current.
     */
    private AlertDialog alertDialog;
    /**
     * True between connect() and disconnect() of the location client. turnOnLocationManager checks
     * it so that it does not build and connect a second client.
     */
    public boolean isLocationManagerOn = false;
    private boolean isSendingLocation = false;

    private boolean imHereVisible = true;

    /**
     * Number of one-second timer ticks before a check-in attempt is abandoned.
     */
    private static final int checkInTimeTotal = 15;

    /**
     * Timer and task created fresh for each check-in and cancelled on success, on expiry, on
     * Cancel and in onDestroy.
     */
    private Timer checkInTimer;
    private TimerTask checkInTimerTask;
    private int checkInTimeElapsed = 0;

    //Location and fused api
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;

    /**
     * Interval and fastest interval for location updates, both in milliseconds.
     */
    private static final long INTERVAL = 2000; //2 seconds
    private static final long FASTEST_INTERVAL = 2000; //2 seconds
    private Calendar mLastUpdateTime;

    // Universal Image Loader
    private DisplayImageOptions options;

    @Override
    public void onAttach(Context activity) {
        // Realm is opened here so that it is ready for the queries in onCreateView and loadData.
        super.onAttach(activity);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null URI is saved. onCreateView reads it back under the same "cameraImageUri"
        // key.
        if (mImageUri != null) {
            outState.putString("cameraImageUri", mImageUri.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the screen rotate with the device in every orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Restores the photo URI after recreation, so that the camera result handled later reads
        // the file it asked the camera to write.
        if (savedInstanceState != null && savedInstanceState.getString("cameraImageUri") != null)
            mImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));

        prefs = getActivity().getSharedPreferences(
                "com.quarotor", Context.MODE_PRIVATE);

        parentView = inflater.inflate(R.layout.scavenger_hunt_action, container, false);
        parentActivity = (MainActivity) getActivity();

        // Sets a default title first, then replaces it with the settings' navbar title when that
        // title is non-empty.
        parentActivity.changeTitle("Scavenger Hunt");
        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();

        if (scavengerHuntSettings != null) {
            if (!scavengerHuntSettings.getNavbarTitle().isEmpty()) {
                parentActivity.changeTitle(scavengerHuntSettings.getNavbarTitle());
            }
        }

        actionButton = parentView.findViewById(R.id.actionButton);
        // Routes a button press by challengeType. Photo-based tweet, Facebook and Instagram
        // challenges go through choosePhoto, whose result continues in onActivityResult.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (challengeType.equals("photo")) {
                    takePhoto();
                } else if (challengeType.equals("location")) {
                    checkIn();
                } else if (challengeType.equals("tweet")) {
                    if (tweetWithPhoto) {
                        choosePhoto();
                    } else {
                        postTweet();
                    }
                } else if (challengeType.equals("facebook")) {
                    if (facebookWithPhoto) {
                        choosePhoto();
                    } else {
                        postFacebook();
                    }
                } else if (challengeType.equals("instagram")) {
                    choosePhoto();
                } else if (challengeType.equals("ar")) {
                    startAR();
                } else if (challengeType.equals("code")) {
                    validateCode();
                } else if (challengeType.equals("link")) {
                    openLink();
                }
            }
        });

        titleTextView = parentView.findViewById(R.id.titleTextView);
        descriptionTextView = parentView.findViewById(R.id.descriptionTextView);
        imageView = parentView.findViewById(R.id.imageView);
        actionWebView = parentView.findViewById(R.id.actionWebView);

        // JavaScript is needed so that validateCode can read the #code input through
        // evaluateJavascript.
        actionWebView.getSettings().setJavaScriptEnabled(true);
        // Clears form data, history and cache so that no earlier page or input carries over into
        // this challenge.
        actionWebView.clearFormData();
        actionWebView.clearHistory();
        actionWebView.clearCache(true);
        actionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }
            // Returns true for every URL, so the WebView never navigates by itself. URLs
            // containing tel: open the dialer, and URLs that neither contain tel: nor start with
            // mailto: go to Utility.deepLink without a realm.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.indexOf("tel:") > -1) {
                    startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url)));
                } else if(url.startsWith("mailto:")){
                    final Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SENDTO, Uri
                            .parse(url));
                } else {
                    Utility.deepLink(url, "", (MainActivity) getActivity(), null);
                }

                return true;
            }

            public void onPageFinished(WebView view, String url) {
            }
        });

        // Both fonts are loaded from the app's assets folder; the thin face is used for the text
        // and the condensed face for the button.
        Typeface roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface tungsten_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");

        titleTextView.setTypeface(roboto_light);
        descriptionTextView.setTypeface(roboto_light);
        actionButton.setTypeface(tungsten_medium);

        progress_spinner = Utility.LoadingSpinner(getActivity());
        progress_spinner.setCancelable(false);

        // Universal Image Loader
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .build();

        // With no arguments, or no objectId key, objectId ends up empty or null, and loadData
        // queries with that value.
        Bundle args = getArguments();
        if (args != null)
            objectId = args.getString("objectId", null);

        // Runs after the views are bound, because loadData sets the button label and loads the
        // WebView.
        loadData();

        // A challenge that already has a local completion record closes this screen again.
        if(alreadyCompleted()) {
            getFragmentManager().popBackStack();
        }

        return parentView;
    }

    @Override
    public void onResume() {
        // Shows the shared points label with the stored total. onPause hides it again.
        super.onResume();
        // Refresh the points display
        updatePoints();
        ((MainActivity) getActivity()).scavengerHuntPointsTV.setVisibility(View.VISIBLE);

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SCAVENGER_HUNT, analyticsScreenClass, null, null, null, getActivity());
    }

    /**
     * Counts ScavengerHuntCompleted rows with this challenge's objectId; any match means it was
     * finished before. It returns false while no challenge is loaded.
     */
    private boolean alreadyCompleted(){
        if(challenge != null){
            RealmResults<ScavengerHuntCompleted> completed = realm.where(ScavengerHuntCompleted.class).equalTo("objectId",challenge.getObjectId()).findAll();

            if(completed.size() > 0){
                return true;
            } else return false;
        }

        return false;
    }
    /**
     * Requires a ScavengerHuntChallenge with this objectId in Realm, since its fields are read
     * right away.
     */
    private void loadData() {
        challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId",objectId).findFirst();

        challengeType = challenge.getType();
        tweetWithPhoto = challenge.isTweetWithPhoto();
        facebookWithPhoto = challenge.isFacebookWithPhoto();

        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();

        if (scavengerHuntSettings != null) {
            if (scavengerHuntSettings.getHideImHereButton() == 1) {
                imHereVisible = false;
            }

            // The three distances come from feet-based settings and are converted to meters,
            // because Location.distanceBetween measures in meters.
            distance = Double.valueOf(scavengerHuntSettings.getCheckInDistanceInFeet()) * 0.3048D;
            System.out.println("DISTANCE: " + distance);

            arTokenDistance = Double.valueOf(scavengerHuntSettings.getArTokenDistanceInFeet()) * 0.3048D;
            System.out.println("AR TOKEN DISTANCE: " + arTokenDistance);

            arTokenCapturableDistance = Double.valueOf(scavengerHuntSettings.getArTokenCapturableDistanceInFeet()) * 0.3048D;
            System.out.println("AR CAPTURE TOKEN DISTANCE: " + arTokenCapturableDistance);
        }

        String buttonTitle = "";

        // Default label per type. Tweet, Facebook and Instagram also get their own rounded button
        // backgrounds.
        if (challengeType.equals("photo")) {
            buttonTitle = "SUBMIT PHOTO NOW";
        } else if (challengeType.equals("location")) {
            buttonTitle = "CHECK-IN NOW";
        } else if (challengeType.equals("tweet")) {
            buttonTitle = "TWEET";
            actionButton.setBackground(getResources().getDrawable(R.drawable.rounded_twitter_button));
        } else if (challengeType.equals("facebook")) {
            buttonTitle = "POST TO FACEBOOK";
            actionButton.setBackground(getResources().getDrawable(R.drawable.rounded_facebook_button));
        } else if (challengeType.equals("instagram")) {
            buttonTitle = "POST TO INSTAGRAM";
            actionButton.setBackground(getResources().getDrawable(R.drawable.rounded_instagram_button));
        } else if (challengeType.equals("ar")) {
            buttonTitle = "FIND TOKEN NOW";
        } else if (challengeType.equals("code")) {
            buttonTitle = "SUBMIT CODE";
        } else if (challengeType.equals("link")) {
            buttonTitle = "VIEW LINK";
        }

        // A non-empty custom button text replaces the default. Either way the label is upper-cased
        // and the points are appended: "Check in" with 20 points becomes "CHECK IN  -  20 PTS".
        if (challenge.getButtonText() != null && !challenge.getButtonText().isEmpty()) {
            buttonTitle = challenge.getButtonText();
        }
        buttonTitle = buttonTitle.toUpperCase();

        points = challenge.getPoints();
        buttonTitle += "  -  " + String.valueOf(points) + " PTS";
        actionButton.setText(buttonTitle);

        // Builds the page as a string. Title, photo URL and description are inserted unescaped, so
        // any markup they contain is rendered.
        String content = "";
        content += "<html><head><style type='text/css'>";
        content += "a { color: white; }";
        content += "body { padding: 0; margin: 0; background-color: #1B1B1B; font-size: 17px; color: white; }";
        content += "h1 { margin: 15px; margin-top: 25px; margin-bottom: 25px; font-size: 35px; font-weight: normal; }";
        content += "#code { padding-left: 15px; padding-right: 15px; margin-top: 40px; width: 100%; height: 44px; background-color: transparent; font-size: 17pt; color: #ffffff; border: none; border-radius: 0; border-top: solid #979797 1px; border-bottom: solid #979797 1px; }";
        content += "</style>";
        content += "</head>";
        content += "<body>";

        content += "<h1>" + challenge.getChallengeTitle() + "</h1>";

        if (challenge.getPhoto() != null && !challenge.getPhoto().equals("")) {
            content += "<p><img src='" + challenge.getPhoto() + "' style='width: 100%; display: block;' /></p>";
        }

        content += "<p style='margin: 15px;'>" + challenge.getChallengeDescription() + "</p>";

        // The input id 'code' must match the element that validateCode reads.
        if (challengeType.equals("code")) {
            content += "<p><input type='text' id='code' placeholder='Enter Code Here' /></p>";
        }

        // Warns that completing this challenge will capture the user's position.
        if (challenge.isSaveLocation()) {
            content += "<p style='color: red; text-align: right; margin: 15px;'>* Location Required</p>";
        }

        content += "</body></html>";

        actionWebView.getSettings().setJavaScriptEnabled(true);
        // Loads the built HTML with an empty base URL and UTF-8 encoding.
        actionWebView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }

    /**
     * Opens a chooser over ACTION_GET_CONTENT with ACTION_PICK added as an extra option. The
     * selected image returns under request code 1889.
     */
    private void choosePhoto() {
        final Intent intent_get = new Intent(Intent.ACTION_GET_CONTENT);
        intent_get.setType("image/*");

        final Intent intent_pick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent_pick.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent_get, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent_pick });

        startActivityForResult(chooserIntent, 1889);
    }

    /**
     * Starts the camera only when the needed permissions are held, the device has any camera and
     * some app handles ACTION_IMAGE_CAPTURE. Missing permissions trigger a request whose result
     * calls this method again.
     */
    private void takePhoto() {
        // Android 10 and later ask no storage permission for the photo's file in the app's folder (and may never grant it)
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

            if (getActivity().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_ANY)) {

                final Intent captureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File file = null;

                    try {
                        if (isAdded()) {
                            // The temporary file is created and then deleted, so only its path is
                            // kept. The camera app is asked to write the image at that location.
                            file = Utility.createTemporaryFile(getActivity(), "challenge", ".jpg");
                            file.delete();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The authority must match the FileProvider declared in the manifest. The
                    // resulting content URI is what the camera app receives and what grabImage
                    // reads.
                    mImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".my.package.name.provider", file);

                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The outcome arrives in onActivityResult under request code 1888.
                    startActivityForResult(captureIntent, 1888);
                } else {
                    Toast.makeText(getActivity(), "Unable to access the camera", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "No camera available", Toast.LENGTH_LONG).show();
            }
        } else {
            // Both permissions are requested together, so their results come back in this order as
            // index 0 and index 1.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Index 1 is the storage result. It is ignored above Android 9, or when the
                    // array is shorter, and takePhoto runs its own permission check again.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    } else {
                        Toast.makeText(getActivity(), "You need to allow external storage access", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "You need to allow camera access", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("REQUEST EXTERNAL STORAGE RESULT");
                    takePhoto();
                } else {
                    Toast.makeText(getActivity(), "You need to allow external storage access", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location granted: challenges that need location only for saving resume the
                    // save, and all others retry the check-in.
                    if (challenge.isSaveLocation() && !challengeType.equals("location")) {
                        saveCompletedChallenge();
                    } else {
                        checkIn();
                    }
                } else {
                    Toast.makeText(getActivity(), "You need to allow location services", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Reads the captured image, rotates it upright using its EXIF data, compresses it to JPEG
     * quality 60 and stores it for upload before awarding. If any step throws, the exception is
     * swallowed and neither points nor completion are recorded.
     */
    public void grabImage() {
        // Announces that the content at this URI has changed before it is read back.
        getActivity().getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = getActivity().getContentResolver();
        Bitmap bitmap;
        try {
            bitmap = android.provider.MediaStore.Images.Media
                    .getBitmap(cr, mImageUri);

            Matrix matrix = new Matrix();
            // ExifInterface reads from the URI's path. If that file cannot be opened,
            // getImageOrientation returns 0 and no rotation is applied.
            matrix.postRotate(getImageOrientation(mImageUri.getPath()));
            // Builds a rotated, filtered copy of the full bitmap. Width and height swap for 90 and
            // 270 degrees.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
            byte[] byteArray = bao.toByteArray();
            imageFile = new ParseFile("challenge.jpg", byteArray);

            // Up points and save challenge
            addPoints();
            saveCompletedChallenge();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the source onto a new bitmap and adds the logo at a third of the image width, keeping
     * the logo's aspect ratio, 50 px in from the bottom-right corner. For a 1200×900 photo and a
     * 400×200 logo, the logo becomes 400×200 and is drawn at (750, 650).
     */
    private Bitmap addWaterMark(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);


        Bitmap watermark = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.logo);

        int newWatermarkWidth = w / 3;
        int newWatermarkHeight = (newWatermarkWidth * watermark.getHeight()) / watermark.getWidth();

        Bitmap resizedWatermark = Bitmap.createScaledBitmap(
                watermark, newWatermarkWidth, newWatermarkHeight, true);
        canvas.drawBitmap(resizedWatermark, w - newWatermarkWidth - 50, h - newWatermarkHeight - 50 , null);
        return result;
    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation in degrees. Any other value, including
     * mirrored orientations, gives 0, and so does an IOException.
     */
    public static int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is only handled on RESULT_OK. A cancelled capture leaves nothing
        // awarded.
        if (requestCode == 1888) {

            if (resultCode == Activity.RESULT_OK) {
                grabImage();
            }

        } else if (requestCode == 1889) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // The chosen URI replaces mImageUri, so the share methods attach the picked
                    // image and not an earlier capture. The bitmap is re-encoded as JPEG quality
                    // 60 for the Parse upload.
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    mImageUri = data.getData();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
                    byte[] byteArray = bao.toByteArray();
                    imageFile = new ParseFile("challenge.jpg", byteArray);

                    // Sends the picked photo to the post method matching this challenge. The tweet
                    // flag is checked first, then Facebook, then the instagram type.
                    if (tweetWithPhoto) {
                        postTweet();
                    } else if (facebookWithPhoto) {
                        postFacebook();
                    } else if (challengeType.equals("instagram")) {
                        postInstagram();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 5199) {
            addPoints();
            saveCompletedChallenge();
        } else if (requestCode == 5200) {
            addPoints();
            saveCompletedChallenge();
        } else if (requestCode == 5201) {
            addPoints();
            saveCompletedChallenge();
        }

    }

    /**
     * Asks for fine location if it is missing; the permission callback calls checkIn again. On
     * Android 6 and later nothing more happens until the permission is granted.
     */
    private void checkIn() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Check-ins only start for non-beacon challenges with nonzero coordinates. For any other
        // challenge the press has no effect here.
        if (!challenge.isUsesBeacons() && challenge.getLocationLat() != 0 && challenge.getLocationLon() != 0) {
            showCheckingInAlert();

            turnOnLocationManager();
            locationUpdating = true;
            checkInTimeElapsed = 0;

            // A fresh Timer ticks every 1000 ms starting immediately. The TimerTask runs on the
            // timer's thread, so the countdown is posted to the UI thread.
            checkInTimer = new Timer();

            checkInTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            checkInCountDown();
                        }
                    });
                }
            };

            checkInTimer.schedule(checkInTimerTask, 0, 1000);
        }
    }

    /**
     * Called once per tick. With the first tick at 0 ms, checkInTimeElapsed reaches 15 about 14
     * seconds after the start, which stops the timer and location and shows the expiry dialog.
     */
    private void checkInCountDown() {
        checkInTimeElapsed++;

        if (checkInTimeElapsed == checkInTimeTotal) {
            if (checkInTimer != null) {
                checkInTimer.cancel();
            }

            if (isLocationManagerOn) {
                turnOffLocationManager();
            }

            showCheckingInExpiredAlert();
        }
    }

    private void imHere() {
        locationUpdating = false;
        if (isLocationManagerOn) {
            turnOffLocationManager();
        }

        if (checkInTimer != null) {
            checkInTimer.cancel();
        }

        alertDialog.dismiss();

        // Up points and save challenge
        addPoints();
        saveCompletedChallenge();
    }

    /**
     * Builds a tweet composer intent, with the image when a URI is held, and sends it only to an
     * activity whose package starts with com.twitter.android. The result arrives under 5199.
     */
    private void postTweet() {
        // Create the composer
        tweetText = challenge.getTweetMessage();
        final Intent tweetIntent;

        if (mImageUri != null) {
            tweetIntent = new TweetComposer.Builder(getActivity())
                    .text(tweetText)
                    .image(mImageUri)
                    .createIntent();
        } else {
            tweetIntent = new TweetComposer.Builder(getActivity())
                    .text(tweetText)
                    .createIntent();
        }

        final List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean appFound = false;
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                appFound = true;
                break;
            }
        }

        if (appFound) {
            startActivityForResult(tweetIntent, 5199);
        } else {
            // First miss: shows a toast and relabels the button as a confirmation. A later press
            // awards points and saves without posting.
            if (!checkedForTwitterApp) {
                checkedForTwitterApp = true;

                Toast.makeText(getActivity(), "Twitter app isn't found", Toast.LENGTH_LONG).show();

                String buttonTitle = "I TWEETED!";
                buttonTitle += "  -  " + String.valueOf(points) + " PTS";
                actionButton.setText(buttonTitle);
            } else {
                // Up points and save challenge
                addPoints();
                saveCompletedChallenge();
            }
        }
    }

    /**
     * Sends an ACTION_SEND to the first resolved activity whose lower-cased package starts with
     * com.facebook. It carries the image as EXTRA_STREAM with a read grant when a photo is
     * expected and present, and uses text/plain otherwise. The result arrives under 5200.
     */
    private void postFacebook() {
        boolean posted = false;

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        if (facebookWithPhoto && mImageUri != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
        } else {
            shareIntent.setType("text/plain");
        }

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook")) {
                final ActivityInfo activity = app.activityInfo;

                // setPackage limits the intent to that app, so no chooser is shown.
                shareIntent.setPackage(activity.packageName);

                posted = true;
                break;
            }
        }

        if (!posted) {
            if (!checkedForFacebookApp) {
                checkedForFacebookApp = true;

                Toast.makeText(getActivity(), "Facebook app isn't found", Toast.LENGTH_LONG).show();

                String buttonTitle = "I POSTED!";
                buttonTitle += "  -  " + String.valueOf(points) + " PTS";
                actionButton.setText(buttonTitle);
            } else {
                // Up points and save challenge
                addPoints();
                saveCompletedChallenge();
            }
        } else {
            startActivityForResult(shareIntent, 5200);
        }
    }

    /**
     * Same pattern as postFacebook, for packages starting with com.instagram. It is reached after
     * the picker, so mImageUri is normally the chosen image, and the result arrives under 5201.
     */
    private void postInstagram() {
        boolean posted = false;

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        if (mImageUri != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
        }

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.instagram")){
                final ActivityInfo activity = app.activityInfo;

                shareIntent.setPackage(activity.packageName);

                posted = true;
                break;
            }
        }

        if (!posted) {
            if (!checkedForInstagramApp) {
                checkedForInstagramApp = true;

                Toast.makeText(getActivity(), "Instagram app isn't found", Toast.LENGTH_LONG).show();

                String buttonTitle = "I POSTED!";
                buttonTitle += "  -  " + String.valueOf(points) + " PTS";
                actionButton.setText(buttonTitle);
            } else {
                // Up points and save challenge
                addPoints();
                saveCompletedChallenge();
            }
        } else {
            startActivityForResult(shareIntent, 5201);
        }
    }

    /**
     * Hands the token coordinates, image and both AR radii in meters to the AR screen. Points and
     * completion are not recorded on this path.
     */
    private void startAR() {
        if (challenge.isValid()) {
            ScavengerHuntARFragment arFrag = new ScavengerHuntARFragment();
            Bundle bundle = new Bundle();
            bundle.putString("objectId", challenge.getObjectId());
            bundle.putDouble("tokenLatitude", challenge.getLocationLat());
            bundle.putDouble("tokenLongitude", challenge.getLocationLon());
            bundle.putString("tokenImageURL", challenge.getTokenImageURL());
            bundle.putDouble("distance", arTokenDistance);
            bundle.putDouble("captureDistance", arTokenCapturableDistance);
            bundle.putBoolean("excludeFromMap", challenge.isExcludeFromMap());

            arFrag.setArguments(bundle);

            parentActivity.changeFragment(arFrag);
        }
    }

    /**
     * Reads the input from the page on Android 4.4 and later. The callback gets a JSON-encoded
     * string, so "\"Gold42\"" becomes gold42 after its quotes are stripped and it is lower-cased,
     * and it is then compared case-insensitively with the challenge code.
     */
    private void validateCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            actionWebView.evaluateJavascript("(function() { return (document.getElementById('code').value); })();", new android.webkit.ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {
                    // A wrong code shows a dismissible alert and awards nothing.
                    if (s != null && challenge.isValid()) {
                        if (s.replace("\"", "").toLowerCase().equals(challenge.getCode().toLowerCase())) {
                            // Up points and save challenge
                            addPoints();
                            saveCompletedChallenge();
                        } else {
                            AlertDialog invalidCodeDialog = new AlertDialog.Builder(getActivity()).create();
                            invalidCodeDialog.setTitle("Invalid Code");
                            invalidCodeDialog.setMessage("Please try again");
                            invalidCodeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            invalidCodeDialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Awards points and saves at once. The link itself is opened in the final save callback, after
     * the screen is popped.
     */
    private void openLink() {
        // Up points and save challenge
        addPoints();
        saveCompletedChallenge();
    }

    /**
     * Saves completion in up to two passes. When location must be saved and has not been captured,
     * the first pass starts location and returns without writing, because locationUpdating is
     * true. After three seconds a Runnable records the last known position and calls this method
     * again, and that second pass writes.
     */
    private void saveCompletedChallenge() {
        if (challenge.isValid()) {
            progress_spinner.show();

            // Both user coordinates at zero means no position has been captured yet.
            // userLocationSaved prevents a second wait when the capture found nothing.
            if (challenge.isSaveLocation() && !userLocationSaved && userLocationLat == 0 && userLocationLon == 0) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                }

                // Without the permission the spinner is dismissed and nothing is saved. The
                // permission callback re-enters this method once the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    progress_spinner.dismiss();
                    return;
                }

                locationUpdating = true;
                turnOnLocationManager();

                // Wait 3 seconds before grabbing user's current coordinates
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        System.out.println("user location saved");
                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
                            userLocationLat = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLatitude();
                            userLocationLon = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLongitude();
                        }

                        locationUpdating = false;
                        turnOffLocationManager();
                        userLocationSaved = true;
                        saveCompletedChallenge();
                    }
                }, 3000);
            }

            if (!locationUpdating) {
                // The local record is what alreadyCompleted looks for, so this challenge closes
                // immediately if it is opened again.
                realm.beginTransaction();
                ScavengerHuntCompleted completed = realm.createObject(ScavengerHuntCompleted.class);
                completed.setObjectId(challenge.getObjectId());
                challenge.setCompleted(true);
                realm.commitTransaction();

                // With no stored hunt user id, only the local record is kept and the screen is
                // popped.
                if (prefs.contains("scavengerHuntUser")) {
                    String scavengerHuntUserId = prefs.getString("scavengerHuntUser", null);

                    // The button stays disabled while the upload chain runs, so repeated presses
                    // cannot start another save.
                    actionButton.setEnabled(false);

                    ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("ScavengerHuntUser");
                    // The callbacks are nested: fetch the hunt user, build the challenge row,
                    // fetch the Parse challenge, save the row, update and save the user, then
                    // leave. An error before the final user save dismisses the spinner, re-enables
                    // the button and goes back.
                    userQuery.getInBackground(scavengerHuntUserId, new GetCallback<ParseObject>() {
                        public void done(final ParseObject user, ParseException e) {
                            if (e == null) {
                                final ParseObject userChallenge = new ParseObject("ScavengerHuntUserChallenges");

                                if (imageFile != null) {
                                    userChallenge.put("photo", imageFile);
                                }

                                if (tweetText != null) {
                                    userChallenge.put("tweet", tweetText);
                                }

                                if (beaconMajor != 0) {
                                    userChallenge.put("beaconMajor", beaconMajor);
                                }

                                // Challenge coordinates are put first. When the challenge saves
                                // location, nonzero user coordinates then overwrite the same keys.
                                if (locationLat != 0) {
                                    userChallenge.put("locationLat", locationLat);
                                }

                                if (locationLon != 0) {
                                    userChallenge.put("locationLon", locationLon);
                                }

                                if (challenge.isSaveLocation()) {
                                    if (userLocationLat != 0) {
                                        userChallenge.put("locationLat", userLocationLat);
                                    }

                                    if (userLocationLon != 0) {
                                        userChallenge.put("locationLon", userLocationLon);
                                    }
                                }

                                // Version Tracking
                                if (prefs.contains("scavengerHuntVersion")) {
                                    String scavengerHuntVersion = prefs.getString("scavengerHuntVersion", null);
                                    userChallenge.put("version", scavengerHuntVersion);
                                }

                                // User Tracking
                                if (user != null) {
                                    userChallenge.put("user", user);
                                }

                                ParseQuery<ParseObject> challengeQuery = ParseQuery.getQuery("ScavengerHuntChallenges");
                                challengeQuery.getInBackground(challenge.getObjectId(), new GetCallback<ParseObject>() {
                                    public void done(ParseObject parseChallenge, ParseException e) {
                                        // Skips all UI work if the fragment has been detached
                                        // while the query ran.
                                        if (isAdded()) {
                                            if (e == null) {
                                                userChallenge.put("challenge", parseChallenge);

                                                userChallenge.saveInBackground(new SaveCallback() {
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            // totalPoints was set by the addPoints call that
                                                            // preceded this save.
                                                            user.put("points", totalPoints);

                                                            // Version Tracking
                                                            if (prefs.contains("scavengerHuntVersion")) {
                                                                String scavengerHuntVersion = prefs.getString("scavengerHuntVersion", null);
                                                                user.put("version", scavengerHuntVersion);
                                                            }

                                                            // User Tracking
                                                            ParseUser parseUser = ParseUser.getCurrentUser();

                                                            if (parseUser != null) {
                                                                user.put("user", parseUser);
                                                            }

                                                            user.saveInBackground(new SaveCallback() {
                                                                public void done(ParseException e) {
                                                                    // The final user save does not check its error. It
                                                                    // always dismisses the spinner and leaves the screen
                                                                    // while the fragment is attached.
                                                                    if (isAdded()) {
                                                                        if (progress_spinner.isShowing()) {
                                                                            progress_spinner.dismiss();
                                                                        }

                                                                        actionButton.setEnabled(true);

                                                                        // Leave this screen, then follow the challenge's link or landing page
                                                                        new Handler().post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (getFragmentManager() != null) {
                                                                                    getFragmentManager().popBackStack();
                                                                                }

                                                                                if (challenge.isValid()) {
                                                                                    if (challenge.getType().equals("link")) {
                                                                                        if (challenge.getLink() != null) {
                                                                                            if (!challenge.getLink().isEmpty()) {
                                                                                                Utility.deepLink(challenge.getLink(), challenge.getChallengeTitle(), (MainActivity) getActivity(), realm);
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        if (challenge.getLandingId() != null) {
                                                                                            if (!challenge.getLandingId().isEmpty()) {
                                                                                                Utility.deepLink("app://landing/" + challenge.getLandingId(), "", parentActivity, realm);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            if (progress_spinner.isShowing()) {
                                                                progress_spinner.dismiss();
                                                            }

                                                            actionButton.setEnabled(true);

                                                            goBack();
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (progress_spinner.isShowing()) {
                                                    progress_spinner.dismiss();
                                                }

                                                actionButton.setEnabled(true);

                                                goBack();
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (progress_spinner.isShowing()) {
                                    progress_spinner.dismiss();
                                }

                                actionButton.setEnabled(true);

                                goBack();
                            }
                        }
                    });
                } else {
                    progress_spinner.dismiss();
                    goBack();
                }
            }
        }
    }

    /**
     * Pops this screen on a later loop pass. The null check covers a fragment that is no longer
     * attached.
     */
    private void goBack(){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Adds this challenge's points to the stored total and writes it back synchronously with
     * commit. A stored "40" plus 25 points gives "65". Each call adds again, so one completion
     * must call it only once.
     */
    private void addPoints() {

        int actualPoints = 0;

        if (prefs.contains(pointsKey)) {
            actualPoints = Integer.valueOf(prefs.getString(pointsKey, null));
        }

        totalPoints = actualPoints + points;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(pointsKey, String.valueOf(totalPoints));
        edit.commit();
    }

    private void updatePoints() {
        // Shows the stored total, or "0 PTS" when none has been saved yet.
        if (prefs.contains(pointsKey)) {
            ((MainActivity) getActivity()).scavengerHuntPointsTV.setText(prefs.getString(pointsKey, null) + " PTS");
        } else {
            ((MainActivity) getActivity()).scavengerHuntPointsTV.setText("0 PTS");
        }
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).scavengerHuntPointsTV.setVisibility(View.GONE);
        super.onPause();

        if (progress_spinner.isShowing()) {
            progress_spinner.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view and activity references that are only valid while the view exists.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops location updates and the check-in timer, so that no callback reaches a destroyed
        // fragment.
        if (isLocationManagerOn) {
            turnOffLocationManager();
        }

        if (checkInTimer != null) {
            checkInTimer.cancel();
        }
    }

    /**
     * Creates the location request and a new client that reports back to this fragment. The client
     * is not connected here.
     */
    private void initLocationManager() {
        createLocationRequest();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Starts location only when the GPS provider is enabled and no client is already on. With GPS
     * off nothing starts, so a check-in just runs until the timer expires.
     */
    public void turnOnLocationManager() {
        LocationManager lManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled  = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled && !isLocationManagerOn) {
            initLocationManager();

            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();

                isLocationManagerOn = true;
            }
        }
    }

    /**
     * Removes updates before disconnecting. The flag is cleared only when a client exists.
     */
    public void turnOffLocationManager() {
        stopLocationUpdates();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();

            isLocationManagerOn = false;
        }
    }

    /**
     * Asks for high-accuracy fixes every 2 seconds, with no faster delivery.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested once the asynchronous connect() has succeeded, so they
        // start here.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stores the latest fix. While locationUpdating is true, both during a check-in and during the
     * save-time wait, it copies the coordinates and measures the distance in meters to the
     * challenge. A device 25 m away with a 30.48 m radius triggers imHere.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        mLastUpdateTime = Calendar.getInstance();
        System.out.println("Getting location " + location);
        if (locationUpdating) {
            float[] distanceTo = new float[1];

            if (challenge.isSaveLocation()) {
                userLocationLat = location.getLatitude();
                userLocationLon = location.getLongitude();
            }

            if (challenge.getLocationLat() != 0 && challenge.getLocationLon() != 0) {
                locationLat = challenge.getLocationLat();
                locationLon = challenge.getLocationLon();
            }

            Location.distanceBetween(location.getLatitude(), location.getLongitude(), challenge.getLocationLat(), challenge.getLocationLon(), distanceTo);

            if (distanceTo[0] <= distance) {
                imHere();
            }
        }
    }

    /**
     * Non-cancelable progress dialog for a check-in. Its Cancel button stops updates and the timer
     * without awarding anything.
     */
    private void showCheckingInAlert() {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Checking location...");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                locationUpdating = false;
                if (isLocationManagerOn) {
                    turnOffLocationManager();
                }

                if (checkInTimer != null) {
                    checkInTimer.cancel();
                }
            }
        });
        alertDialog.show();
    }

    private void showCheckingInExpiredAlert() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Location");
        alertDialog.setMessage(getResources().getString(R.string.scavenger_hunt_check_in_proximity_message));
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkIn();
            }
        });

        if (imHereVisible) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I'm here!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    imHere();
                }
            });
        }

        alertDialog.show();
    }
}
