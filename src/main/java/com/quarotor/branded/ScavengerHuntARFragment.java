/*
 * Shows a map around one scavenger-hunt token, follows the device's location and heading, and lets
 * the user move on to capturing the token once close enough. onCreateView reads the token's
 * arguments, builds the views and loads landmark and sponsor rows from Realm. onResume asks for
 * the map, and onMapReady then runs loadMap, which draws the overlays and starts the location
 * client once location permission is granted. onConnected requests fused location updates, and
 * onLocationChanged stores the fix and uses it to enable the capture button and show the distance.
 * onSensorChanged reads that same stored fix to turn the compass arrow toward the token.
 */
package com.quarotor.branded;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.Landmark;
import com.quarotor.branded.model.MapLocation;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Sponsorship;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own callback for orientation sensor events, map readiness, location-client
 * connection results and fused location fixes, so all of that work happens in the methods below.
 */
public class ScavengerHuntARFragment extends Fragment implements SensorEventListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private static final String TAG = "Map";
    /**
     * Request code for the runtime permission prompt in loadMap; onRequestPermissionsResult only
     * acts on results that carry this code.
     */
    private static final int REQUEST_FINE_LOCATION = 6;

    /**
     * Set in onCreateView by casting the host activity to MainActivity, and cleared again in
     * onDestroyView.
     */
    MainActivity parentActivity = null;

    private View parentView;

    private GoogleMap mMap;
    private SupportMapFragment fragment;

    private Button locateButton;
    private SensorManager mSensorManager;

    private TextView distanceHeaderTextView;
    private TextView distanceTextView;

    private ImageButton fullScreenButton;

    /**
     * Rebuilt from scratch by every loadData call: landmarks plus map sponsorships, merged into
     * one list sorted by label.
     */
    private List<MapLocation> mapLocationData = new ArrayList<>();
    /**
     * Passed to Utility.displayLandMarksOnMap together with the map when loadMap runs.
     */
    private List<Map<String, Polygon>> mapLandmarkArray = new ArrayList<>();
    private List<Marker> mapMarkerArray = new ArrayList<>();

    private Realm realm;
    private RealmChangeListener realmListener;
    RealmResults<Sponsorship> sponsorshipData;

    private ImageView sponsorImageView;

    private RelativeLayout bottomView;

    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private ImageView compassImageView;

    /**
     * Capture radius in meters, compared against Location.distanceTo in onLocationChanged. If
     * arguments exist but lack the key, onCreateView sets it to 0.0 rather than keeping this
     * default.
     */
    private double distance = 15.24;
    /**
     * Not used locally; it is read from the arguments and passed on unchanged to the capture
     * fragment.
     */
    private double captureDistance = 13.048;

    private SharedPreferences mPrefs;

    /**
     * End angle of the last compass rotation, used as the start of the next one so the arrow turns
     * on from where it stopped instead of snapping back to 0.
     */
    private float currentDegree = 0f;

    private DisplayImageOptions options;
    private String objectId;
    /**
     * A value of 0 here or in tokenLongitude makes onLocationChanged and onSensorChanged skip all
     * of their work.
     */
    private double tokenLatitude;
    private double tokenLongitude;
    private String tokenImageURL;
    /**
     * When true, loadMap draws a shaded circle around the token instead of a pin at its exact
     * position.
     */
    private boolean excludeFromMap = false;

    private Dialog progress_spinner;

    /**
     * Radius in meters for the circle drawn by addCircle.
     */
    private static final double circleRadius = 804.672;

    public ScavengerHuntARFragment() {
        // Any Realm change rebuilds the cached lists. The listener is attached in onResume and
        // removed in onPause, so reloads happen only while the fragment is resumed.
        realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                loadData();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Realm instance lives from attach to onDestroy, where it is closed; every query in
        // this class runs on it.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // These keys match the ones captureToken writes, except excludeFromMap, which is read here
        // but not passed on.
        Bundle args = this.getArguments();
        if (args != null) {
            objectId = args.getString("objectId", null);
            tokenLatitude = args.getDouble("tokenLatitude", 0.0);
            tokenLongitude = args.getDouble("tokenLongitude", 0.0);
            tokenImageURL = args.getString("tokenImageURL", null);
            distance = args.getDouble("distance", 0.0);
            captureDistance = args.getDouble("captureDistance", 0.0);
            excludeFromMap = args.getBoolean("excludeFromMap");
        }

        parentView = inflater.inflate(R.layout.scavenger_hunt_ar, container, false);

        parentActivity = (MainActivity)this.getActivity();
        parentActivity.changeTitle("Scavenger Hunt");

        // findFirst returns null when no settings row exists. A non-null but empty navbar title
        // also keeps the default title.
        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();
        if (scavengerHuntSettings != null && !scavengerHuntSettings.getNavbarTitle().isEmpty()) {
            parentActivity.changeTitle(scavengerHuntSettings.getNavbarTitle());
        }

        mPrefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        // The map lives in the child fragment manager. An existing map fragment is reused after
        // recreation, so a second one is not stacked into the same container.
        FragmentManager fm = getChildFragmentManager();
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.festival_map);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.festival_map, fragment).commit();
        }

        // Runs before the map is ready so that sponsorshipData is already filled when loadMap
        // hands it to Utility.displaySponsorsOnMap.
        loadData();

        fullScreenButton = (ImageButton)parentView.findViewById(R.id.fullScreenButton);
        // The button's selected state records full-screen mode. Selecting it hides the bottom
        // panel and the sponsor banner, and tapping again shows both.
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullScreenButton.isSelected()) {
                    fullScreenButton.setSelected(false);
                    bottomView.setVisibility(View.VISIBLE);
                    sponsorImageView.setVisibility(View.VISIBLE);
                } else {
                    fullScreenButton.setSelected(true);
                    bottomView.setVisibility(View.GONE);
                    sponsorImageView.setVisibility(View.GONE);
                }
            }
        });

        compassImageView = (ImageView)parentView.findViewById(R.id.compassImageView);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // Shared by the token pin image in addTokenPin and the sponsor pins drawn by
        // Utility.displaySponsorsOnMap.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.loading) // resource or drawable
                .showImageOnFail(R.drawable.loading) // resource or drawable
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisk(true)
                .build();

        locateButton = (Button)parentView.findViewById(R.id.locateButton);
        Typeface typefaceMedium = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Tungsten_Medium.otf");
        locateButton.setTypeface(typefaceMedium);

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureToken();
            }
        });

        distanceHeaderTextView = (TextView)parentView.findViewById(R.id.distanceHeaderTextView);
        distanceTextView = (TextView)parentView.findViewById(R.id.distanceTextView);
        Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Tungsten_Light.otf");
        Typeface typefaceSemibold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Tungsten_Semibold.otf");
        distanceHeaderTextView.setTypeface(typefaceLight);
        distanceTextView.setTypeface(typefaceSemibold);

        sponsorImageView = (ImageView)parentView.findViewById(R.id.sponsorImageView);
        // addSponsor needs sponsorImageView to be assigned, so the lookup has to come first.
        addSponsor();

        bottomView = (RelativeLayout)parentView.findViewById(R.id.bottomView);

        // The activity's shared header imageButton becomes an FAQ button here. Its visibility is
        // switched on in onResume and off in onPause.
        int id = getActivity().getResources().getIdentifier("faqs", "drawable", getActivity().getPackageName());
        ((MainActivity)getActivity()).imageButton.setImageResource(id);
        ((MainActivity)getActivity()).imageButton.setContentDescription("FAQ");
        ((MainActivity)getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFAQs();
            }
        });

        // The spinner is created once and handed to Utility.showFAQs on every FAQ tap.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        return parentView;
    }

    /**
     * Called only from onMapReady, so mMap is set. It centers on the token at zoom 12, draws
     * landmarks, sponsors and either the circle or the pin, then starts location tracking if
     * permission allows.
     */
    private void loadMap() {
        if (mMap != null) {
            MapsInitializer.initialize(getActivity());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(tokenLatitude, tokenLongitude), 12));

            Utility.displayLandMarksOnMap(mapLandmarkArray, realm, mMap, parentView, getActivity());
            Utility.displaySponsorsOnMap(sponsorshipData, mMap, options, getActivity());
            if (excludeFromMap) {
                addCircle();
            } else {
                addTokenPin();
            }

            int permissionState = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION);

            // If the permission has been granted, show blue dot
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                // Turns on the map's own location dot. buildGoogleApiClient connects
                // asynchronously, and onConnected then starts the location updates.
                mMap.setMyLocationEnabled(true);
                buildGoogleApiClient();
            } else {
                // Runtime permission prompts exist only from API 23 on; on older releases nothing
                // is requested here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If we don't have permission, request it
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    }, REQUEST_FINE_LOCATION);
                }
            }
        }
    }

    private void addCircle() {
        CircleOptions circleOptions = new CircleOptions()
                .center(new LatLng(tokenLatitude, tokenLongitude))
                .radius(circleRadius)
                .fillColor(Color.parseColor("#66FF0000"))
                .strokeColor(Color.TRANSPARENT);

        mMap.addCircle(circleOptions);
    }

    /**
     * The pin first shows the default marker. Once the image at tokenImageURL loads, its icon is
     * swapped for a 43 dp square bitmap. A null or empty URL keeps the default marker.
     */
    private void addTokenPin() {
        final Marker tokenPin = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(tokenLatitude, tokenLongitude))
                .title("TOKEN"));
        if (tokenImageURL != null && !tokenImageURL.isEmpty()) {
            ImageLoader.getInstance().loadImage(tokenImageURL,
                    options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // The load finishes asynchronously; if the fragment has been detached
                            // by then, getActivity() would be null, so the result is dropped.
                            if (!isAdded()) {
                                return;
                            }
                            Bitmap downScaled = Bitmap.createScaledBitmap(loadedImage,
                                    Utility.pixelsFromDP(getActivity(), 43),
                                    Utility.pixelsFromDP(getActivity(), 43),
                                    false);
                            tokenPin.setIcon(BitmapDescriptorFactory.fromBitmap(downScaled));
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_FINE_LOCATION) {
            // An empty grantResults array means the request was interrupted, which is handled like
            // a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
                // Guards against building and connecting a second client if one already exists.
                if (mGoogleApiClient == null) {
                    buildGoogleApiClient();
                }
            } else {
                Toast.makeText(getActivity(), "You need to allow location services", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both queries sort by name in Realm, but the merged list is sorted again by label, ignoring
     * case, so landmarks and sponsors interleave. For example, "arena", "Beach" and "cafe" end up
     * in that order.
     */
    private void loadData() {
        mapLocationData.clear();
        RealmResults<Landmark> landmarkData = realm.where(Landmark.class).sort("name", Sort.ASCENDING).findAll();
        for (Landmark l : landmarkData) {
            MapLocation m = new MapLocation();
            m.setLabel(l.getName());
            m.setColor(l.getColor());
            m.setPath(l.getPath());
            mapLocationData.add(m);
        }

        // Reassigned on every reload; loadMap reads this field to draw sponsor pins, so the map
        // uses whatever query ran last before it.
        sponsorshipData = realm.where(Sponsorship.class).equalTo("location", "map").sort("name", Sort.ASCENDING).findAll();
        for (Sponsorship s : sponsorshipData) {
            MapLocation m = new MapLocation();
            m.setLabel(s.getName());
            m.setLatitude(Double.valueOf(s.getLatitude()));
            m.setLongitude(Double.valueOf(s.getLongitude()));
            mapLocationData.add(m);
        }

        Collections.sort(mapLocationData, new Comparator<MapLocation>() {
            @Override
            public int compare(MapLocation lhs, MapLocation rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is requested only until onMapReady stores it. After that, resuming does not
        // redraw the overlays.
        if (mMap == null) {
            fragment.getMapAsync(this);
        }
        realm.addChangeListener(realmListener);

        if (mSensorManager != null) {
            // Orientation readings arrive at UI rate and drive onSensorChanged until onPause
            // unregisters the listener.
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_UI);
        }

        // Updates are requested here only for a client that is already connected. A client still
        // connecting issues its own request in onConnected.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest,
                        this);
            }
        }

        ((MainActivity)getActivity()).imageButton.setVisibility(View.VISIBLE);

        // Records a screen view each time the fragment resumes.
        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt AR Screen", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMap != null
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location updates were asked for: only the sensor and Realm listeners are let go
        } else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Stops fixes while paused; onResume asks for them again if the client is still
            // connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        // Pairs with the registration in onResume so no sensor events arrive while paused.
        mSensorManager.unregisterListener(this);

        realm.removeChangeListener(realmListener);

        ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map arrives asynchronously after getMapAsync in onResume; loadMap must not run
        // before this assignment.
        mMap = googleMap;
        loadMap();
    }

    /**
     * Animates the camera to the given fix while keeping the current zoom.
     */
    private void centerMap(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Picks a random sponsor for the "scavenger-banner" location. Without one, or with an empty
     * image, the banner stays as laid out. Otherwise it loads the image, wires the click-through,
     * grows the banner and reports one impression per call.
     */
    private void addSponsor() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        final Sponsorship sponsorship = Utility.chooseRandomSponsorForLocation("scavenger-banner", realm);
        if (sponsorship != null && !sponsorship.getImage().equals("")) {
            sponsorImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty click-through makes the banner tap do nothing.
                    if (!sponsorship.getClickThru().equals("")) {
                        Utility.deepLink(sponsorship.getClickThru(), sponsorship.getName(), parentActivity, realm);
                    }
                }
            });

            ImageLoader.getInstance().displayImage(sponsorship.getImage(), sponsorImageView, options);

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)sponsorImageView.getLayoutParams();

            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // Target height is screen width in dp times 100/750, truncated to an int, then
            // converted back to pixels. For example, 1080 px at density 3 is 360 dp, giving
            // 36000/750 = 48 dp, or 144 px.
            float dpWidth  = metrics.widthPixels / getActivity().getResources().getDisplayMetrics().density;
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)(dpWidth * 100) / 750, getActivity().getResources().getDisplayMetrics());

            // Animates from the height currently in the layout params to the computed height over
            // 500 ms, re-laying out the view on each frame.
            ValueAnimator anim = ValueAnimator.ofInt(layoutParams.height, height);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    layoutParams.height = val;
                    sponsorImageView.requestLayout();
                }
            });

            anim.setDuration(500);
            anim.start();

            if (!sponsorship.getImpression().equals("")) {
                WebService webService = WebService.getInstance(getActivity());
                webService.sponsorshipImpression(sponsorship.getImpression());
            }
        }
    }

    /**
     * The client only begins connecting here. Location requests wait for onConnected.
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
    public void onConnected(Bundle bundle) {
        // The connection can complete after the fragment has been detached, when getActivity()
        // would be null.
        if (!isAdded()) return;
        // Asks for high-accuracy fixes about once a second. The same request object is reused by
        // onResume later.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Permission is checked again because it may have changed while the client was connecting.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before any distance work because onSensorChanged needs mLastLocation
        // to point the compass.
        if (!isAdded()) return;
        mLastLocation = location;

        if (tokenLatitude != 0 && tokenLongitude != 0) {
            Location loc1 = new Location("token");
            loc1.setLatitude(tokenLatitude);
            loc1.setLongitude(tokenLongitude);

            // distanceTo returns meters. For example, with distance 15.24 a fix 12 m away enables
            // the orange button, while one 20 m away greys it out at 40% opacity and disables it.
            if (mLastLocation.distanceTo(loc1) <= distance) {
                locateButton.setAlpha(1.0f);
                locateButton.setBackground(getActivity().getDrawable(R.drawable.rounded_orange_button));
                locateButton.setEnabled(true);
            } else {
                locateButton.setAlpha(0.4f);
                locateButton.setBackground(getActivity().getDrawable(R.drawable.rounded_gray_button));
                locateButton.setEnabled(false);
            }

            // Converts meters to feet and truncates: 12 m times 3.28084 is 39.37, shown as "39
            // FEET".
            int distanceFeet = (int)(mLastLocation.distanceTo(loc1) * 3.28084);
            distanceTextView.setText(distanceFeet + " FEET");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Needs a token position and at least one location fix; before the first fix the arrow
        // does not move.
        if (tokenLatitude != 0 && tokenLongitude != 0 && mLastLocation != null && isAdded()) {
            // Builds the geomagnetic model for the last fix's latitude, longitude and altitude at
            // the current time to get the local magnetic declination.
            GeomagneticField field = new GeomagneticField(
                    Double.valueOf(mLastLocation.getLatitude()).floatValue(),
                    Double.valueOf(mLastLocation.getLongitude()).floatValue(),
                    Double.valueOf(mLastLocation.getAltitude()).floatValue(),
                    System.currentTimeMillis()
            );

            // values[0] is the orientation sensor's azimuth in degrees; the declination is
            // subtracted from it before comparing with the bearing.
            float azimuth = sensorEvent.values[0] - field.getDeclination();
            Location loc1 = new Location("target");
            loc1.setLatitude(tokenLatitude);
            loc1.setLongitude(tokenLongitude);

            // bearingTo returns -180 to 180 degrees, so negative values are shifted into 0 to 360,
            // e.g. -90 becomes 270.
            float bearing = mLastLocation.bearingTo(loc1);
            bearing = bearing < 0.0f? bearing + 360.0f : bearing;

            // Gives the arrow angle relative to the device heading. For example, bearing 270 and
            // azimuth 300 give -30, which becomes 330.
            float newAzimuth = bearing - azimuth;
            newAzimuth = (newAzimuth < 0.0f) ? newAzimuth + 360.0f : newAzimuth;

            // Rotates about the image center from the previous angle. fillAfter keeps the final
            // angle after the 210 ms animation ends.
            RotateAnimation ra = new RotateAnimation(currentDegree, newAzimuth, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(210);
            ra.setFillAfter(true);

            compassImageView.startAnimation(ra);
            currentDegree = newAzimuth;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (!isAdded()) return;
        // The calibration toast appears on every callback that reports low or unreliable accuracy.
        if (i == SensorManager.SENSOR_STATUS_ACCURACY_LOW ||
                i == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Toast.makeText(getActivity(), getString(R.string.compass_calibration), Toast.LENGTH_LONG).show();
        }
    }

    private void captureToken() {
        // Passes the token's id, position, image and both distances to the capture fragment;
        // excludeFromMap is not included.
        ScavengerHuntARCaptureFragment fragment = new ScavengerHuntARCaptureFragment();
        Bundle args = new Bundle();
        args.putString("objectId", objectId);
        args.putDouble("tokenLatitude", tokenLatitude);
        args.putDouble("tokenLongitude", tokenLongitude);
        args.putString("tokenImageURL", tokenImageURL);
        args.putDouble("distance", distance);
        args.putDouble("captureDistance", captureDistance);
        fragment.setArguments(args);
        parentActivity.changeFragment(fragment);
    }

    private void showFAQs() {
        // Shows the FAQ content for this screen under the "Contest FAQs" heading, using the
        // spinner created in onCreateView.
        Utility.showFAQs(getActivity(), "ScavengerHuntFAQs", "Contest FAQs", progress_spinner);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Looks the map up in the activity's fragment manager and removes it if found, then drops
        // the view and activity references.
        MapFragment f = (MapFragment)getActivity().getFragmentManager().findFragmentById(R.id.festival_map);
        if (f != null) {
            getActivity().getFragmentManager().beginTransaction().remove(f).commit();
        }
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with Realm.getDefaultInstance in onAttach; no Realm query may run after this.
        realm.close();
    }

}
