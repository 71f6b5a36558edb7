/*
 * Shows an event map screen with two modes: a live map and an HTML detail map in a web view,
 * switched by two buttons. On creation it reads an optional deep-link coordinate from the
 * arguments and sets up the location list. It then chains three downloads in a fixed order:
 * sponsorships, then scavenger hunt settings, then landmarks. When the last one finishes, loadData
 * rebuilds the list from the Realm database and loadMap positions the camera and draws landmarks
 * and sponsors. The map object arrives on its own through onMapReady, which also calls loadMap,
 * and loadMap does nothing until mMap is set. A Realm change listener reloads the list while the
 * fragment is resumed, and a rotation-vector sensor turns the camera bearing while the compass
 * button is selected.
 */
package com.quarotor.branded;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.FriendFinderFAQAdapter;
import com.quarotor.branded.adapter.MapAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.LocationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.Landmark;
import com.quarotor.branded.model.MapLocation;
import com.quarotor.branded.model.OnLandmarksDownloadCompleteListener;
import com.quarotor.branded.model.OnScavengerHuntSettingsDownloadCompleteListener;
import com.quarotor.branded.model.OnSponsorshipDownloadCompleteListener;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Sponsorship;
import com.quarotor.branded.webview.ExtendedWebView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends BrandedFragment implements SensorEventListener, OnMarkerClickListener, OnMapReadyCallback
{
	/**
	 * Request code passed to requestPermissions in loadMap and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_FINE_LOCATION = 6;
	private static final String TAG = "Map";

	/**
	 * Opened in onAttach and closed in onDestroy; every query in this fragment goes through this
	 * one instance, so it must not be used after onDestroy.
	 */
	private Realm realm;

	MainActivity parentActivity = null;
	private View parentView = null;

	/**
	 * Holds landmarks and map sponsors merged into one sorted list; the same list instance is
	 * handed to the adapter, and onItemClick reads it by row position, so both must stay in step.
	 */
	private List<MapLocation> mapLocationData = new ArrayList<MapLocation>();
	/**
	 * Passed with the map to Utility.displayLandMarksOnMap whenever loadMap runs.
	 */
	private List <Map <String,Polygon>> mapLandmarkArray = new ArrayList<Map <String,Polygon>>();
	private List <Marker> mapMarkerArray = new ArrayList<Marker>();
	private ListView listView;
	private MapAdapter mapAdapter;

	/**
	 * Null until onMapReady delivers the map; loadMap and updateCamera check for null before
	 * touching it.
	 */
	private GoogleMap mMap;
	private SharedPreferences mPrefs;

	private Dialog progress_spinner;

	private ExtendedWebView detailMapView;

	private Button liveMapButton;
	private Button graphicMapButton;

	private FrameLayout liveMapButtonContainer;
	private FrameLayout graphicMapButtonContainer;
	private LinearLayout buttonView;

	private ImageButton fullScreenButton;
	private ImageButton compassButton;

	private SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	RealmResults<Sponsorship> sponsorshipData;

	float[] mGravity;
	float[] mGeomagnetic;
	/**
	 * A 4x4 matrix buffer reused on every sensor event; getRotationMatrixFromVector and
	 * getOrientation both accept a 16-element array.
	 */
	private float[] mRotationMatrix = new float[16];
	/**
	 * Added, in degrees, to the sensor heading in onSensorChanged; as an unset float field it
	 * starts at 0.
	 */
	float mDeclination;

	private DisplayImageOptions options;

	/**
	 * Rebuilds the location list whenever the Realm changes; added in onResume and removed in
	 * onPause, so it only fires while the fragment is resumed.
	 */
	private RealmChangeListener realmListener = new RealmChangeListener()
	{
		@Override
		public void onChange(Object element)
		{
			loadData();
		}

	};
	/**
	 * Set only when both deep-link keys are present; loadMap then moves the camera there at zoom
	 * 20 after its default move.
	 */
	private LatLng deepLinkLocation = null;
	/**
	 * The child map fragment; onResume asks it for the map while mMap is still null.
	 */
	private SupportMapFragment fragment;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		// The Realm is opened here, before onCreateView, because setupMapScreenTitle queries it
		// during view creation.
		super.onAttach(activity);

		// get the default realm instance for the database
		realm = Realm.getDefaultInstance();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Lets the screen rotate to any orientation the sensor reports while the map is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		parentView = inflater.inflate(R.layout.map, container, false);
		// The host must be a MainActivity; this is assigned before setupMapScreenTitle, which
		// calls changeTitle on it.
		parentActivity = (MainActivity) this.getActivity();

		setupMapScreenTitle();

		mPrefs = this.getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

		Bundle extras = getArguments();

		// check for deep linking extras
		if (extras != null)
		{
			// Both keys are required; with only one of them present the map opens at its normal
			// center.
			if (extras.containsKey("latitude") && extras.containsKey("longitude"))
			{
				double latitude = extras.getDouble("latitude");
				double longitude = extras.getDouble("longitude");

				deepLinkLocation = new LatLng(latitude, longitude);
			}
		}

		// load map fragment dynamically
		FragmentManager fm = getChildFragmentManager();
		// An existing child map fragment is reused first, so a restored child fragment manager
		// does not end up with a second map in the same container.
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.festival_map);
		if (fragment == null)
		{
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.festival_map, fragment).commit();
		}

		listView = (ListView) parentView.findViewById(R.id.listView);
		mapAdapter = new MapAdapter(this.getActivity());
		listView.setAdapter(mapAdapter);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A landmark is centered on the mean of its path points; for lines "10,50" and
				// "12,52", count is 2, so lat becomes (50+52)/2 = 51 and lon becomes (10+12)/2 =
				// 11.
				double lat = 0;
				double lon = 0;

				double count = 0;

				MapLocation mapLocation = mapLocationData.get(position);

				if (mapLocation != null && mapLocation.getPath() != null && !mapLocation.getPath().equals(""))
				{
					// If there is a landmark location inside the Realm, use that.
					String points = mapLocation.getPath();
					// The path holds one point per line; both LF and CRLF line endings are
					// accepted.
					String pointArray[] = points.split("\\r?\\n");

					for (String point : pointArray)
					{
						String coordinate[] = point.split(",");
						// Lines that do not have exactly two comma-separated fields are skipped
						// and do not add to count.
						if (coordinate.length == 2)
						{
							count++;

							// Each point is stored longitude first, so index 1 is the latitude and
							// index 0 the longitude.
							double lati = Double.parseDouble(coordinate[1]);
							double lng = Double.parseDouble(coordinate[0]);

							lat += lati;
							lon += lng;
						}
					}

					// average the centermost lat/long value
					// this should get the average coordinate from which to calculate the center of the landmark.
					lat /= count;
					lon /= count;

					Location location = new Location("");
					location.setLatitude(lat);
					location.setLongitude(lon);

					centerMap(location);
				}
				else
				{
					// else try to use the default latitude and longitude from the data segment.
					Location location = new Location("");
					// Sponsor entries carry no path, so they center on the latitude and longitude
					// that loadData copied from the sponsorship.
					location.setLatitude(mapLocation.getLatitude());
					location.setLongitude(mapLocation.getLongitude());

					centerMap(location);
				}

			}
		});

		// Created here so that downloadData, called next, can show it and the final download
		// callback can dismiss it.
		progress_spinner = Utility.LoadingSpinner(this.getActivity());
		downloadData();

		// setup the full screen button.
		fullScreenButton = (ImageButton) parentView.findViewById(R.id.fullScreenButton);

		// The button's selected state records full-screen mode. buttonView is looked up further
		// down, which works because clicks only arrive after onCreateView has returned.
		fullScreenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Perform action on clicks, depending on whether it's now checked

				if (fullScreenButton.isSelected())
				{
					fullScreenButton.setSelected(false);
					listView.setVisibility(View.VISIBLE);
					buttonView.setVisibility(View.VISIBLE);
				}
				else
				{
					fullScreenButton.setSelected(true);
					listView.setVisibility(View.GONE);
					buttonView.setVisibility(View.GONE);
				}
			}
		});

		// Needed by the compass toggle and by onResume, which re-registers the sensor when the
		// compass was left on.
		mSensorManager = (SensorManager) getActivity().getSystemService(getActivity().SENSOR_SERVICE);

		compassButton = (ImageButton) parentView.findViewById(R.id.compassButton);
		compassButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				compassChanged();
			}
		});

		// Loading, empty and failed images all show the same drawable. These options are passed to
		// displaySponsorsOnMap when the sponsor markers are drawn.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading)        /* Image to show while the image is loading */
				.showImageForEmptyUri(R.drawable.loading)    /* Image to show if an empty image is loaded */
				.showImageOnFail(R.drawable.loading)        /* Image to show if we fail to load the image */
				.bitmapConfig(Bitmap.Config.ARGB_8888)       /* Lets you forward a specific config for the loaded bitmap */
				.cacheOnDisk(true)                        /* Whether loaded images will be cached on the disk */
				.build();

		// A font loaded from the app's assets and applied to both map selector buttons below.
		Typeface typeface = Typeface.createFromAsset(parentView.getContext().getAssets(), "fonts/Tungsten_Medium.otf");

		// get the 2 map selector buttons
		liveMapButton = (Button) parentView.findViewById(R.id.liveMapButton);
		graphicMapButton = (Button) parentView.findViewById(R.id.graphicMapButton);

		buttonView = (LinearLayout) parentView.findViewById(R.id.buttonView);

		// get the 2 button container sections, which hold the background colors of the buttons
		liveMapButtonContainer = (FrameLayout) parentView.findViewById(R.id.liveMapButtonContainer);
		graphicMapButtonContainer = (FrameLayout) parentView.findViewById(R.id.graphicMapButtonContainer);

		// set the custom type face
		liveMapButton.setTypeface(typeface);
		graphicMapButton.setTypeface(typeface);

		// live map button listener
		liveMapButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeMap(v);
			}
		});

		// detail map button listener
		graphicMapButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeMap(v);
			}
		});

		detailMapView = (ExtendedWebView) parentView.findViewById(R.id.detailMapView);

		// scroll view to the center of webview.
		detailMapView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(final WebView webView, String url)
			{
				// use the Handler to delay the calculation so that the webview (specifically the bitmap),
				// has time to load.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// Centers the content horizontally; with a content width of 2000 and a
						// view width of 800, this scrolls to 1000 - 400 = 600.
						int xScroll = ((ExtendedWebView)webView).getContentWidth() / 2 - webView.getWidth() / 2;

						// scroll to X position. Y position is already set to 0 by default
						detailMapView.scrollTo(xScroll, 0);
					}
				}, 500);
			}
		});

		// display the live map by default.
		changeMap(liveMapButton);

		return parentView;
	}

	/**
	 * setupMapScreenTitle - This method gets the setting for the Map Screen Title from the settings in the realm database.
	 */
	private void setupMapScreenTitle()
	{
		// The title is used only when exactly one "mapTitle" row exists; zero or duplicate rows
		// fall back to the default.
		RealmResults<Setting> data = realm.where(Setting.class).equalTo("settingName", "mapTitle").findAll();
		if (data.size() == 1)
		{
			String mapTitle = data.first().getSettingValue();

			parentActivity.changeTitle(mapTitle);
		}
		else
		{
			// set the title to the default if there's no valid data.
			parentActivity.changeTitle("Event Map");
		}
	}

	/**
	 *
	 * changeMap
	 *
	 * @param content
	 *            - the button that selects which map to display
	 *
	 * - this code works by changing the visibility of the detailMapView (HTML content), and information from the parent container
	 *
	 */
	private void changeMap(View content)
	{
		// default should be live map.
		if (content.equals(liveMapButton))
		{
			// hide the detail view (live map should always be underneath)
			detailMapView.setVisibility(View.GONE);
			LocationManager.getInstance(getActivity()).turnOnLocationManager();

			// highlight the live map button
			liveMapButtonContainer.setBackgroundColor(Color.WHITE);
			liveMapButton.setTextColor(getResources().getColor(R.color.highlight_color1));

			// dim the detail map button
			graphicMapButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color2));
			graphicMapButton.setTextColor(Color.WHITE);
		}
		else
		{
			// make the detail map visible (html map)
			detailMapView.setVisibility(View.VISIBLE);

			liveMapButtonContainer.setBackgroundColor(getResources().getColor(R.color.highlight_color2));
			liveMapButton.setTextColor(Color.WHITE);

			// highlight the detail map button
			graphicMapButtonContainer.setBackgroundColor(Color.WHITE);
			graphicMapButton.setTextColor(getResources().getColor(R.color.highlight_color1));
		}
	}

	@SuppressLint("MissingPermission")
	private void loadMap()
	{
		// Called both from onMapReady and at the end of the download chain. Whichever call comes
		// first while mMap is null does nothing. If the map is ready before the downloads finish,
		// this runs twice, and the second run uses the freshly imported data.
		if (mMap != null)
		{
			/*
			 * wait for all the data components to load. Then place landmarks and sponsors
			 * on the map. Also call the method to display the users's location if the app can get their position.
			 */
			MapsInitializer.initialize(getActivity());

			// Defaults to 17; a stored zoom level of 0 is treated as unset, so for example 0
			// becomes 17, while 15 is kept as 15.
			int zoomLevel = 17;

			ScavengerHuntSettings scavengerHuntSettings = realm.where (ScavengerHuntSettings.class).findFirst();

			if (scavengerHuntSettings != null)
			{
				zoomLevel = scavengerHuntSettings.getMapZoomLevel();

				if (zoomLevel == 0)
				{
					zoomLevel = 17;
				}
			}

			LatLng festLatLng = Utility.determineMapCenter(realm);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(festLatLng, zoomLevel));
			mMap.setOnMarkerClickListener(this);

			Utility.displayLandMarksOnMap(mapLandmarkArray, realm, mMap, parentView, this.getActivity());

			Utility.displaySponsorsOnMap(sponsorshipData, mMap, options, this.getActivity());

			// The location layer is turned on only when fine location is granted. Otherwise the
			// permission is requested on API 23 and above, and the result arrives in
			// onRequestPermissionsResult; below API 23 no request is made.
			if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				mMap.setMyLocationEnabled(true);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION);
				}
			}

			// This move comes last so that the deep-link position overrides the default center and
			// zoom set above.
			if (deepLinkLocation != null)
			{
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deepLinkLocation, 20));
			}
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_FINE_LOCATION)
		{
			// Only the first result is checked, because loadMap requests a single permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				mMap.setMyLocationEnabled(true);
			}
		}
	}

	private void downloadData()
	{
		// The three downloads run strictly one after another, each started from the previous one's
		// callback. Each callback checks isAdded before using getActivity, and stops the chain if
		// the fragment has been detached in the meantime.
		progress_spinner.show();

		WebService.getInstance(this.getActivity()).downloadAndImportSponsorshipData(new OnSponsorshipDownloadCompleteListener()
		{
			@Override
			public void onSponsorshipDownloadComplete()
			{
				if (isAdded())
				{
					WebService.getInstance(MapFragment.this.getActivity()).downloadAndImportScavengerHuntSettings(new OnScavengerHuntSettingsDownloadCompleteListener()
					{
						@Override
						public void onScavengerHuntSettingsDownloadComplete()
						{
							if (isAdded())
							{
								WebService.getInstance(MapFragment.this.getActivity()).downloadAndImportMapLandmarks(new OnLandmarksDownloadCompleteListener()
								{
									@Override
									public void onLandmarksDownloadComplete()
									{
										if (isAdded())
										{
											// Landmarks are the last download, so the spinner is
											// dismissed and the list and map are built only here.
											progress_spinner.dismiss();
											loadData();
											loadMap();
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

	private void loadData()
	{
		// Rebuilds the list from scratch on each call, so repeated calls from the Realm listener
		// do not duplicate entries.
		mapLocationData.clear();

		// Landmark entries carry a path and a color but no coordinates; onItemClick centers them
		// from the path.
		RealmResults<Landmark> data = realm.where(Landmark.class).sort("name", Sort.ASCENDING).findAll();
		for (Landmark landmark : data)
		{
			MapLocation mapLocation = new MapLocation();
			mapLocation.setLabel(landmark.getName());
			mapLocation.setColor(landmark.getColor());
			mapLocation.setPath(landmark.getPath());
			mapLocationData.add(mapLocation);
		}

		// retrieve all the sponsorship values that contain the key-value pair of location:map.
		// once that is retrieved, loop through the data and store in a secondary temporary list
		// that contains values for both landmark and sponsor locations.
		sponsorshipData = realm.where(Sponsorship.class).equalTo("location", "map").sort("name", Sort.ASCENDING).findAll();

		for (Sponsorship sponsorship : sponsorshipData)
		{
			MapLocation mapLocation = new MapLocation();
			mapLocation.setLabel(sponsorship.getName());
			mapLocation.setLatitude(Double.valueOf(sponsorship.getLatitude()));
			mapLocation.setLongitude(Double.valueOf(sponsorship.getLongitude()));
			mapLocationData.add(mapLocation);
		}

		// The two queries are sorted separately, so the merged list is sorted again
		// case-insensitively by label. For example, "beer tent" comes before "Main Stage", which
		// would not happen with a plain compareTo.
		Collections.sort(mapLocationData, new Comparator<MapLocation>()
		{
			@Override
			public int compare(MapLocation lhs, MapLocation rhs)
			{
				// assign comparison values.
				String leftValue = lhs.getLabel();
				String rightValue = rhs.getLabel();

				return leftValue.compareToIgnoreCase(rightValue);
			}
		});

		// The adapter receives the same list instance that onItemClick indexes into.
		mapAdapter.setData(mapLocationData);
		mapAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		if (marker.getTitle() != null)
		{
			// A marker is matched to a map sponsor by its title.
			RealmResults<Sponsorship> data = realm.where(Sponsorship.class).equalTo("location", "map").equalTo("name", marker.getTitle()).findAll();
			if (data.size() == 1)
			{
				Sponsorship sponsorship = data.first();
				Utility.deepLink(sponsorship.getClickThru(), sponsorship.getName(), parentActivity, realm);
				// Returning true consumes the click, so the map's default marker handling is
				// skipped. Unmatched titles, or titles matching more than one sponsor, return
				// false and get the default behavior.
				return true;
			}
		}

		return false;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onResume()
	{
		super.onResume();

		if (mMap == null)
		{
			// The map is requested only while mMap is null; the result arrives in onMapReady.
			fragment.getMapAsync(this);
		}

		realm.addChangeListener(realmListener);

		// onPause always unregisters the sensor, so a compass left on is registered again here.
		if (compassButton.isSelected())
		{
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		}

		Analytics.getInstance(this.getActivity()).trackScreenWithName("Festival Map Screen", null);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onPause()
	{
		super.onPause();
		LocationManager.getInstance(getActivity()).turnOffLocationManager();
		mSensorManager.unregisterListener(this);
		realm.removeChangeListener(realmListener);

		if (mMap != null)
		{
			// The location layer is switched off only when a location permission is still held;
			// otherwise the method returns early with the layer untouched.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}

			mMap.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// The map must be stored before loadMap is called, because loadMap does nothing while mMap
		// is null.
		mMap = googleMap;
		loadMap();
	}

	@SuppressWarnings("deprecation")
	private void centerMap(Location location)
	{
		LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
		// Animates to the point while keeping the current zoom, tilt and bearing.
		mMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
	}

	private void showMapFAQs()
	{
		// Builds a full-screen FAQ dialog only while the fragment is attached, because it needs
		// the activity for the dialog and the inflater.
		if (isAdded())
		{
			final Dialog dialog = new Dialog(this.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@SuppressLint("InflateParams")
			View dialogView = inflater.inflate(R.layout.dialog_friend_finder_faqs, null, false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(dialogView);

			ListView faqListView = (ListView) dialog.findViewById(R.id.faqListView);
			TextView titleText = (TextView) dialog.findViewById(R.id.textView);
			titleText.setText("Festival Map FAQs");

			final FriendFinderFAQAdapter adapter = new FriendFinderFAQAdapter(this.getActivity());
			faqListView.setAdapter(adapter);

			// Each question and answer is a single-entry map, and the order of this list is the
			// order shown in the dialog.
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();

			// QUESTION
			Map<String, String> questionSet = new HashMap<String, String>();

			questionSet.put("What is the difference between the live and detail maps?", "The live map uses a standard global positioning system (GPS) to show your approximate location on the map in relation to many of " + "the festival features e.g. stages, camping, food, etc.   " + "The detail map is a detailed rendering of the festival grounds and is a good alternative to the live map if you are " +
																							  "experiencing connectivity issues with the live map.  Note that this detail map will not display your location or any live coordinates but can be pinched and zoomed to see different locations.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put(
					"How do I navigate to different locations on the live map?", "To navigate to different locations simply scroll to the specific place you are looking for from the list below the " + "live map and press on the location.  The map will automatically " + "center to display your selected location.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("Can I drop a pin to remember a specific location on the live map?", "Yes you can drop a pin on an unlimited number of locations and also name them e.g. \u201Cmy camping spot\u201D or " + "\u201Cwhere my car is parked\u201D, etc.  To place a pin on the map simply press the blue pin icon located in " + "the lower left hand corner of the map, give your pin a name and then the pin will be saved in your current location.  " +
																																	  " To remove all pins on the map press the no pins icon located below the blue pin icon and all of your pin locations will be removed");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("How do I know where I am located on the live map?", "To find your location press on the compass icon located in the lower right hand corner of the map.  The map will automatically center " + "and display a blue dot showing your specific location.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("How can I enable the map compass on the live map?", "To enable the compass feature on the map simply press the compass icon in the lower right of the map two times.  " + "Once activated you will see a blue dot showing your location with an arrow showing your relative direction.  " + "Note that it is highly recommended that you hold your phone horizontally (flat on your hand) to improve compass accuracy.  " +
																						 "To turn off the compass simply press the compass icon again and the blue arrow will disappear showing that " + "the compass is disabled.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("What do I do if the live map is not loading correctly or is taking too long?",
					"In the event of an unforeseen issue or connectivity problems with your cellular reception you may use the detail map instead.  " + "Note that this static map will not display your location or any live coordinates but can be pinched and zoomed to see different locations.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("Is there a full screen version of the map?",
					"Yes, to activate the full screen version of the map simply press the expand icon (two arrows) found in the upper left corner of the map and the map will expand to full screen.  To close full screen " +
					"press the same button and the map will collapse again.");
			data.add(questionSet);

			questionSet = new HashMap<String, String>();
			questionSet.put("How accurate is the live map?", "The map uses your phone\u2019s cellular reception combined with a standard global positioning system (GPS).  " + "Your location is generally accurate within a radius of approximately 500-1000 feet (depending upon your cellular reception and other possible disruptions).   " +
				"If you think your location may not be accurate you can try turning your cellular service off then back on again then restarting the app.");
			data.add(questionSet);

			adapter.setData(data);
			adapter.notifyDataSetChanged();

			ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	@SuppressWarnings("deprecation")
	private void compassChanged()
	{
		// The button's selected state mirrors whether the sensor listener is registered; onResume
		// and onPause rely on that state.
		if (compassButton.isSelected())
		{
			compassButton.setSelected(false);

			mSensorManager.unregisterListener(this);
		}
		else
		{
			compassButton.setSelected(true);

			if(mSensorManager != null)
			{
				// Rotation-vector updates are requested at the game rate, which is fast enough for
				// the bearing to follow the phone smoothly.
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

			float[] orientation = new float[3];
			// orientation[0] is the azimuth in radians; for example, π/2 becomes 90 degrees before
			// mDeclination is added.
			SensorManager.getOrientation(mRotationMatrix, orientation);

			float bearing = (float) Math.toDegrees(orientation[0]) + mDeclination;

			updateCamera(bearing);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// nothing here for now.
	}

	private void updateCamera(float bearing)
	{
		// the compass may turn before the map is ready
		if (mMap == null)
		{
			return;
		}

		// The new position copies the current target, zoom and tilt, and only the bearing changes.
		// moveCamera applies it at once rather than animating, so the frequent sensor updates do
		// not queue up animations.
		CameraPosition oldPos = mMap.getCameraPosition();
		CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	@SuppressLint("WrongConstant")
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// make sure to unbind the map so it doesn't leak.
		com.google.android.gms.maps.MapFragment fragment = (com.google.android.gms.maps.MapFragment) this.getActivity().getFragmentManager().findFragmentById(R.id.festival_map);
		if (fragment != null)
		{
			this.getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
		}

		// Drops the view and activity references once the view hierarchy is gone.
		parentView = null;
		parentActivity = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Closes the Realm opened in onAttach; nothing in this fragment may query it after this
		// point.
		realm.close();
	}
}
