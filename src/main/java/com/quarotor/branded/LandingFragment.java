/*
 * Shows one landing record, chosen by the objectId argument, and lets the user either follow its
 * link or claim its coupon. Each resume downloads landings again through WebService and reads the
 * record from the fragment's Realm. For coupons it then checks sign-in, any unexpired stored claim
 * and availability. A claim goes through a confirm dialog. Unless location verification is
 * bypassed, it then needs fine-location permission, shows a pulsing verifying dialog and follows
 * fused location updates until the device is within the check-in distance. couponClaimed downloads
 * again, records the claim locally and on Parse, lowers the server count and starts either a
 * per-second countdown or a fixed end-date display, with the claimed flag, countdown seconds and
 * timers shared as fields across these steps.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.Landing;
import com.quarotor.branded.model.LandingCouponClaimed;
import com.quarotor.branded.model.OnLandingDownloadCompleteListener;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the fused location listener and as the Google API client's connection
 * callbacks, so the location methods near the end of the class get fixes and connection events for
 * this fragment.
 */
public class LandingFragment extends BrandedFragment implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Opened in onAttach and closed in onDestroy; every query here and in the download callbacks
     * goes through this instance, so it must stay open for as long as those callbacks can arrive.
     */
    private Realm realm;
    private View parentView;

    /**
     * Id of the landing shown, read from the "objectId" argument; it stays empty without
     * arguments, and then no landing matches and loadData leaves the screen.
     */
    private String objectId = "";

    MainActivity parentActivity = null;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume claimCoupon.
     */
    private static final int REQUEST_FINE_LOCATION = 6;

    private Button actionButton;
    private Button backButton;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private Dialog progress_spinner;
    private DisplayImageOptions options;

    /**
     * True once a claim is active; set in loadData for an unexpired stored claim or at the end of
     * couponClaimed. It gates the back button, turns the action button into the exit dialog, and
     * in couponClaimed skips the availability filter, the local record, the Parse save and the
     * server decrement.
     */
    private boolean claimed = false;
    /**
     * Check-in radius compared against Location.distanceBetween results, which are in meters;
     * loadData replaces it with the landing's feet value converted, e.g. 100 ft * 0.3048 = 30.48
     * m.
     */
    private double distance = 35.0; //Distance in meters
    private double locationLat = 0;
    private double locationLon = 0;

    /**
     * Seconds left on the claim countdown. Default 1800; loadData replaces it with the landing's
     * own value when non-zero, or with the time left on a stored claim, and animateCountDown
     * lowers it by one each second.
     */
    private int countDownTimeInSeconds = 30 * 60; // 30 minutes

    /**
     * Shown while waiting for a location fix near the coupon point; cancelling it calls
     * couponCanceled, and couponClaimed dismisses it on success.
     */
    private AlertDialog verifyingAlertDialog;
    /**
     * Runs the dot animation every 250 ms; it is cancelled in couponClaimed, couponCanceled and
     * onDestroy.
     */
    private Timer animateVerifyingCouponTimer;
    private TimerTask animateVerifyingCouponTimerTask;

    /**
     * Drives the per-second countdown; a new one replaces any earlier one so only one task lowers
     * the count at a time.
     */
    private Timer animateCountDownTimer;
    private TimerTask animateCountDownTimerTask;

    private ScrollView scrollView;

    /*
    This is for location manager
     */

    public boolean isLocationManagerOn = false; // Is Location Manager turn On?
    /**
     * Built in initLocationManager; connect() leads to onConnected, which requests the updates.
     */
    private GoogleApiClient mGoogleApiClient;
    private Location mCurrentLocation;
    private Calendar mLastUpdateTime;
    private boolean isSendingLocation = false;
    /**
     * While true, each location fix is tested against the coupon point; it is set after tracking
     * starts and cleared on success or cancel.
     */
    private boolean locationUpdating = false;

    /**
     * Both intervals are 5000 ms, so fixes are requested every 5 seconds and not delivered faster
     * than that.
     */
    private static final long INTERVAL = 1000 * 5; // Give location updates every 5 seconds
    private static final long FASTEST_INTERVAL = 1000 * 5; // But if Location updates become sooner go ahead
    private LocationRequest mLocationRequest;

    /**
     * Taken from the landing in loadData. When true the claim expires at the coupon end date and
     * the screen shows that date instead of a ticking countdown.
     */
    private boolean bypassCountDown = false;
    /**
     * Coupon instructions appended below the countdown or end-date line in the description.
     */
    private String instructions = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Opened here, before onCreateView, so it already exists when any view setup or download
        // callback queries it.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Lets this screen rotate with the sensor into any orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        parentView = inflater.inflate(R.layout.fragment_landing, container,
                false);
        parentActivity = (MainActivity) getActivity();
        parentActivity.changeTitle(null);

        Bundle bundle = getArguments();

        if(bundle != null) {
            // The "" default keeps objectId non-null when the key is absent.
            objectId = bundle.getString("objectId", "");
        }

        actionButton = (Button) parentView.findViewById(R.id.actionButton);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        Typeface tfSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
        actionButton.setTypeface(tf);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButtonTapped();
            }
        });

        backButton = (Button) parentView.findViewById(R.id.backButton);
        backButton.setTypeface(tfSemiBold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button does nothing until a claim is active; after that it opens the
                // exit confirmation.
                if(claimed) {
                    back();
                }
            }
        });

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        descriptionTextView = (TextView) parentView.findViewById(R.id.descriptionTextView);
        imageView = (ImageView) parentView.findViewById(R.id.imageView);
        scrollView = (ScrollView) parentView.findViewById(R.id.scrollView);

        // Scale image height to a 375:214 ratio of the screen width
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // widthPixels / density is the screen width in dp; times 214, truncated, integer-divided
        // by 375, then converted back to pixels. For a 1080 px screen at density 3.0: 360 dp, 214
        // * 360 = 77040, / 375 = 205 dp, which is 615 px.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((int) (214 * (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density)) / 375), getResources().getDisplayMetrics());
        imageView.setLayoutParams(params);

        // The loading drawable stands in while loading, for an empty URL and on failure; images
        // are cached in memory and on disk and decoded as RGB_565.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading).showImageForEmptyUri(R.drawable.loading).showImageOnFail(R.drawable.loading).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).build();
        // Shared spinner that loadData shows and its download callback dismisses.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes coupon counts and dates, including after returning
        // from the permission prompt.
        loadData();
    }

    /**
     * Downloads and imports landings, then fills the screen from the stored record. The callback
     * may run after the fragment is detached, so it checks isAdded before touching views or the
     * activity.
     */
    private void loadData() {
        progress_spinner.show();

        WebService.getInstance(getActivity()).downloadAndImportLanding(new OnLandingDownloadCompleteListener() {
            @Override
            public void onLandingDownloadComplete() {

                // Fragment is /not/ attached / added to the Activity
                if(!isAdded()){
                    return;
                }

                progress_spinner.dismiss();

                // Looked up after the import so the texts reflect the freshly downloaded record.
                Landing landing = realm.where(Landing.class).equalTo("objectId", objectId).findFirst();

                if(landing != null) {

                    titleTextView.setText(landing.getLandingTitle());
                    descriptionTextView.setText(landing.getLandingDescription());
                    ImageLoader.getInstance().displayImage(landing.getLandingImage(), imageView, options);

                    actionButton.setText(landing.getLandingButtonText().toUpperCase());

                    if(landing.getLandingURL().equals("app://coupon")) {

                        // Coupons need a valid user; otherwise the account creation screen
                        // replaces this one.
                        if(!Utility.isValidUser()) {
                            goToCreateAccountOrLogin();
                        } else {
                            backButton.setVisibility(View.VISIBLE);

                            bypassCountDown = landing.isCouponBypassCountDown();

                            // Stored claims for this landing whose expiration still lies in the
                            // future.
                            RealmResults couponClaimed = realm.where(LandingCouponClaimed.class).equalTo("objectId", objectId).greaterThan("expirationDate", new Date().getTime()).findAll();

                            // Exactly one unexpired claim means the coupon is already claimed. The
                            // countdown resumes from the time left, and because claimed is already
                            // true, couponClaimed restores the claimed screen without storing,
                            // saving or decrementing again.
                            if(couponClaimed.size() == 1) {
                                claimed = true;

                                LandingCouponClaimed claimedCoupon = (LandingCouponClaimed) couponClaimed.first();

                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(new Date(claimedCoupon.getExpirationDate()));
                                long milliseconds1 = c1.getTimeInMillis();
                                long milliseconds2 = new Date().getTime();
                                long diff = milliseconds1 - milliseconds2;

                                // Remaining time in whole seconds; an expiration 10 minutes and
                                // 30.5 seconds ahead gives 630.
                                countDownTimeInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);

                                couponClaimed();

                            } else {
                                // Matches this landing only while now lies between its start and
                                // end dates and it has coupons left or is unlimited.
                                RealmResults couponExist = realm.where(Landing.class).lessThanOrEqualTo("couponStartDate", new Date()).greaterThanOrEqualTo("couponEndDate", new Date()).beginGroup().greaterThan("couponsRemaining", 0).or().equalTo("couponsUnlimited", true).endGroup().equalTo("objectId", objectId).findAll();

                                if(couponExist.size() == 0) {
                                    // The alert can only be closed with OK, which leaves the
                                    // screen; the fields below are still set in the meantime.
                                    showCouponExpiredAlert();
                                }

                                if(landing.getCouponCountDownTimeInSeconds() != 0) {
                                    countDownTimeInSeconds = landing.getCouponCountDownTimeInSeconds();
                                }

                                if(landing.isCouponsUnlimited()) {
                                    backButton.setVisibility(View.GONE);
                                } else {
                                    // Until a claim exists, the back button acts as a label
                                    // showing how many coupons remain.
                                    backButton.setText(String.valueOf(landing.getCouponsRemaining()) + " AVAILABLE COUPONS");
                                }

                                if(landing.getCouponCheckInDistanceInFeet() != 0) {
                                    distance = (landing.getCouponCheckInDistanceInFeet()*.3048);
                                }
                            }

                            Analytics.getInstance(getActivity()).trackScreenWithName("Landing Screen Coupon: " + landing.getLandingTitle(), null);
                        }
                    } else {
                        Analytics.getInstance(getActivity()).trackScreenWithName("Landing Screen Link: " + landing.getLandingTitle(), null);

                    }
                } else {
                    // No stored landing for this id, so the screen is left.
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Routes a tap by the landing's URL. An empty URL does nothing. An unclaimed coupon logs a
     * click and asks for confirmation, and a claimed one opens the exit dialog. Any other URL logs
     * a click and goes to Utility.deepLink.
     */
    private void actionButtonTapped() {
        Landing landing = realm.where(Landing.class).equalTo("objectId", objectId).findFirst();

        if(landing != null) {

            if(!landing.getLandingURL().isEmpty()) {

                if(landing.getLandingURL().equals("app://coupon")) {

                    if(!claimed) {

                        Bundle params = new Bundle();
                        params.putString("type", "coupon");
                        // Each logged text goes through Utility.truncate with a limit of 97;
                        // end_date is formatted as MM/dd/yyyy in the US locale.
                        params.putString("title", Utility.truncate(landing.getLandingTitle(), 97));
                        params.putString("button_label", Utility.truncate(actionButton.getText().toString(), 97));
                        params.putString("end_date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(landing.getCouponEndDate()));

                        FirebaseAnalytics.getInstance(getActivity()).logEvent("landing_screen_click", params);

                        claimCouponConfirm();
                    } else {
                        back();
                    }
                } else  {

                    Bundle params = new Bundle();
                    params.putString("type", "link");
                    params.putString("title", Utility.truncate(landing.getLandingTitle(), 97));
                    params.putString("deeplink", Utility.truncate(landing.getLandingURL(), 97));
                    params.putString("button_label", Utility.truncate(actionButton.getText().toString(), 97));

                    FirebaseAnalytics.getInstance(getActivity()).logEvent("landing_screen_click", params);

                    Utility.deepLink(landing.getLandingURL(), landing.getLandingTitle(), parentActivity, realm);
                }
            }
        }
    }

    /**
     * Asks for confirmation; only Yes continues to claimCoupon, and nothing is shown when the
     * landing is missing.
     */
    private void claimCouponConfirm() {

        RealmResults result = realm.where(Landing.class).equalTo("objectId", objectId).findAll();

        if(result.size() > 0) {
            Landing landing = (Landing) result.first();
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(this.getResources().getString(R.string.coupons_claim_confirm_title))
                    .setMessage(this.getResources().getString(R.string.coupons_claim_confirm_message))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            claimCoupon();
                        }

                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts a claim. With location verification bypassed it goes straight to couponClaimed.
     * Otherwise it needs fine location permission, shows the verifying dialog and tracks location
     * until onLocationChanged finds the device close enough.
     */
    private void claimCoupon() {

        RealmResults result = realm.where(Landing.class).equalTo("objectId", objectId).findAll();

        if(result.size() > 0) {

            Landing landing = (Landing) result.first();

            if(!landing.isCouponBypassLocationVerification()) {

                int hasFineLocationPermission = ContextCompat.checkSelfPermission(getActivity(),
                      Manifest.permission.ACCESS_FINE_LOCATION);

                // Without the permission a request is made; its result arrives in
                // onRequestPermissionsResult, which calls this method again when it is granted.
                if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
                }

                // Runtime permissions exist from Android M; below it the permission is granted at
                // install, so this return only happens on M and above while the request is pending
                // or denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setMessage("Verifying Coupon...");

                verifyingAlertDialog = alertDialogBuilder.create();
                verifyingAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        couponCanceled();
                    }
                });
                verifyingAlertDialog.show();

                // The message view exists only after show(), so the text size is set afterwards.
                TextView textView = (TextView) verifyingAlertDialog.findViewById(android.R.id.message);
                textView.setTextSize(36);

                animateVerifyingCouponTimer = new Timer();
                animateVerifyingCouponTimerTask = new TimerTask() {

                    // Cycles through 0 to 3 and gives zero to three trailing dots, so the ticks
                    // read "Verifying Coupon", then with ".", "..", "..." and then repeat.
                    int count = 0;

                    @Override
                    public void run() {

                        if(count == 4) {
                            count = 0;
                        }

                        String finalText = "Verifying Coupon";

                        if(count == 1) {
                            finalText = finalText + ".";
                        } else if(count == 2) {
                            finalText = finalText + "..";
                        } else if(count == 3) {
                            finalText = finalText + "...";
                        }

                        count++;

                        final String finalText1 = finalText;
                        // A TimerTask runs on the timer's background thread, so the dialog update
                        // is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verifyingAlertDialog.setMessage(finalText1);
                            }
                        });
                    }
                };

                // First frame at once, then one every 250 ms, which makes one full dot cycle each
                // second.
                animateVerifyingCouponTimer.schedule(animateVerifyingCouponTimerTask, 0, 250);

                // Location tracking starts only when both coupon coordinates are non-zero.
                if(landing.getCouponLocationLat() != 0 && landing.getCouponLocationLon() != 0) {
                    turnOnLocationManager();
                    locationUpdating = true;
                }
            } else {
                couponClaimed();
            }
        }
    }

    /**
     * A grant re-enters claimCoupon, which now passes its permission check; a denial or an empty
     * result from a cancelled request only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    claimCoupon();
                } else {
                    Toast.makeText(getActivity(), "You need to allow location services", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    /**
     * Finishes a claim after a fresh download. It checks again that the landing is inside its date
     * window, available unless already claimed, and not among expired stored claims. On success it
     * stops verification, stores the claim locally and on Parse, lowers the server count and
     * switches the screen to the claimed state; otherwise it shows the expired alert.
     */
    private void couponClaimed() {
        final Dialog progress = Utility.LoadingSpinner(parentActivity);

        progress.show();

        WebService.getInstance(parentActivity).downloadAndImportLanding(new OnLandingDownloadCompleteListener() {
            @Override
            public void onLandingDownloadComplete() {

                // Fragment is /not/ attached / added to the Activity
                if(!isAdded()){
                    return;
                }

                progress.dismiss();

                RealmResults result;

                // Date window check: start date at or before now and end date at or after now.
                RealmQuery couponQuery = realm.where(Landing.class).lessThanOrEqualTo("couponStartDate", new Date()).greaterThanOrEqualTo("couponEndDate", new Date());

                // A claim still running keeps its coupon, though it may have been the last one
                if(!claimed) {
                    couponQuery = couponQuery.beginGroup().greaterThan("couponsRemaining", 0).or().equalTo("couponsUnlimited", true).endGroup();
                }

                result = couponQuery.equalTo("objectId", objectId).findAll();

                // Every stored claim, for any landing, whose expiration has passed.
                RealmResults expiredClaims = realm.where(LandingCouponClaimed.class).lessThanOrEqualTo("expirationDate", new Date().getTime()).findAll();

                // Exclude coupons whose claim has already expired
                RealmResults availableCoupons = result;

                if(expiredClaims.size() > 0) {
                    for(int i = 0; i < expiredClaims.size(); i++) {
                        LandingCouponClaimed coupon = (LandingCouponClaimed) expiredClaims.get(i);

                        // Each expired claim narrows the set by removing its landing id, so a
                        // landing with an expired stored claim no longer counts as available here.
                        availableCoupons = availableCoupons.where().notEqualTo("objectId", coupon.getObjectId()).findAll();
                    }
                }

                // Success requires exactly one matching landing left after all the filters.
                if(availableCoupons.size() == 1) {

                    Landing coupon = (Landing) result.first();

                    // Clearing this makes onLocationChanged skip later fixes instead of calling
                    // couponClaimed again.
                    locationUpdating = false;

                    if(animateVerifyingCouponTimer != null) {
                        animateVerifyingCouponTimer.cancel();
                    }

                    if(verifyingAlertDialog != null) {
                        verifyingAlertDialog.dismiss();
                    }

                    if(isLocationManagerOn) {
                        turnOffLocationManager();
                    }

                    if(!claimed) {
                        // Written only for a new claim. The expiration is the coupon end date when
                        // the countdown is bypassed, otherwise now plus countDownTimeInSeconds;
                        // 1800 s gives 30 minutes ahead.
                        realm.beginTransaction();
                        LandingCouponClaimed couponSQLite = realm.createObject(LandingCouponClaimed.class);
                        couponSQLite.setObjectId(coupon.getObjectId());

                        if(bypassCountDown) {
                            couponSQLite.setExpirationDate(coupon.getCouponEndDate().getTime());
                        } else {
                            Calendar expireCalendar = (Calendar) Calendar.getInstance().clone();
                            expireCalendar.add(Calendar.SECOND, countDownTimeInSeconds);
                            couponSQLite.setExpirationDate(expireCalendar.getTimeInMillis());
                        }

                        realm.commitTransaction();
                    }

                    // Server record of the claim, holding the landing's title, coordinates and id,
                    // plus the current user and their email when present.
                    final ParseObject redeemedCoupon = new ParseObject("LandingCouponClaimed");
                    redeemedCoupon.put("title", coupon.getLandingTitle());
                    redeemedCoupon.put("locationLat", coupon.getCouponLocationLat());
                    redeemedCoupon.put("locationLon", coupon.getCouponLocationLon());
                    redeemedCoupon.put("landingObjectId", coupon.getObjectId());

                    ParseUser currentUser = ParseUser.getCurrentUser();

                    if (currentUser != null) {
                        redeemedCoupon.put("user", currentUser);

                        if(currentUser.get("emailAddress") != null) {
                            redeemedCoupon.put("email", currentUser.get("emailAddress"));
                        }
                    }

                    // Saved only for a new claim; a restored claim builds this object but never
                    // saves it.
                    if(!claimed) {
                        redeemedCoupon.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                            }
                        });
                    }

                    // Decrement the remaining coupon count on the server
                    if(!claimed && !coupon.isCouponsUnlimited()) {
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Landing");

                        // Fetches the server Landing and applies a server-side increment of -1 to
                        // couponsRemaining; unlimited coupons and restored claims skip it.
                        query.getInBackground(coupon.getObjectId(), new GetCallback<ParseObject>() {

                            public void done(ParseObject object, ParseException e) {
                                if (e == null && object != null) {
                                    object.increment("couponsRemaining", -1);
                                    object.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // The screen updates run before claimed is set, and every check above reads
                    // claimed as it was on entry.
                    updateCouponText();
                    startAnimationOfButtonAndTimer();

                    claimed = true;
                } else {
                    showCouponExpiredAlert();
                }
            }
        });
    }

    /**
     * Not cancelable, so OK is the only way out; it closes the dialog and leaves the screen.
     */
    private void showCouponExpiredAlert() {
        new AlertDialog.Builder(parentActivity)
                .setTitle("Attention")
                .setMessage("Coupon has expired")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();

                        getActivity().onBackPressed();

                    }
                }).show();
    }

    /**
     * Switches the buttons to the claimed look: coupon button text, a gray CANCEL COUPON back
     * button and an animated action button background. instructions is kept for the countdown and
     * end-date texts.
     */
    private void updateCouponText() {

        Landing landing = realm.where(Landing.class).equalTo("objectId", objectId).findFirst();

        if(landing != null) {

            instructions = landing.getCouponInstructions();

            backButton.setVisibility(View.VISIBLE);
            actionButton.setText(landing.getCouponButtonText().toUpperCase());
            backButton.setText("CANCEL COUPON");
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
            backButton.setTypeface(tf);
            backButton.setTextColor(Color.WHITE);
            backButton.setBackgroundResource(R.drawable.rounded_gray_button);

            actionButton.setBackgroundResource(R.drawable.button_color_animation);
            // The background set from button_color_animation is cast to AnimationDrawable and must
            // be one for start() to run.
            AnimationDrawable button_background = (AnimationDrawable) actionButton.getBackground();

            button_background.start();
        }
    }

    /**
     * With the countdown bypassed it shows the fixed end date once. Otherwise it scrolls to the
     * bottom and calls animateCountDown every second, starting now.
     */
    private void startAnimationOfButtonAndTimer() {
        if(bypassCountDown) {
            displayExpireTime();
        } else {
            // Posting delays the scroll until the view has laid out its new content.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            // Cancelling any earlier timer stops a restored claim from lowering the count twice
            // per second.
            if(animateCountDownTimer != null) {
                animateCountDownTimer.cancel();
            }

            animateCountDownTimer = new Timer();
            animateCountDownTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // The task may fire after the fragment is detached; that tick is then skipped.
                    if(isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateCountDown();
                            }
                        });
                    }
                }
            };

            animateCountDownTimer.schedule(animateCountDownTimerTask, 0, 1000);
        }
    }

    /**
     * Runs when the verifying dialog is cancelled: stops the distance checks and the dot
     * animation. The location client stays connected until onDestroy or a later successful claim.
     */
    private void couponCanceled() {
        locationUpdating = false;
        animateVerifyingCouponTimer.cancel();
    }

    /**
     * Exit confirmation; Yes triggers the activity's back navigation.
     */
    private void back() {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(this.getResources().getString(R.string.coupons_exit_confirm_title))
                .setMessage(this.getResources().getString(R.string.coupons_exit_confirm_message))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        ((MainActivity) getActivity()).onBackPressed();
                    }

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Decrements before formatting, so the first tick after 1800 shows 00:29:59. For 3725 s left:
     * 3725 % 60 = 5, (3725 % 3600) / 60 = 2, 3725 / 3600 = 1, so it shows 01:02:05. Once the count
     * falls below zero the activity navigates back.
     */
    private void animateCountDown() {

        countDownTimeInSeconds--;

        if(countDownTimeInSeconds >= 0) {
            int seconds = countDownTimeInSeconds % 60;
            int minutes = (countDownTimeInSeconds % 3600) / 60;
            int hours = countDownTimeInSeconds / 3600;

            String countDown = "This Coupon Expires In: <b>" + String.format("%02d:%02d:%02d", hours, minutes, seconds) + "</b><br /><br />";

            descriptionTextView.setText(Html.fromHtml(countDown + instructions));
        } else {

            ((MainActivity) getActivity()).onBackPressed();

        }
    }

    /**
     * Bypass path: shows the coupon end date in US-locale day, month and time form, followed by
     * the instructions.
     */
    private void displayExpireTime() {
        Landing landing = realm.where(Landing.class).equalTo("objectId", objectId).findFirst();

        if(landing != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, h:mm a", Locale.US);
            String expireDate = "This Coupon Expires On:<br /> <b>" + sdf.format(landing.getCouponEndDate()) + "</b><br /><br />";

            descriptionTextView.setText(Html.fromHtml(expireDate + instructions));
        }
    }

    /**
     * The request must exist before the client connects, since onConnected uses it.
     */
    private void initLocationManager() {
        createLocationRequest();

        // Building the GoogleApi client
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Starts only when the GPS provider is enabled and no client is running yet; the flag stops a
     * second client from being built and connected.
     */
    public void turnOnLocationManager() {

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(isGpsProviderEnabled) {
            if(!isLocationManagerOn) {
                initLocationManager();
                if(mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                    isLocationManagerOn = true;
                }
            }
        }

    }

    /**
     * Removes updates before disconnecting, since removal goes through the client.
     */
    public void turnOffLocationManager() {
        stopLocationUpdates();
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            isLocationManagerOn = false;
        }
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // High accuracy favors GPS fixes, which are needed to compare distances of tens of meters.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // Returns without requesting when neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Updates can only be requested once the client is connected.
     */
    @Override
    public void onConnected(Bundle arg0) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * Every fix is stored, but it is compared with the coupon point only while locationUpdating is
     * set. A distance at or under the radius records the position and calls couponClaimed; 20 m
     * against the default 35 m passes.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mCurrentLocation = location;

        mLastUpdateTime = Calendar.getInstance();

        System.out.println("Getting location " + location);

        if(locationUpdating) {

            float[] results = new float[1];
            RealmResults result;

            result = realm.where(Landing.class).equalTo("objectId", objectId).findAll();

            if(result.size() > 0) {

                Landing coupon = (Landing) result.first();
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), coupon.getCouponLocationLat(), coupon.getCouponLocationLon(), results);

                if(results[0] <= distance) {

                    locationLat = location.getLatitude();
                    locationLon = location.getLongitude();

                    couponClaimed();
                }

            }
        }
    }

    /**
     * Replaces this fragment with account creation through the activity.
     */
    private void goToCreateAccountOrLogin() {
        AccountCreateFragment fragment = new AccountCreateFragment();

        parentActivity.changeFragment(fragment);

    }

    /**
     * Drops the view and activity references; the download callbacks check isAdded before using
     * either.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;
        parentActivity = null;
    }

    /**
     * Closes the Realm, stops both timers and turns off any running location client so none keeps
     * calling back into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();

        if(animateVerifyingCouponTimer != null) {
            animateVerifyingCouponTimer.cancel();
        }

        if(animateCountDownTimer != null) {
            animateCountDownTimer.cancel();
        }

        if(isLocationManagerOn) {
            turnOffLocationManager();
        }
    }
}
