/*
 * Shows the scavenger hunt's open challenges as a list that can be paired with a half-screen map
 * of challenge markers, landmarks and sponsors. Challenges and landmarks are downloaded through
 * WebService and imported into Realm, and each screen refresh then re-queries Realm to rebuild the
 * list and the markers. One Realm instance opened in onAttach and closed in onDestroy serves every
 * query. The chosen map or list mode and the user's points are kept in the "com.quarotor" shared
 * preferences. A points banner above the list cycles its messages on a Timer, which is started in
 * onResume and cancelled in onPause.
 */
package com.quarotor.branded;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.ScavengerHuntChallengesAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.OnLandmarksDownloadCompleteListener;
import com.quarotor.branded.model.OnScavengerHuntChallengesDownloadCompleteListener;
import com.quarotor.branded.model.ScavengerHuntChallenge;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Sponsorship;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the map's ready callback, marker click handler and info-window adapter, so one instance
 * wires every map event back to its own Realm queries.
 */
public class ScavengerHuntChallengesFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
    MainActivity parentActivity = null;
    private Realm realm;
    private View parentView;
    private Dialog progress_spinner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private ScavengerHuntChallengesAdapter mAdapter;
    private RealmResults<ScavengerHuntChallenge> challengeData;
    private ImageButton infoButton;
    private TextView titleTextView;
    /**
     * Static and replaced on every onCreateView, so other code can post message what == 1 to open
     * the FAQs of the view created most recently.
     */
    public static Handler handler;
    /**
     * Set false when a download starts and true once challenges are imported; loadData redirects
     * to the completed screen only when this is true, so a resume that runs before a download
     * cannot act on stale, empty data.
     */
    private boolean downloadedData = false;

    /** Displays Map of Challenges **/
    private SupportMapFragment fragment;
    private GoogleMap mMap;
    private static final int REQUEST_FINE_LOCATION = 6;
    /**
     * Handed to Utility.displayLandMarksOnMap each time the map loads; this class never reads it
     * itself.
     */
    private List<Map<String, Polygon>> mapLandmarkArray = new ArrayList<>();
    /**
     * Sponsor images show the loading drawable while loading, for an empty URI and on failure, and
     * are cached on disk.
     */
    private DisplayImageOptions options;
    RealmResults<Sponsorship> sponsorshipData;
    /**
     * Count of visible challenges, including completed ones; loadData compares it with the
     * uncompleted list to tell "all done" from "none exist".
     */
    private int challengesCount;

    public enum DisplayMode {
        List,
        Map
    }

    /**
     * Starts as List, so the toggle run after the first download switches to Map unless a stored
     * preference says otherwise.
     */
    private DisplayMode challengesDisplayMode = DisplayMode.List;

    private Button displayModeButton;
    private FrameLayout mapContainer;

    /** Displays banner highlighting users nearing winners bracket **/
    private RelativeLayout layout;
    private RelativeLayout winnersBracketView;
    private TextSwitcher winnersBracketTextView;
    /**
     * Holds two messages only while the user is in tier one or tier two; otherwise it stays null
     * and the timer is not started.
     */
    private ArrayList<String> winnersBracketViewText;
    private Timer winnersBracketViewTimer;
    private TimerTask winnersBracketViewTimerTask;
    /**
     * Starts at 1 because entry 0 is already on screen when the timer begins; it is not reset, so
     * a later resume continues from where the cycle stopped.
     */
    private int winnersBracketViewTextIndex = 1;

    private static final String analyticsScreenClass = "Scavenger Hunt Challenges Screen";

    /** Preference key for whether the map is displayed **/
    private static final String displayMapKey = "scavengerHuntChallengesDisplayMap";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Closed in onDestroy; every query in this fragment, including those from map callbacks,
        // uses this one instance, so nothing may touch it after that point.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the screen rotate with the sensor in any orientation while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.scavenger_hunt_challenges, container, false);

        // Setup views
        setupViews();

        // Create Handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    showFAQs();
                }
            }
        };

        // Each new view downloads again, so the list and the map always come from a fresh import.
        downloadData();

        return parentView;
    }

    /**
     *  Setup views
     */
    private void setupViews() {
        // The cast assumes the host activity is MainActivity; changeTitle, changeFragment and
        // deepLink all depend on it.
        parentActivity = (MainActivity) getActivity();
        layout = (RelativeLayout) parentView.findViewById(R.id.layout);

        // Set navbar title
        parentActivity.changeTitle("Scavenger Hunt");
        // A non-empty navbar title in the stored settings replaces the default "Scavenger Hunt"
        // title.
        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();
        if (scavengerHuntSettings != null) {
            if (!scavengerHuntSettings.getNavbarTitle().isEmpty()) {
                parentActivity.changeTitle(scavengerHuntSettings.getNavbarTitle());
            }
        }

        // Add fragment for map
        FragmentManager fragmentManager = getChildFragmentManager();
        // The map fragment is reused if the child manager already holds it, for example after a
        // configuration change, so a second map is not added.
        fragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.map, fragment).commit();
        }

        // Get map container
        mapContainer = (FrameLayout) parentView.findViewById(R.id.mapContainer);

        listView = (ListView) parentView.findViewById(R.id.listView);
        mAdapter = new ScavengerHuntChallengesAdapter(getActivity().getApplicationContext());
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in challengeData, so it has to match what the adapter
                // last got from setData; only active, valid challenges open the action screen, and
                // the challenge's objectId is passed as its argument.
                if (challengeData.size() > 0) {
                    if (challengeData.get(position) != null) {
                        ScavengerHuntChallenge selectedChallenge = challengeData.get(position);
                        if (selectedChallenge.isActive() && selectedChallenge.isValid()) {
                            // Create action fragment and add objectId to arguments bundle
                            ScavengerHuntActionFragment fragment = new ScavengerHuntActionFragment();
                            Bundle b = new Bundle();
                            b.putString("objectId", selectedChallenge.getObjectId());
                            fragment.setArguments(b);
                            parentActivity.changeFragment(fragment);
                        }
                    }
                }
            }
        });

        // Pull to refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh runs the whole landmark-then-challenge download again;
                        // the refresh indicator is cleared in the download callback.
                        downloadData();
                    }
                }
        );

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        Typeface lightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        titleTextView.setTypeface(lightFont);


        infoButton = (ImageButton) parentView.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFAQs();
            }
        });

        // Setup Map/List Button
        displayModeButton = (Button) parentView.findViewById(R.id.displayModeButton);
        Typeface tungstenFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
        displayModeButton.setTypeface(tungstenFont);
        displayModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDisplayMode();
            }
        });

        winnersBracketView = (RelativeLayout) parentView.findViewById(R.id.winnersBracketView);

        winnersBracketTextView = (TextSwitcher) parentView.findViewById(R.id.winnersBracketTextView);
        winnersBracketTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView myText = new TextView(getActivity());
                myText.setTextColor(Color.WHITE);
                myText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                return myText;
            }
        });
        Animation inAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        inAnimation.setDuration(200);
        outAnimation.setDuration(200);
        winnersBracketTextView.setInAnimation(inAnimation);
        winnersBracketTextView.setOutAnimation(outAnimation);

        // Made non-cancellable so the user cannot dismiss it while a download is still running;
        // onPause and the download callback dismiss it.
        progress_spinner = Utility.LoadingSpinner(getActivity());
        progress_spinner.setCancelable(false);

        // Create display image options for loading sponsor images
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)      // resource or drawable
                .showImageForEmptyUri(R.drawable.loading)  // resource or drawable
                .showImageOnFail(R.drawable.loading)       // resource or drawable
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update points
        updatePoints();

        // Setup winners bracket banner
        setupWinnersBracketView();

        // Re-queries Realm on every resume so that challenges completed on another screen leave
        // the list.
        loadData();

        // Show points and hide the image button
        ((MainActivity)getActivity()).scavengerHuntPointsTV.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).imageButton.setVisibility(View.GONE);

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);

        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SCAVENGER_HUNT, analyticsScreenClass, null, null, null, getActivity());

        // Check if location permissions are enabled
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Points are stored as a string under "scavengerHuntPoints" and shown as, for example, "120
     * PTS"; when the key is missing the label reads "0 PTS" in the default typeface.
     */
    private void updatePoints() {
        SharedPreferences sp = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        if (sp.contains("scavengerHuntPoints")) {
            Typeface tungstenFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
            ((MainActivity)getActivity()).scavengerHuntPointsTV.setTypeface(tungstenFont);
            String scavengerHuntPoints = sp.getString("scavengerHuntPoints", null);
            ((MainActivity)getActivity()).scavengerHuntPointsTV.setText(scavengerHuntPoints + " PTS");
        } else {
            ((MainActivity)getActivity()).scavengerHuntPointsTV.setText("0 PTS");
        }
    }

    /**
     *  Displays a banner when users are nearing Winners Bracket Status
     */
    private void setupWinnersBracketView() {
        //Get Winners Bracket Levels from ScavengerHuntSettings object
        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();
        // An empty text means no tier applies, and in that case the banner is left as the layout
        // set it.
        String text = "";
        if (scavengerHuntSettings != null) {
            int winnersBracketPointsLevelOne = scavengerHuntSettings.getWinnersBracketPointsLevelOne();
            int winnersBracketPointsLevelTwo = scavengerHuntSettings.getWinnersBracketPointsLevelTwo();
            int winnersBracketPointsLevelThree = scavengerHuntSettings.getWinnersBracketPointsLevelThree();
            int userPoints = 0;

            //Get User Points
            SharedPreferences sp = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
            if (sp.contains("scavengerHuntPoints")) {
                // The stored points are a string and are parsed here, so they must hold an
                // integer.
                userPoints = Integer.valueOf(sp.getString("scavengerHuntPoints", null));
            }

            // Tiers are checked from highest to lowest, and a level of 0 disables that tier. With
            // levels 10/20/30: 35 points shows the fixed third-entry text, 25 points cycles "2
            // Contest entries earned!" with "30 pts to earn a third entry!", and 5 points shows
            // "10 pts to earn a contest entry!".
            if (userPoints >= winnersBracketPointsLevelThree && winnersBracketPointsLevelThree != 0) {
                text = "\u26053 Contest entries earned!";
            } else if (userPoints >= winnersBracketPointsLevelTwo && winnersBracketPointsLevelTwo != 0) {
                winnersBracketViewText = new ArrayList<>();
                winnersBracketViewText.add("\u26052 Contest entries earned!");
                winnersBracketViewText.add("\u2605" + winnersBracketPointsLevelThree + " pts to earn a third entry!");
                text = winnersBracketViewText.get(0); //Display first string
                startWinnersBracketViewTimer();
            } else if (userPoints >= winnersBracketPointsLevelOne && winnersBracketPointsLevelOne != 0) {
                winnersBracketViewText = new ArrayList<>();
                winnersBracketViewText.add("\u26051 Contest entry earned!");
                winnersBracketViewText.add("\u2605" + winnersBracketPointsLevelTwo + " pts to earn a second entry!");
                text = winnersBracketViewText.get(0); //Display first string
                startWinnersBracketViewTimer();
            } else if (userPoints < winnersBracketPointsLevelOne && winnersBracketPointsLevelOne != 0) {
                text = "\u2605" + winnersBracketPointsLevelOne  + " pts to earn a contest entry!";
            }

            if (!text.isEmpty()) {
                //Display the WinnersBracketView
                winnersBracketView.setVisibility(View.VISIBLE);

                winnersBracketTextView.setText(text);

                // Selecting the banner text after 3 s starts any marquee scrolling its view
                // supports, once the first fade has finished.
                winnersBracketTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Select the banner text after a delay
                        winnersBracketTextView.setSelected(true);
                    }
                }, 3000);
            }
        }
    }

    private void startWinnersBracketViewTimer() {
        // A new Timer is created each time because onPause cancels the old one, and a cancelled
        // Timer cannot be scheduled again.
        winnersBracketViewTimer = new Timer();
        winnersBracketViewTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the text change is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animateWinnersBracketViewText();
                    }
                });
            }
        };
        // The first run has no delay, so entry 1 replaces entry 0 almost at once; the text then
        // changes every 2500 ms.
        winnersBracketViewTimer.schedule(winnersBracketViewTimerTask, 0, 2500);
    }

    private void animateWinnersBracketViewText() {
        // Shows the current index, then moves it forward and wraps; with two entries the sequence
        // is 1, 0, 1, 0, and so on.
        winnersBracketTextView.setText(winnersBracketViewText.get(winnersBracketViewTextIndex));
        if (winnersBracketViewTextIndex + 1 < winnersBracketViewText.size()) {
            winnersBracketViewTextIndex += 1;
        } else {
            winnersBracketViewTextIndex = 0;
        }
    }

    private void downloadData() {
        // Cleared first so that a loadData running during the download cannot send the user to the
        // completed screen.
        downloadedData = false;
        // Show progress spinner
        progress_spinner.show();

        // Landmarks are imported before challenges are requested, so both sets are in Realm by the
        // time the map is drawn.
        WebService.getInstance(getActivity()).downloadAndImportMapLandmarks(new OnLandmarksDownloadCompleteListener() {
            @Override
            public void onLandmarksDownloadComplete() {
                // If the fragment was detached while landmarks downloaded, challenges are not
                // fetched and the spinner stays as it was.
                if (isAdded()) {
                    // Download challenges
                    WebService.getInstance(getActivity()).downloadAndImportScavengerHuntChallenges(new OnScavengerHuntChallengesDownloadCompleteListener() {
                        @Override
                        public void onScavengerHuntChallengesDownloadComplete() {
                            // Set before the isAdded check, so the flag is true even when the
                            // fragment has gone and the UI update is skipped.
                            downloadedData = true;

                            if (!isAdded() || getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads the list from the fresh import, then clears both
                                    // progress indicators and applies the saved map or list mode.
                                    loadData();
                                    if (progress_spinner.isShowing()) {
                                        progress_spinner.dismiss();
                                    }

                                    if (mSwipeRefreshLayout != null) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    getDisplayModePreference();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void loadData() {
        // Active challenges come first (descending), then by order, date and title ascending; the
        // two arrays pair up by index.
        String[] sortColumnTitles = {"active", "order", "date", "challengeTitle"};
        Sort[] orderOptions = {Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING};

        challengesCount = realm.where(ScavengerHuntChallenge.class)
                .equalTo("visible", true)
                .findAll()
                .size();

        challengeData = realm.where(ScavengerHuntChallenge.class)
                .equalTo("completed", false)
                .equalTo("visible", true)
                .sort(sortColumnTitles, orderOptions)
                .findAll();

        // Visible challenges exist but none are uncompleted, and this follows a finished download,
        // so the user has completed everything and is sent to the completed screen.
        if (challengeData != null && challengeData.size() == 0 && challengesCount > 0 && downloadedData) {
            goToCompleted();
        } else if (challengesCount > 0) {
            titleTextView.setText("Challenges");
        } else {
            titleTextView.setText("No Challenges");
        }

        if (mAdapter != null) {
            // Passes the total visible count as well, so the adapter can tell an empty list of
            // done challenges from an empty hunt.
            mAdapter.setData(challengeData, challengesCount);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void getDisplayModePreference() {
        SharedPreferences sp = getActivity().getSharedPreferences("com.quarotor" , Context.MODE_PRIVATE);
        // Stores the opposite mode on purpose: toggleDisplayMode flips it straight away, so a
        // stored true ends in Map and a stored false ends in List. Without a stored value the
        // current mode is flipped.
        if (sp.contains(displayMapKey)) {
            if (sp.getBoolean(displayMapKey, false)) {
                challengesDisplayMode = DisplayMode.List;
            } else {
                challengesDisplayMode = DisplayMode.Map;
            }
        }

        toggleDisplayMode();
    }

    /**
     *  Toggles between List and Map Display Mode
     */
    private void toggleDisplayMode() {
        // Get screen height
        if (challengesDisplayMode == DisplayMode.List) {
            challengesDisplayMode = DisplayMode.Map;
            displayModeButton.setText("\u25B2 LIST");

            // The map opens to half the screen height; on a screen 1920 px tall it animates from
            // its current height to 960 px over 200 ms.
            int height = getResources().getDisplayMetrics().heightPixels;
            float percent = 0.5f;
            int newHeight = (int)( percent * height);

            final RelativeLayout.LayoutParams mapViewParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
            ValueAnimator anim = ValueAnimator.ofInt(mapViewParams.height, newHeight);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    mapViewParams.height = val;
                    mapContainer.requestLayout();
                }
            });
            anim.setDuration(200);
            anim.start();

            // Show Map View
            showMapView();
        } else {
            challengesDisplayMode = DisplayMode.List;
            displayModeButton.setText("\u25BC MAP");

            final RelativeLayout.LayoutParams mapViewParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
            ValueAnimator anim = ValueAnimator.ofInt(mapViewParams.height, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    mapViewParams.height = val;
                    mapContainer.requestLayout();
                }
            });
            anim.setDuration(200);
            anim.start();

            // Hide Map View
            if (mMap != null) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Access to the location has been granted to the app.
                    mMap.setMyLocationEnabled(false);
                }
                mMap = null;
            }
        }

        // Update user default
        boolean displayMap = challengesDisplayMode == DisplayMode.List ? false : true;
        SharedPreferences sp = getActivity().getSharedPreferences("com.quarotor" , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(displayMapKey, displayMap);
        editor.apply();
    }

    private void showMapView() {
        if (mMap == null) {
            // Load the map asynchronously
            fragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        loadMap();
    }

    private void loadMap() {
        if (mMap != null) {
            // Initialises the Maps SDK before BitmapDescriptorFactory is used for marker icons.
            MapsInitializer.initialize(getActivity());
            // the map keeps what it showed before the list hid it
            mMap.clear();

            ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();
            // Uses zoom 17 unless the settings give a non-zero zoom level.
            int mapZoomLevel = 17;
            if (scavengerHuntSettings != null) {
                if (scavengerHuntSettings.getMapZoomLevel() != 0) {
                    mapZoomLevel = scavengerHuntSettings.getMapZoomLevel();
                }
            }

            // Utility.determineMapCenter chooses the centre from data in this Realm.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utility.determineMapCenter(realm), mapZoomLevel));
            mMap.setOnMarkerClickListener(this);

            displayLandMarks();
            // Only sponsorships with location "map", sorted by name; onMarkerClick later finds
            // them again by that same name.
            sponsorshipData = realm.where(Sponsorship.class).equalTo("location", "map").sort("name", Sort.ASCENDING).findAll();
            Utility.displaySponsorsOnMap(sponsorshipData, mMap, options, getActivity());

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            } else  {
                // On Android 6.0 and above, the permission is requested at runtime; the answer
                // arrives in onRequestPermissionsResult with REQUEST_FINE_LOCATION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                }
            }

            // Posts to the looper of the current thread and adds challenge markers 500 ms later;
            // displayMarkers checks isAdded because the fragment may have left by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayMarkers();
                }
            }, 500);

            // Set the popup adapter to show custom infoWindow
            mMap.setInfoWindowAdapter(this);
            mMap.setOnInfoWindowClickListener(this);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker whose title names exactly one map sponsorship deep-links to that sponsor and
        // consumes the click. Otherwise false is returned, so the map's default behaviour runs and
        // shows the info window for challenge markers.
        if (marker.getTitle() != null) {
            //get sponsor info from realm
            RealmResults<Sponsorship> sponsor = realm.where(Sponsorship.class).equalTo("location", "map").equalTo("name", marker.getTitle()).findAll();
            if (sponsor.size() == 1) {
                Sponsorship s = sponsor.first();
                Utility.deepLink(s.getClickThru(), s.getName(), parentActivity, realm);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void displayLandMarks() {
        Utility.displayLandMarksOnMap(mapLandmarkArray, realm, mMap, parentView, getActivity());
    }

    private void centerMap(Location location) {
        // Moves the camera to the given location and keeps the current zoom.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    private void displayMarkers() {
        if (isAdded()) {
            if (challengeData != null) {
                // Only uncompleted, visible challenges are in challengeData, so completed ones
                // never get a marker.
                for (int i = 0; i < challengeData.size(); i++) {
                    ScavengerHuntChallenge challenge = challengeData.get(i);
                    double latitude = challenge.getLocationLat();
                    double longitude = challenge.getLocationLon();

                    // A latitude or longitude of exactly 0 is treated as no location, and such
                    // challenges are skipped, as are those flagged to be left off the map.
                    if (latitude != 0 && longitude != 0) {
                        if (!challenge.isExcludeFromMap()) {
                            LatLng position = new LatLng(latitude, longitude);

                            if (mMap != null) {
                                // No title is set, so onMarkerClick returns false for these
                                // markers; the objectId in the snippet is what getInfoWindow and
                                // onInfoWindowClick use to find the challenge.
                                mMap.addMarker(new MarkerOptions()
                                        .position(position)
                                        .snippet(challenge.getObjectId())
                                        .icon(BitmapDescriptorFactory.fromResource(determineChallengeImage(challenge.getType())))
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an image based on the type of challenge
     * @param challengeType String
     * @return Image resource
     */
    private int determineChallengeImage(String challengeType) {
        // "tweet", "facebook" and "instagram" share the social icon; any other type, including
        // "link", gets the location icon.
        switch (challengeType) {
            case "photo":
                return R.drawable.map_photo_challenge;
            case "tweet":
            case "facebook":
            case "instagram":
                return R.drawable.map_social_challenge;
            case "location":
                return R.drawable.map_location_challenge;
            case "ar":
                return R.drawable.map_ar_challenge;
            case "code":
                return R.drawable.map_code_challenge;
            default:
                return R.drawable.map_location_challenge;
        }
    }

    /**
     * Determines Challenge color
     * @param challengeType String
     */
    public static int determineChallengeColor(String challengeType) {
        // Colours the points badge of the info window by challenge type; an unknown type is drawn
        // in black.
        switch (challengeType) {
            case "photo":
                return Color.parseColor("#CC9718"); // Orange
            case "tweet":
            case "facebook":
            case "instagram":
                return Color.parseColor("#067488"); // Turquoise blue
            case "location":
                return Color.parseColor("#588C1A"); // Green
            case "link":
                return Color.parseColor("#B81545"); // Red
            case "ar":
                return Color.parseColor("#5C2170"); // Purple
            case "code":
                return Color.parseColor("#D06F01"); // Dark orange
            default:
                return Color.BLACK;
        }
    }

    private void goToCompleted() {
        // Replaces this screen through the host activity; loadData calls this once every visible
        // challenge is completed.
        ScavengerHuntCompletedFragment f = new ScavengerHuntCompletedFragment();
        parentActivity.changeFragment(f);
    }

    private void showFAQs() {
        // Passes the shared spinner so the FAQ loading can show progress with it.
        Utility.showFAQs(getActivity(), "ScavengerHuntFAQs", "Contest FAQs", progress_spinner);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).scavengerHuntPointsTV.setVisibility(View.GONE);
        if (mMap != null) {
            // Turns off the my-location layer when either location permission is held, so location
            // updates stop while the screen is paused.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(false);
            }
        }

        if (winnersBracketViewTimer != null) {
            // Stops the banner cycle; onResume starts a new timer if a tier with two messages
            // applies.
            winnersBracketViewTimer.cancel();
        }

        if (progress_spinner.isShowing()) {
            progress_spinner.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, show the user's location
                    mMap.setMyLocationEnabled(true);
                } else {
                    // Permission denied
                    Toast.makeText(getActivity(), "You need to allow location services", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Never called with content, because getInfoWindow supplies the whole window for
        // challenges; for other markers both methods return null and the map uses its default
        // window.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        if (marker.getSnippet() != null) {
            String markerSnippet = marker.getSnippet();

            // Load challenge model based on snippet id
            ScavengerHuntChallenge challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId", markerSnippet).findFirst();

            if (challenge != null && challenge.isValid()) {
                // Setup view for infoWindow
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View infoWindow = inflater.inflate(R.layout.scavenger_hunt_map_info_window, null);

                RelativeLayout pointsView = (RelativeLayout) infoWindow.findViewById(R.id.pointsView);
                // Assumes the pointsView background in the layout is a GradientDrawable; it is
                // recoloured with the type colour from determineChallengeColor.
                GradientDrawable gradientDrawable = (GradientDrawable)pointsView.getBackground();
                gradientDrawable.setColor(determineChallengeColor(challenge.getType()));

                TextView pointsTextView = (TextView) infoWindow.findViewById(R.id.pointsTextView);
                TextView pointsLabelTextView = (TextView) infoWindow.findViewById(R.id.pointsLabelTextView);
                TextView challengeTitleTextView = (TextView) infoWindow.findViewById(R.id.challengeTitleTextView);

                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Semibold.otf");
                pointsTextView.setTypeface(tf);
                pointsLabelTextView.setTypeface(tf);

                pointsTextView.setText(String.valueOf(challenge.getPoints()));
                challengeTitleTextView.setText(challenge.getChallengeTitle());
                return infoWindow;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker.getSnippet() != null) {
            String markerSnippet = marker.getSnippet();
            ScavengerHuntChallenge challenge = realm.where(ScavengerHuntChallenge.class).equalTo("objectId", markerSnippet).findFirst();

            // Matches the list's click rule: only active, valid challenges open the action screen,
            // with the snippet as objectId.
            if (challenge != null && challenge.isActive() && challenge.isValid()) {
                // Create action fragment and add objectId to arguments bundle
                ScavengerHuntActionFragment fragment = new ScavengerHuntActionFragment();
                Bundle b = new Bundle();
                b.putString("objectId", markerSnippet);
                fragment.setArguments(b);
                parentActivity.changeFragment(fragment);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Reset
        parentView = null;
        parentActivity = null;
        // Clears the refresh listener so the released view no longer calls downloadData; the view
        // and activity references are dropped for the same reason.
        mSwipeRefreshLayout.setOnRefreshListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close Realm
        realm.close();
    }
}
