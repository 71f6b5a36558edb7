/*
 * Lets the user pick one weather location and stores it as the only WeatherLocation row in Realm.
 * A location can come from typed text, from the device position, or from a station zip. Text
 * entered with the keyboard search key, or any edit that leaves five or more characters, goes to
 * search(), which fills searchResults from a JSON response and gives them, with the saved rows, to
 * the adapter; tapping a result runs saveWeatherLocation and then saveWeatherData. The position
 * path runs getCurrentLocation, handleNewLocation, FetchAddressIntentService and
 * AddressResultReceiver, which writes the address into the search box so the text watcher starts a
 * search; locationServicesUsed or stationLocationUsed makes that search save its single result at
 * once. The realm opened in onAttach is shared by all these steps and must stay open until
 * onDestroy closes it.
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.WeatherSettingsAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnWeatherLocationDownloadCompleteListener;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.WeatherLocation;
import com.quarotor.branded.model.WeatherSearchResult;
import com.quarotor.branded.service.FetchAddressIntentService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class WeatherSettingsFragment extends Fragment {

    /**
     * Screen name passed to both analytics calls in onResume.
     */
    private static final String analyticsScreenClass = "Weather Settings Screen";

    /**
     * Holds the latest search results; search() leaves at most one entry here, and list taps and
     * the auto-save call index into it by position.
     */
    private ArrayList<WeatherSearchResult> searchResults = new ArrayList<WeatherSearchResult>();
    /**
     * Text of the latest search, taken from the search box or from the address returned by the
     * lookup service.
     */
    private String searchText = "";
    /**
     * Created in onCreateView; shown when an address lookup starts and dismissed by the address
     * result or by any search response that arrives while the fragment is attached.
     */
    private Dialog progress_spinner;
    /**
     * Static so code outside this fragment can post message 1 to start a location lookup; it is
     * replaced on every onCreateView, so it always targets the newest view.
     */
    public static Handler handler;
    
    private LayoutInflater inflater;
    private View parentView;
    private ListView listView;
    private EditText searchView;
    
    private WeatherSettingsAdapter mAdapter;
    private ViewGroup footer;

    private Realm realm;
    
    /**
     * Lets handleNewLocation act on only the first fix after each getCurrentLocation call, which
     * resets it to false.
     */
    private boolean locationFixAchieved = false;
    /**
     * Set by the address receiver so the next search response saves its single result directly
     * instead of listing it; cleared after each response, and after an error while attached.
     */
    private boolean locationServicesUsed = false;
    /**
     * Same role as locationServicesUsed, but set by the station button in the alert dialog.
     */
    private boolean stationLocationUsed = false;


    /**
     * Permission request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_COARSE_LOCATION = 6;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private AddressResultReceiver mResultReceiver;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    @Override
    public void onAttach(Context context) {
        // The realm opened here is used by onCreateView, the search callbacks and the dialog, so
        // all of them must run between onAttach and the close in onDestroy.
        super.onAttach(context);

        // Opens/create realm database
        realm = Realm.getDefaultInstance();
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // The no-argument Handler binds to the calling thread's looper; onCreate runs on the main
        // thread, so onReceiveResult can touch views directly.
        mResultReceiver = new AddressResultReceiver(new Handler());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Balanced power priority with a 1000 ms interval; this request is used only when no last
        // known location exists.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1000);

        // Passes every non-null location to handleNewLocation, which ignores all but the first;
        // updates keep arriving until onPause removes this callback.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if(location != null)
                    {
                        handleNewLocation(location);
                    }
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        parentView = inflater.inflate(R.layout.fragment_weather_settings, container, false);
        InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Message code 1 is the only one handled, and it starts a location lookup.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        getCurrentLocation();
                        break;
                }
            }
        };

        // Finds list graphical element.
        listView = (ListView)parentView.findViewById(R.id.listView);

        // Configures list to send event to this class.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // saveWeatherLocation ignores any position that is not below searchResults.size(),
                // so a tap on a row past the search results does nothing.
                saveWeatherLocation(position);
            }
        });

        // Creates instance of the adapter and configures list.
        mAdapter = new WeatherSettingsAdapter(getActivity());
        listView.setAdapter(mAdapter);

        // Shows a message when the list is empty.
        listView.setEmptyView(parentView.findViewById(R.id.emptyElement));


        // Finds search text box graphical element.
        searchView = (EditText)parentView.findViewById(R.id.searchView);
        // Focuses the search box so typing can begin without a tap.
        searchView.requestFocus();

        // On search executes the search button pressed on keyboard
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; it returns true even for an empty box so the
                // keyboard does nothing more, while any other action returns false for default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if(!v.getText().toString().isEmpty()) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                        // Clears the old results before the request, so a response without a
                        // location leaves the list empty.
                        searchResults.clear();
                        searchText = v.getText().toString();
                        search();

                    }
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit that leaves five or more characters sends a new request, so typing a
                // five-digit zip searches at the fifth character and again after every later edit.
                // Programmatic setText from the address receiver or the station button starts a
                // search the same way, while setText("") never does.
                if(!searchView.getText().toString().isEmpty() && searchView.getText().length() >= 5)
                {
                    searchResults.clear();
                    searchText = searchView.getText().toString();
                    search();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Creates dialog.
        progress_spinner = Utility.LoadingSpinner(getActivity());


        // Removes location that does not have an ID.
        RealmResults<WeatherLocation> weatherLocationObjects = realm.where(WeatherLocation.class).findAll();
        if (weatherLocationObjects.size() > 0) {
            WeatherLocation savedLocation = weatherLocationObjects.first();
            if (savedLocation != null) {
                if (!Utility.isStringInt(savedLocation.getId())) {
                    // Deletes location.
                    realm.beginTransaction();
                    realm.where(WeatherLocation.class).findAll().deleteAllFromRealm();
                    realm.commitTransaction();
                }
            }
        }


        // Sets data of adapter, searchResults is empty at this point.
        if(mAdapter != null)
        {
            // Shows the saved locations together with the still-empty results, so the list starts
            // with the current selection.
            RealmResults<WeatherLocation> savedLocations = realm.where(WeatherLocation.class).findAll();
            mAdapter.setData(searchResults, savedLocations);
            mAdapter.notifyDataSetChanged();
        }


        return parentView;
    }


    /**
     *
     * Search method
     *
     */
    private void search() {

        System.out.println("search text is: " + this.searchText);

        // Cleans up search text with utf-8 encoding engine. 
        try {
            // Inserts search text.
            String url = getString(R.string.weather_search_url).replace("%ZIP%", URLEncoder.encode(this.searchText, "utf-8").replace("+", "%20"));

            // Executes network request.
            BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(),
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A response that arrives after the fragment is detached is dropped
                            // before it touches views or realm, and the two flags are left as they
                            // were.
                            if(isAdded()) {
                                progress_spinner.dismiss();
                            }
                            else
                            {
                                return;
                            }

                            // Parse result.
                            try {

                                // A response with a "location" object yields exactly one result,
                                // and each field is copied only when present; without that object
                                // the list stays as the caller cleared it.
                                if(response.has("location")) {
                                    JSONObject location = response.getJSONObject("location");
                                    WeatherSearchResult result = new WeatherSearchResult();
                                    if(location.has("postalCode")) result.setId(location.getString("postalCode"));
                                    if(location.has("city")) result.setName(location.getString("city"));
                                    if(location.has("adminDistrictCode")) result.setState(location.getString("adminDistrictCode"));
                                    if(location.has("latitude")) result.setLat(location.getDouble("latitude"));
                                    if(location.has("longitude")) result.setLon(location.getDouble("longitude"));
                                    searchResults.clear();
                                    searchResults.add(result);
                                }

                                // A search started by the address receiver or the station button
                                // saves its result at once, but only when exactly one result
                                // exists; otherwise the results are listed for the user to pick.
                                if((locationServicesUsed || stationLocationUsed) && searchResults.size() == 1)
                                {
                                    saveWeatherLocation(0);
                                }
                                else {
                                    // Set data into adapter.
                                    if (mAdapter != null) {
                                        RealmResults<WeatherLocation> savedLocations = realm.where(WeatherLocation.class).findAll();
                                        mAdapter.setData(searchResults, savedLocations);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // a located or station search saves its one result only once
                            locationServicesUsed = false;
                            stationLocationUsed = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // The flags are reset only while attached, so an error that arrives
                            // after detaching leaves them set.
                            if(isAdded()) {
                                progress_spinner.dismiss();
                                locationServicesUsed = false;
                                stationLocationUsed = false;
                            }
                            else
                            {
                                return;
                            }
                        }
                    });

            // Volley delivers both listeners on the main thread, so they can update views and use
            // the realm opened on that thread.
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     *
     * Get XML attributes
     *
     */
    private Map<String, String> getAttributes(XmlPullParser parser) throws Exception {
        // getAttributeCount returns -1 when the parser is not on a start tag, which is turned into
        // an exception; otherwise every attribute is copied as name to value.
        int size = parser.getAttributeCount();

        // Throws exception if attributes null.
        if (size == -1) {
            throw new Exception("Required entity attributes missing");
        }

        // Captures all attributes.
        Map<String, String> attributes = new HashMap<String, String>(size);
        for(int i=0; i<size; i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributes;
    }

    /**
     *
     * Gets weather location saved by user and stores it in database.
     *
     */
    private void saveWeatherLocation(int position)
    {
        if(searchResults != null && position < searchResults.size())
        {
            if(searchResults.get(position) != null)
            {
                // Hides the keyboard before saving, because the first save may leave this screen.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                if (position < searchResults.size()) {

                    // Checks whether this is the first saved location.
                    boolean firstTimeSavingWeatherLocation = realm.where(WeatherLocation.class).findAll().size() == 0;

                    saveWeatherData(searchResults.get(position), firstTimeSavingWeatherLocation);

                }
            }
        }
    }

    /**
     * Replaces every saved location with this one inside a single transaction, so the store holds
     * at most one WeatherLocation and never sits empty between the delete and the create.
     */
    private void saveWeatherData(WeatherSearchResult item, boolean firstTimeSavingWeatherLocation) {

        realm.beginTransaction();
        
        // Deletes all the saved weather locations.
        realm.where(WeatherLocation.class).findAll().deleteAllFromRealm();

        // Creates new object.
        WeatherLocation weatherLocation = realm.createObject(WeatherLocation.class);

        // Sets data.
        weatherLocation.setId(item.getId());
        weatherLocation.setName(item.getName());
        weatherLocation.setLat(item.getLat());
        weatherLocation.setLon(item.getLon());

        // Commits object
        realm.commitTransaction();

        // Logs event in Firebase Analytics.
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("setting", "weather");
        firebaseBundle.putString("preference", "activate");
        // The name is passed through Utility.truncate with a limit of 97 before it is logged as
        // the event label.
        firebaseBundle.putString("label", Utility.truncate(item.getName(), 97));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("settings_configured", firebaseBundle);

        // Empties the results and the box; the empty text is under five characters, so the watcher
        // starts no new search.
        clearSearchResults();
        locationServicesUsed = false;

        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current time minus one day, in epoch milliseconds, under
        // lastModifiedWeatherDate; a save at noon stores noon of the previous day. commit() writes
        // it synchronously before the screen may close.
        Calendar soon = GregorianCalendar.getInstance();
        soon.setTime(new Date());
        soon.add(Calendar.DAY_OF_YEAR, -1);
        editor.putLong("lastModifiedWeatherDate", soon.getTime().getTime());
        editor.commit();

        // Only the first saved location closes this screen through the activity's back handling;
        // later changes stay on it.
        if(firstTimeSavingWeatherLocation)
        {
            ((MainActivity)getActivity()).onBackPressed();
        }


    }

    /**
     * Saves the item as a UserWeatherLocation object linked to the user in the background. On
     * success it downloads and imports the location into Realm and then does the same cleanup,
     * timestamp and first-time close as saveWeatherData; on failure nothing more happens.
     */
    private void saveWeatherDataInCloud(WeatherSearchResult item, ParseUser currentUser, boolean firstTimeSavingWeatherLocation) {

        ParseObject userRelationship = new ParseObject("UserWeatherLocation");
        userRelationship.put("weatherLocationId", item.getId());
        userRelationship.put("name", item.getName());
        userRelationship.put("lat", item.getLat());
        userRelationship.put("lon", item.getLon());
        userRelationship.put("user",currentUser);

        userRelationship.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if(e == null)
                {
                    // Saves item in realm database.
                    WeatherLocation.downloadAndImportWeatherLocation(new OnWeatherLocationDownloadCompleteListener() {
                        @Override
                        public void onWeatherLocationDownloadComplete() {
                            //action to take when is completed
                            clearSearchResults();
                            locationServicesUsed = false;

                            SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            Calendar soon = GregorianCalendar.getInstance();
                            soon.setTime(new Date());
                            soon.add(Calendar.DAY_OF_YEAR, -1);
                            editor.putLong("lastModifiedWeatherDate", soon.getTime().getTime());
                            editor.commit();

                            if(firstTimeSavingWeatherLocation)
                            {
                                ((MainActivity)getActivity()).onBackPressed();
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Resets the search state and refreshes the adapter with the saved rows, so after a save the
     * list shows only the stored location.
     */
    private void clearSearchResults() {

        // Clears search result text box
        searchResults.clear();
        searchView.setText("");

        if(mAdapter != null) {

            // Runs query to grab list of saved items
            RealmResults<WeatherLocation> savedLocations = realm.where(WeatherLocation.class).findAll();

            // Refreshes data in the adapter.
            mAdapter.setData(searchResults, savedLocations);
            mAdapter.notifyDataSetChanged();
        }
    }

    /*
     *
     * Obtains user's location.
     *
     */
    private void getCurrentLocation() {

        // Check for location permissions
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_COARSE_LOCATION);
        }

        // From API 23 onward the lookup stops here until the permission is granted; below API 23
        // permissions are granted at install, so this condition never returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Resets the guard so the first fix of this lookup is acted on.
        locationFixAchieved = false;
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Requests location updates when no last location is known.
                        if (location != null) {
                            handleNewLocation(location);
                        } else {
                            // Without a last known location, this starts repeated updates; the
                            // null looper delivers them on the calling main thread, and they stop
                            // only in onPause.
                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case REQUEST_COARSE_LOCATION:
                // Only the first result is checked because only one permission is requested; a
                // denial shows a toast and starts no lookup.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentLocation();
                } else {
                    Toast.makeText(getActivity(), "You need to allow location services", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Receives the address text from FetchAddressIntentService and feeds it back into the search
     * flow.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Displays address line.
            progress_spinner.dismiss();
            searchText = resultData.getString("com.quarotor.branded.RESULT_DATA_KEY");
            locationServicesUsed = true;
            searchView.setText(searchText);
        }
    }

    /**
     * The fix is sent to the address service, whose reply arrives in mResultReceiver; later fixes
     * are ignored until getCurrentLocation resets locationFixAchieved.
     */
    private void handleNewLocation(Location location) {
        // Handles only the first location fix.
        if(!locationFixAchieved) {

            locationFixAchieved = true;

            // Displays console log message in console.
            System.out.println(location.toString());

            Double currentLatitude = location.getLatitude();
            Double currentLongitude = location.getLongitude();

            // Creates a new IntentService to get the full address of the location.
            Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);

            // Gives service a way to communicate its response to success or failure.
            intent.putExtra("com.quarotor.branded.RECEIVER", mResultReceiver);

            // Sets active location data.
            intent.putExtra("com.quarotor.branded.LOCATION_DATA_EXTRA", location);

            // Starts the service of translating coordinates into a text address.
            getActivity().startService(intent);


            // The spinner stays up until the receiver or a search response dismisses it.
            progress_spinner.show();
        }
    }


    /**
     * Sets the title and reports the screen view to both analytics paths on every resume.
     */
    public void onResume() {
        super.onResume();

        // Sets title
        ((MainActivity)getActivity()).changeTitle("Weather Settings");

        // Logs event in web analytics.
        Analytics.getInstance(getActivity()).trackScreenWithName(this.analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SETTINGS, this.analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any updates started by getCurrentLocation; a later lookup can request them again.
        if(mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     *
     * Runs when fragment is closed.
     *
     */
    public void onDestroyView() {
        super.onDestroyView();

        // Clean up.
        Utility.unbindDrawables(listView);
        // Nulling the adapter makes the later callbacks skip their adapter refresh through the
        // null checks.
        listView.setOnItemClickListener(null);
        parentView = null;
        listView = null;
        mAdapter = null;

        //call the garbage collector
        System.gc();
    }

    /**
     * Not a framework override; when called, it shows the location choice dialog instead of
     * leaving.
     */
    public void onBackPressed()
    {
        showAlert();
    }

    private void showAlert() {

        // Sets alert
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity())
                .setTitle(getResources().getString(R.string.weather_location_title))
                .setMessage(getResources().getString(R.string.weather_location_message))
                .setIcon(android.R.drawable.ic_dialog_alert);

        // Performs user action depending on selected action.
        alert.setPositiveButton("Use My Location", (dialog, whichButton) -> {
            dialog.dismiss();
            getCurrentLocation();
        });
        // Performs user action depending on selected action.
        SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
        if(siteInfo != null) {
            if (!siteInfo.getZip().isEmpty()) {
                alert.setNeutralButton("Use Station Location", (dialog, which) -> {
                    dialog.dismiss();
                    stationLocationUsed = true;
                    searchView.setText(siteInfo.getZip());
                });
            }
        }
        // Replaces this screen with a new MainFragment without saving any location.
        alert.setNegativeButton("Maybe Later", (dialog, which) -> {
            dialog.dismiss();
            MainFragment mainFragment = new MainFragment();
            MainActivity activity = (MainActivity)getActivity();
            activity.changeFragment(mainFragment);
        });

        alert.show();
    }

    @Override
    public void onDestroy() {
        // Closes the realm opened in onAttach; after this no realm query in this fragment may run.
        super.onDestroy();

        // Closes database.
        realm.close();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Intentionally saves no state.
    }
}
