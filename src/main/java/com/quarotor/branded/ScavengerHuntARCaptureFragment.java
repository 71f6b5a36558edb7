/*
 * Places a remote image token at fixed coordinates over a live camera preview and lets the player
 * capture it once they stand close enough and face it. Location fixes set the closeness flag and
 * the last known position. Orientation events turn heading and bearing into a horizontal offset,
 * the last accelerometer z reading sets the vertical offset, and together they move and scale the
 * token and enable the capture button. Capturing sets `captured` and stops all updates, shows a
 * result overlay, adds the challenge's points in SharedPreferences, marks it completed in Realm
 * and then records it on the Parse backend. The Realm instance opened in onAttach is closed in
 * onDestroy, and the camera and listeners are acquired in onResume and released in onPause.
 */
package com.quarotor.branded;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ScavengerHuntChallenge;
import com.quarotor.branded.model.ScavengerHuntCompleted;
import com.quarotor.branded.model.ScavengerHuntSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own sensor, Play services connection and fused location listener, so `this` is what
 * gets registered and unregistered with each of those services.
 */
public class ScavengerHuntARCaptureFragment extends Fragment implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = "Map";
    /**
     * Request codes that onRequestPermissionsResult uses to tell the location answer from the
     * camera answer.
     */
    private static final int REQUEST_FINE_LOCATION = 6;
    private static final int REQUEST_CAMERA = 7;
    /**
     * SharedPreferences key for the running point total, stored as a decimal string rather than an
     * int.
     */
    private static final String pointsKey = "scavengerHuntPoints";
    private View parentView;
    MainActivity parentActivity = null;
    private String objectId;
    /**
     * Token position, image and radii in metres, used only when no arguments bundle is supplied; a
     * supplied bundle overwrites each one, with 0 or null for a missing key.
     */
    private double tokenLatitude = 41.513826;
    private double tokenLongitude = -73.946428;
    private String tokenImageURL = "https://cdn.example/items/hat.png";
    private double distance = 15.24;
    private double captureDistance = 13.048;

    private RelativeLayout containerView;
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    private boolean inPreview = false;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private SensorManager mSensorManager;
    private Sensor senOrientation;
    private Sensor senAccelerometer;
    /**
     * Status flags: close means within `distance` metres, inView means the heading is within the
     * angular window, capturable means within `captureDistance` and in view, and captured, once
     * set, stops every later sensor and location update.
     */
    private boolean objectClose = false;
    private boolean objectCapturable = false;
    private boolean objectInView = false;
    private boolean captured = false;
    private ImageView tokenImageView;
    private RelativeLayout capturedView;
    private TextView capturedTextView;
    private Button button;
    /**
     * Angular window in degrees: the token counts as in view while the absolute offset is under 15
     * plus 5 (20), or under 15 plus 8 (23) once the player is close.
     */
    private double degreeTarget = 15;
    private double degreeTargetBufferObject = 8;
    private double degreeTargetBufferTarget = 5;
    /**
     * Sliding windows of at most three recent x and y translations, averaged so the token moves
     * less jerkily.
     */
    private List<Double> xArray = new ArrayList<Double>();
    private List<Double> zArray = new ArrayList<Double>();
    private Location mLastLocation;
    /**
     * Accelerometer z value sampled at most once per 100 ms, read by the orientation branch to
     * place the token vertically.
     */
    private float last_z;
    private long lastUpdate = 0;
    /**
     * Point total after this capture, kept in a field so the later Parse save callback can write
     * it to the user object.
     */
    private int totalPoints = 0;
    private DisplayImageOptions options;
    private Realm realm;
    private Dialog progress_spinner;

    /**
     * Scales the token against the ratio of `distance` to the current distance, so it grows as the
     * player approaches, up to full size.
     */
    private static final double objectScale = 0.3;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened when the fragment attaches and closed in onDestroy, so every query in between
        // shares one instance.
        realm = Realm.getDefaultInstance();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // NOSENSOR stops the screen from rotating as the phone is tilted, so the layout and the
        // angle arithmetic keep one fixed frame.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Missing keys fall back to 0 or null, and a zero latitude or longitude later makes the
        // sensor and location handlers ignore the token entirely.
        Bundle bundle = getArguments();
        if (bundle != null) {
            objectId = bundle.getString("objectId", null);
            tokenLatitude = bundle.getDouble("tokenLatitude", 0);
            tokenLongitude = bundle.getDouble("tokenLongitude", 0);
            tokenImageURL = bundle.getString("tokenImageURL", null);
            distance = bundle.getDouble("distance", 0);
            captureDistance = bundle.getDouble("captureDistance", 0);
        }

        parentView = inflater.inflate(R.layout.scavenger_hunt_ar_capture, container, false);
        parentActivity = (MainActivity) getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        // A non-empty navigation title from the stored settings replaces the default title set
        // just above.
        ScavengerHuntSettings scavengerHuntSettings =
                realm.where(ScavengerHuntSettings.class).findFirst();

        if (scavengerHuntSettings != null) {
            if (!scavengerHuntSettings.getNavbarTitle().isEmpty()) {
                parentActivity.changeTitle(scavengerHuntSettings.getNavbarTitle());
            }
        }

        containerView = (RelativeLayout) parentView.findViewById(R.id.containerView);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor supplies the compass heading and the accelerometer supplies the
        // tilt; both deliver to onSensorChanged at UI rate.
        senOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        senAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, senOrientation, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_UI);

        // With location permission already granted the Play services client is built now;
        // otherwise, on Android M and later, the request's answer builds it in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_FINE_LOCATION);
        }

        button = (Button) parentView.findViewById(R.id.button);

        Typeface newFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        button.setTypeface(newFont);

        // One button does two jobs: before capture it tries to capture, and afterwards, once its
        // text has changed, it leaves the screen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!captured) {
                    captureObject();
                } else {
                    goBackToChallenges();
                }
            }
        });

        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisk(true)
                .build();

        // The token bitmap loads asynchronously, so tokenImageView stays null until it arrives and
        // every handler that needs it returns early until then.
        ImageLoader.getInstance().loadImage(tokenImageURL, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                if (containerView != null) {
                    tokenImageView = new ImageView(containerView.getContext());
                    tokenImageView.setImageBitmap(loadedImage);
                    // Sized to the container's size at load time and hidden until the heading and
                    // distance checks show it.
                    tokenImageView.setLayoutParams(new RelativeLayout.LayoutParams(containerView.getWidth(), containerView.getHeight()));
                    tokenImageView.setVisibility(View.GONE);
                    containerView.addView(tokenImageView);
                }
            }
        });

        capturedView = (RelativeLayout) parentView.findViewById(R.id.capturedView);
        capturedTextView = (TextView) parentView.findViewById(R.id.capturedTextView);
        newFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
        capturedTextView.setTypeface(newFont);

        // Builds a loading dialog here; no code in this class shows it.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        return parentView;
    }

    /**
     * Called from onResume and from the camera permission answer, and opens the camera only once
     * permission is held and the device reports a camera.
     */
    private void turnOnCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA
            }, REQUEST_CAMERA);
        }

        // When permission is still missing on M and later, nothing opens now; a granted answer
        // calls this method again.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY)) {
            // the permission's answer opens it before onResume asks again
            if (camera == null) {
                // Camera.open with no argument opens the first back-facing camera.
                camera = Camera.open();
            }
        } else {
            Toast.makeText(getActivity(), "No camera available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects the preview SurfaceView created in onResume to the open camera and starts the
     * preview once the surface has a size.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {

            }
        }

        // Runs after the surface gets its dimensions, which the best-size choice needs.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                android.hardware.Camera.Parameters parameters1 = camera.getParameters();

                Configuration config = getActivity().getResources().getConfiguration();

                // In portrait the camera image is rotated 90 degrees so it matches the screen.
                if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    parameters1.set("orientation", "portrait");
                    camera.setDisplayOrientation(90);
                }

                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = getBestPreviewSize(width, height, parameters);

                // When no supported size fits the surface, the preview is not started and
                // inPreview stays false.
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    // Lets onPause know stopPreview is needed before the camera is released.
                    inPreview = true;
                }
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Picks the supported preview size with the largest area that fits within both dimensions; on
     * a 1200x1920 surface, 1280x720 is rejected as too wide, and of 1024x768 and 800x600 the
     * larger 1024x768 wins.
     */
    private Camera.Size getBestPreviewSize(int width, int height,
                                           Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }

        // Null when every supported size is larger than the surface in either dimension.
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, falls into the toast
        // branch like a denial.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The null check keeps a client built earlier from being replaced.
                if (mGoogleApiClient == null) {
                    buildGoogleApiClient();
                }
                } else {
                    Toast.makeText(getActivity(),
                            "You need to allow location services", Toast.LENGTH_LONG).show();
                }

                break;
            case REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    turnOnCamera();
                } else {
                    Toast.makeText(getActivity(),
                            "You need to allow camera access", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Rebuilds the camera preview and resumes sensor and location updates that onPause stopped.
     */
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        // Focus is requested so the key listener below receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // After capture the back key's release is consumed here, leaving the button as the
                // way out; before capture it passes through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (captured) {
                        return true;
                    }
                }

                return false;
            }
        });

        // Each resume replaces the SurfaceView with a new one, so an old surface is never reused.
        if (preview != null) {
            containerView.removeView(preview);
        }

        preview = new SurfaceView(containerView.getContext());
        containerView.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // bringChildToFront moves a child to the end of the draw order, so this sequence stacks
        // the preview lowest, then the captured overlay, its text, the button and finally the
        // token on top.
        if (capturedView != null && capturedTextView != null) {
            containerView.bringChildToFront(capturedView);
            containerView.bringChildToFront(capturedTextView);
        }

        containerView.bringChildToFront(button);

        if (tokenImageView != null) {
            containerView.bringChildToFront(tokenImageView);
        }

        // Registering the callback before sizing makes surfaceChanged open the preview at the
        // fixed display size.
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        previewHolder.setFixedSize(getActivity().getWindow().getWindowManager().
                getDefaultDisplay().getWidth(), getActivity().getWindow().
                getWindowManager().getDefaultDisplay().getHeight());

        // Opening the camera here pairs with its release in onPause.
        turnOnCamera();

        if (mSensorManager != null && senOrientation != null && senAccelerometer != null) {
            mSensorManager.registerListener(this, senOrientation, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }

        // On the first resume the client is usually still connecting, and onConnected starts the
        // updates instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
        }
    }

    /**
     * Releases the camera and stops location and sensor updates so none stay active while the
     * fragment is not in front.
     */
    public void onPause() {
        super.onPause();

        if (camera != null) {
            if (inPreview) {
                camera.stopPreview();
            }

            // Release happens whether or not a preview started, and the field is nulled so
            // turnOnCamera reopens it on resume.
            camera.release();
            camera = null;
            inPreview = false;
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        mSensorManager.unregisterListener(this);
    }

    /**
     * Only location services are added; the connection result comes back through onConnected or
     * onConnectionFailed on this object.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The connection can finish after the fragment has left its activity, when getActivity
        // would be unusable.
        if (!isAdded()) return;

        mLocationRequest = new LocationRequest();
        // Fixes are requested about once a second at high accuracy, which sets how often closeness
        // is rechecked.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the early returns, so onSensorChanged has a position even before the token
        // image has loaded.
        mLastLocation = location;

        // Zero coordinates mean no token was supplied; after capture or detach, or before the
        // image loads, closeness is not tracked.
        if (tokenLatitude == 0 || tokenLongitude == 0 || captured ||
                !isAdded() || tokenImageView == null) {
            return;
        }

        Location targetLocation = new Location("token");
        targetLocation.setLatitude(tokenLatitude);
        targetLocation.setLongitude(tokenLongitude);

        // For example, with distance 15 a fix 12 m away sets objectClose, and one 16 m away clears
        // both close and capturable.
        if (mLastLocation.distanceTo(targetLocation) <= distance) {
            objectClose = true;
        } else {
            objectClose = false;
            objectCapturable = false;

            // The image is hidden on leaving range only if the last orientation check had it in
            // view.
            if (objectInView) {
                tokenImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // A toast asking for compass calibration appears whenever either sensor reports unreliable
        // or low accuracy.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            Toast.makeText(getActivity(),
                    getString(R.string.compass_calibration), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns each orientation reading into the token's placement and the capture button's state,
     * with accelerometer readings only refreshing the stored tilt.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Nothing happens until a token and a first location fix exist, and nothing after capture.
        if (tokenLatitude == 0 || tokenLongitude == 0 || mLastLocation == null || captured) {
            return;
        }

        // Accelerometer events update last_z at most every 100 ms and then stop here, so only
        // orientation events reach the placement math.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float z = event.values[2];
            long curTime = System.currentTimeMillis();

            if ((curTime - lastUpdate) > 100) {
                lastUpdate = curTime;
                last_z = z;
            }

            return;
        }

        // Heading from the orientation sensor, in degrees from magnetic north.
        float azimuth = event.values[0];
        GeomagneticField geomagneticField = new GeomagneticField(
                Double.valueOf(mLastLocation.getLatitude()).floatValue(),
                Double.valueOf(mLastLocation.getLongitude()).floatValue(),
                Double.valueOf(mLastLocation.getAltitude()).floatValue(),
                System.currentTimeMillis());

        // Subtracting the local declination converts the heading to true north, the reference
        // bearingTo uses.
        azimuth -= geomagneticField.getDeclination();

        Location targetLocation = new Location("target");
        targetLocation.setLatitude(tokenLatitude);
        targetLocation.setLongitude(tokenLongitude);

        float bearingDegree = mLastLocation.bearingTo(targetLocation);
        // bearingTo gives -180 to 180, so negatives are shifted into 0 to 360, for example -90
        // becomes 270, to match the heading's range.
        bearingDegree = bearingDegree < 0 ? 360 + bearingDegree : bearingDegree;
        // the token's angle right of the heading, from -180 to 180 (a heading of 358 is 4 left of a bearing of 2)
        float offsetDegree = (bearingDegree - azimuth + 540) % 360 - 180;

        double targetMax = degreeTarget + degreeTargetBufferTarget;

        // Once the player is close, the window widens from 20 to 23 degrees.
        if (objectClose) {
            targetMax = degreeTarget + degreeTargetBufferObject;
        }

        Location targetToken = new Location("token");
        targetToken.setLatitude(tokenLatitude);
        targetToken.setLongitude(tokenLongitude);

        if (Math.abs(offsetDegree) < targetMax) {
            objectInView = true;

            // The token is drawn only when the player is both facing it and within distance.
            if (objectClose && tokenImageView != null) {
                tokenImageView.setVisibility(View.VISIBLE);
                // For example, distance 15 at 9 m gives 15 times 0.3 over 9, or 0.5; at 3 m it
                // gives 1.5, which the next check caps at 1.
                double distance = this.distance * objectScale / mLastLocation.distanceTo(targetToken);

                if (distance > 1) {
                    distance = 1;
                }

                final double finalDistance = distance;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ObjectAnimator animX = ObjectAnimator.ofFloat(tokenImageView,
                                "scaleX", (float) finalDistance);
                        ObjectAnimator animY = ObjectAnimator.ofFloat(tokenImageView,
                                "scaleY", (float) finalDistance);
                        animX.setDuration(100);
                        animY.setDuration(100);
                        AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.play(animX).with(animY);
                        scaleDown.start();
                    }
                });

                // One degree of offset moves the token a fifteenth of the container width; at 10
                // degrees on a 1080 px container that is 720 px right of its resting place.
                double tokenXLocation = (double) offsetDegree * containerView.getWidth() / degreeTarget;

                // Average the last three positions to smooth the token's movement
                if (xArray.size() == 3) {
                    // Removes the oldest of three entries, so with 600, 720 and 660 kept the
                    // average is 660 px.
                    xArray.remove(0);
                }

                xArray.add(tokenXLocation);

                double sum = 0;

                for (double num : xArray) {
                    sum += num;
                }

                final double finalXLocation = sum/xArray.size();

                // The variable is reused for half the container height; at 1920 px that is 960.
                tokenXLocation = containerView.getHeight()/2.0;
                // Together with the negation below this gives half-height minus 320 times z at
                // 1920 px: z of 0 gives 960 and z of 3 gives 0.
                double tokenYLocation = (-tokenXLocation * last_z)/-3 - tokenXLocation;
                tokenYLocation = -tokenYLocation;

                // The vertical offset is smoothed over three readings the same way as the
                // horizontal one.
                if (zArray.size() == 3) {
                    zArray.remove(0);
                }

                zArray.add(tokenYLocation);

                sum = 0;

                for (double num : zArray) {
                    sum += num;
                }

                final double finalYLocation = sum/zArray.size();

                // Both translations animate over 100 ms, about the spacing of UI-rate sensor
                // events.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ObjectAnimator animX = ObjectAnimator.ofFloat(tokenImageView,
                                "translationX", (float) finalXLocation);
                        ObjectAnimator animY = ObjectAnimator.ofFloat(tokenImageView,
                                "translationY", (float) finalYLocation);
                        animX.setDuration(100);
                        animY.setDuration(100);
                        AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.play(animX).with(animY);
                        scaleDown.start();
                    }
                });
            }
        } else {
            objectInView = false;

            if (objectClose && tokenImageView != null) {
                tokenImageView.setVisibility(View.GONE);
            }
        }

        // The button is enabled only while the player is within captureDistance and facing the
        // token; these checks run on every orientation event.
        if (button != null) {
            if (mLastLocation.distanceTo(targetToken) <= captureDistance && objectInView) {
                objectCapturable = true;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        button.setBackground(getResources().getDrawable(R.drawable.rounded_orange_button));
                        button.setAlpha(1f);
                        button.setEnabled(true);
                    }
                });
            } else {
                // Any failed check disables and dims the button to 0.4 alpha until a later event
                // passes both checks again.
                objectCapturable = false;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        button.setBackground(getResources().getDrawable(R.drawable.rounded_gray_button));
                        button.setAlpha(0.4f);
                        button.setEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Shows the capture result, stops tracking and then saves the completion; the guard makes it a
     * one-time action.
     */
    private void captureObject() {
        if (!isAdded() || tokenImageView == null || captured) {
            return;
        }

        // Set first so repeated taps and any queued sensor or location callbacks return early.
        captured = true;

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        // Unregistering here, as well as in onPause, stops placement updates for the rest of the
        // fragment's life.
        mSensorManager.unregisterListener(this);
        tokenImageView.setVisibility(View.GONE);
        button.setText("RETURN TO CHALLENGES");
        tokenImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast recovers the loaded
        // token bitmap for reuse.
        BitmapDrawable bitmapDrawable = ((BitmapDrawable)tokenImageView.getDrawable());
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // A second centered view at half the container size shows the captured token instead of
        // the AR one, which stays hidden.
        final ImageView newTokenImageView = new ImageView(containerView.getContext());
        newTokenImageView.setVisibility(View.GONE);
        newTokenImageView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerView.getWidth()/2,
                containerView.getHeight()/2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        newTokenImageView.setLayoutParams(params);
        containerView.addView(newTokenImageView);

        // The result text slides up first, and the token follows after 500 ms.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        capturedTextView.startAnimation(anim);

        capturedView.setVisibility(View.VISIBLE);
        capturedTextView.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
                newTokenImageView.startAnimation(anim);
                newTokenImageView.setVisibility(View.VISIBLE);
            }
        }, 500);

        // Saving runs after the visual change, so the screen updates before the local writes and
        // the background requests.
        saveCompletedChallenge();
    }

    /**
     * Adds the challenge's points to the stored total, marks the challenge completed in Realm and
     * then records the capture remotely through a chain of Parse requests.
     */
    private void saveCompletedChallenge() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        final ScavengerHuntChallenge challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId", objectId).findFirst();

        int points = 0;

        // With no stored total the sum starts at 0; a stored "40" plus a challenge worth 10 stores
        // "50".
        if (prefs.contains(pointsKey)) {
            points = Integer.valueOf(prefs.getString(pointsKey, null));
        }

        totalPoints = points + challenge.getPoints();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pointsKey, String.valueOf(totalPoints));
        // commit writes synchronously, so the new total is on disk before the Realm and Parse
        // steps start.
        editor.commit();

        // Realm writes must happen inside a transaction: the completion record and the challenge's
        // completed flag are committed together.
        realm.beginTransaction();
        ScavengerHuntCompleted scavengerHuntCompleted = realm.createObject(ScavengerHuntCompleted.class);
        scavengerHuntCompleted.setObjectId(challenge.getObjectId());
        challenge.setCompleted(true);
        realm.commitTransaction();

        // Remote saving happens only when a backend user id was stored earlier; otherwise the
        // capture is kept locally only.
        if (prefs.contains("scavengerHuntUser")) {
            String userId = prefs.getString("scavengerHuntUser", null);
            ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("ScavengerHuntUser");

            // Each step runs only when the previous one returned no error: fetch the user, fetch
            // the challenge, save the user-challenge link, then save the user's new points,
            // version and account; errors end the chain without a message.
            userQuery.getInBackground(userId, new GetCallback<ParseObject>() {
                public void done(final ParseObject object, ParseException e) {
                    if (e == null) {
                        ParseObject userChallenge = new ParseObject("ScavengerHuntUserChallenges");

                        // Zero coordinates are left out of the record, matching the
                        // zero-means-unset rule above.
                        if (tokenLatitude != 0) {
                            userChallenge.put("locationLat", tokenLatitude);
                        }

                        if (tokenLongitude != 0) {
                            userChallenge.put("locationLon", tokenLongitude);
                        }

                        if (prefs.contains("scavengerHuntVersion")) {
                            userChallenge.put("version", prefs.getString("scavengerHuntVersion", null));
                        }

                        if (object != null) {
                            userChallenge.put("user", object);
                        }

                        // A final copy is needed for the nested anonymous callbacks to capture it.
                        final ParseObject finalUserChallenge = userChallenge;
                        ParseQuery<ParseObject> challengeQuery = ParseQuery.getQuery("ScavengerHuntChallenges");

                        challengeQuery.getInBackground(challenge.getObjectId(), new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject challengeObject, ParseException e) {
                                if (e == null) {
                                    finalUserChallenge.put("challenge", challengeObject);
                                    finalUserChallenge.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // The user's total is replaced by the locally computed
                                            // totalPoints rather than added to on the server.
                                            if (e == null) {
                                                object.put("points", totalPoints);

                                                if (prefs.contains("scavengerHuntVersion")) {
                                                    object.put("version", prefs.getString("scavengerHuntVersion", null));
                                                }

                                                // Links the backend user record to the signed-in
                                                // Parse account when there is one.
                                                ParseUser currentUser = ParseUser.getCurrentUser();

                                                if (currentUser != null) {
                                                    object.put("user", currentUser);
                                                }

                                                object.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {

                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Leaves the AR screen for the hunt list and, when the challenge has a landing id, follows its
     * deep link afterwards.
     */
    private void goBackToChallenges() {
        // The challenge is looked up before the fragment is replaced, while this fragment's Realm
        // and activity are still in use.
        ScavengerHuntChallenge challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId", objectId).findFirst();
        changeFragmentWithoutBackStack(new JoinScavengerHuntFragment());

        if (challenge.isValid() && challenge.getLandingId() != null && !challenge.getLandingId().isEmpty()) {
            String url = "app://landing/" + challenge.getLandingId();
            Utility.deepLink(url, "", (MainActivity)getActivity(), realm);
        }
    }

    /**
     * Replaces the container's fragment without adding to the back stack, first trimming three
     * entries when the stack holds at least three.
     */
    private void changeFragmentWithoutBackStack(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();

            // With four entries, three pops leave one, so back returns to that screen instead of
            // this capture.
            if (count >= 3) {
                fm.popBackStack();
                fm.popBackStack();
                fm.popBackStack();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // commitAllowingStateLoss lets the replacement go through even after the activity has
            // saved its state.
            ft.replace(R.id.container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * A failed or suspended connection is ignored, so no location updates arrive and the token
     * never becomes close.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view; the Realm instance stays open until
        // onDestroy.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onAttach.
        realm.close();
    }
}
