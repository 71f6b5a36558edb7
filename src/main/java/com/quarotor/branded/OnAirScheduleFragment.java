/*
 * Shows one weekday's on-air show list, read from Realm and refreshed from the server at most
 * every 150 seconds per day. onCreateView wires seven day buttons to showDay, picks today's
 * weekday on first load and sets up the arrow buttons that page the day strip. onResume and
 * showDay both lead into loadData, which shows the cached rows at once and uses a per-day
 * timestamp in SharedPreferences to decide whether to call downloadData. downloadData replaces
 * that day's Realm rows with the parsed response and redraws the list. The Realm instance opened
 * in onAttach outlives the views and is closed only in onDestroy.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.OnAirScheduleAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnAirSchedule;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles displaying the Live Stream On Air Schedule Data
 */
public class OnAirScheduleFragment extends BrandedFragment {

    /**
     * Path appended to the base URL and followed by the lowercase day name, for example
     * "/shows/friday".
     */
    public static final String onAirScheduleEndpoint = "/shows/";
    private static final String analyticsScreenClass = "On Air Schedule Screen";
    private View parentView;
    private ListView listView;

    /**
     * Opened in onAttach, then closed and nulled in onDestroy; the download callback checks for
     * null so it stops writing once the fragment is gone.
     */
    private Realm realm;
    /**
     * Live Realm query for the selected day; its rows become invalid when downloadData deletes
     * them, which the click handler checks with isValid.
     */
    private RealmResults<OnAirSchedule> onAirSchedule;
    private OnAirScheduleAdapter mAdapter;

    private HorizontalScrollView horizontalScrollView;
    private ImageButton backButton, forwardButton;
    private Button mondayButton, tuesdayButton, wednesdayButton, thursdayButton, fridayButton, saturdayButton, sundayButton;
    /**
     * Buttons and day names are kept in the same Monday-to-Sunday order, so one index from showDay
     * or indexOf picks the matching button and name.
     */
    private ArrayList<Button> buttonArray = new ArrayList<>();
    private ArrayList<String> dayOfWeekArray = new ArrayList<>();

    // call webservice 2.5 mins after last call
    int contentCacheTimeInSeconds = 150;
    /**
     * SharedPreferences key holding the last fetch time. It is rebuilt with the day appended, for
     * example "onAirSchedulefriday", so each day has its own cache window.
     */
    private String onAirScheduleString = "onAirSchedule";

    /**
     * Lowercase English day name of the schedule on screen. It is empty only until the first
     * onCreateView, and after that it keeps the last chosen day across view recreation.
     */
    private String dayOfWeek = "";
    /**
     * Last horizontal scroll offset seen by updateArrows, used to ignore scroll events that did
     * not move the day strip sideways.
     */
    private int currentScrollX = 0;

    private Dialog progress_spinner;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here rather than in onCreateView, so the same instance survives view destruction
        // and is still usable by a pending download response until onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_on_air_schedule, container, false);

        listenLiveView = parentView.findViewById(R.id.listenLiveView);

        progress_spinner = Utility.LoadingSpinner(getActivity());

        listView = parentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // The results are live, so the row at this position may have been deleted by a
                // refresh; isValid below skips such rows instead of reading a removed object.
                if ((onAirSchedule != null && onAirSchedule.get(position) != null)) {
                    OnAirSchedule selectedSchedule = onAirSchedule.get(position);
                    if (selectedSchedule != null && selectedSchedule.isValid()) {
                        // The link is the site base URL plus the show's relative url with a
                        // target=vertical query, passed to Utility.deepLink together with the
                        // shared Realm.
                        String deeplink = Utility.buildBaseUrl(getActivity()) + selectedSchedule.getUrl() + "?target=vertical";
                        Utility.deepLink(deeplink, selectedSchedule.getName(), (MainActivity) getActivity(), realm);
                    }
                }
            }
        });

        mAdapter = new OnAirScheduleAdapter(getActivity());

        listView.setAdapter(mAdapter);

        backButton = parentView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft();
            }
        });

        forwardButton = parentView.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollRight();
            }
        });

        mondayButton = parentView.findViewById(R.id.mondayButton);
        mondayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(0);
            }
        });

        tuesdayButton = parentView.findViewById(R.id.tuesdayButton);
        tuesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(1);
            }
        });

        wednesdayButton = parentView.findViewById(R.id.wednesdayButton);
        wednesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(2);
            }
        });

        thursdayButton = parentView.findViewById(R.id.thursdayButton);
        thursdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(3);
            }
        });

        fridayButton = parentView.findViewById(R.id.fridayButton);
        fridayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(4);
            }
        });

        saturdayButton = parentView.findViewById(R.id.saturdayButton);
        saturdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(5);
            }
        });

        sundayButton = parentView.findViewById(R.id.sundayButton);
        sundayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(6);
            }
        });

        // Both lists are instance fields that persist when the view is recreated, so they are
        // cleared before refilling; without this, each recreation would append seven more entries.
        buttonArray.clear();
        buttonArray.add(mondayButton);
        buttonArray.add(tuesdayButton);
        buttonArray.add(wednesdayButton);
        buttonArray.add(thursdayButton);
        buttonArray.add(fridayButton);
        buttonArray.add(saturdayButton);
        buttonArray.add(sundayButton);

        dayOfWeekArray.clear();
        dayOfWeekArray.add("monday");
        dayOfWeekArray.add("tuesday");
        dayOfWeekArray.add("wednesday");
        dayOfWeekArray.add("thursday");
        dayOfWeekArray.add("friday");
        dayOfWeekArray.add("saturday");
        dayOfWeekArray.add("sunday");

        //see what day of the week it is. only on first load
        if (dayOfWeek.isEmpty()) {
            // Locale.ENGLISH keeps the name matching the entries above whatever the device
            // language; for example a Friday formats as "Friday" and lowercases to "friday".
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH); // the day of the week spelled out completely
            dayOfWeek = simpleDateformat.format(System.currentTimeMillis()).toLowerCase();
        }

        onAirScheduleString = "onAirSchedule" + dayOfWeek;

        // After a showDay call, dayOfWeek holds the chosen day, so when the view is recreated the
        // chosen day, not today, is highlighted.
        int todaysIndex = dayOfWeekArray.indexOf(dayOfWeek);
        buttonArray.get(todaysIndex).setTextColor(getResources().getColor(android.R.color.black));

        horizontalScrollView = parentView.findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null) {
            ViewTreeObserver vto = horizontalScrollView.getViewTreeObserver();
            // The tree observer reports scrolls of any view in the hierarchy, not just this one;
            // updateArrows filters them by comparing scrollX.
            vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    updateArrows();
                }
            });
        }

        // The scroll view has no measured width until layout, so the first arrow check is posted
        // 100 ms later instead of being run inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show or hide the arrows depending on which way the days can still scroll
                if (horizontalScrollView.canScrollHorizontally(1) && !horizontalScrollView.canScrollHorizontally(-1)) {
                    backButton.setVisibility(View.GONE);
                    forwardButton.setVisibility(View.VISIBLE);
                } else if (horizontalScrollView.canScrollHorizontally(-1) && !horizontalScrollView.canScrollHorizontally(1)) {
                    backButton.setVisibility(View.VISIBLE);
                    forwardButton.setVisibility(View.GONE);
                } else if (horizontalScrollView.canScrollHorizontally(1) && horizontalScrollView.canScrollHorizontally(-1)) {
                    backButton.setVisibility(View.VISIBLE);
                    forwardButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                    forwardButton.setVisibility(View.GONE);
                }
            }
        }, 100);

        return parentView;
    }

    /**
     * Runs for every scroll in the view tree but acts only when the strip's horizontal offset
     * changed, re-checking the arrows 200 ms later with the same four cases as onCreateView.
     */
    private void updateArrows() {
        int scrollX = horizontalScrollView.getScrollX();
        horizontalScrollView.getScrollY();
        if (scrollX != currentScrollX) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Show or hide the arrows depending on which way the days can still scroll
                    if (horizontalScrollView.canScrollHorizontally(1) && !horizontalScrollView.canScrollHorizontally(-1)) {
                        backButton.setVisibility(View.GONE);
                        forwardButton.setVisibility(View.VISIBLE);
                    } else if (horizontalScrollView.canScrollHorizontally(-1) && !horizontalScrollView.canScrollHorizontally(1)) {
                        backButton.setVisibility(View.VISIBLE);
                        forwardButton.setVisibility(View.GONE);
                    } else if (horizontalScrollView.canScrollHorizontally(1) && horizontalScrollView.canScrollHorizontally(-1)) {
                        backButton.setVisibility(View.VISIBLE);
                        forwardButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                        forwardButton.setVisibility(View.GONE);
                    }

                }
            }, 200);

            // Recorded at once, not inside the delayed task, so further events at the same offset
            // are ignored while the check is pending.
            currentScrollX = scrollX;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("On Air");
        // Runs on every resume, so returning to the screen shows cached rows immediately and
        // refetches only if the 150-second window for the day has passed.
        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.LISTEN, analyticsScreenClass, null, null, null, getActivity());
    }

    private void scrollLeft() {
        if (buttonArray.size() > 0) {
            // Pages by the width of the first day button, so one tap shifts the strip by about one
            // day when all buttons share that width; smoothScrollBy stops at either end of the
            // row.
            int scrollAmount = -buttonArray.get(0).getWidth();
            horizontalScrollView.smoothScrollBy(scrollAmount, 0);
        }
    }

    private void scrollRight() {
        if (buttonArray.size() > 0) {
            int scrollAmount = buttonArray.get(0).getWidth();
            horizontalScrollView.smoothScrollBy(scrollAmount, 0);
        }
    }

    /**
     * toDay indexes both lists, 0 for Monday through 6 for Sunday.
     */
    private void showDay(int toDay) {

        for (int jj = 0; jj < buttonArray.size(); jj++) {
            // Every button is reset to grey first, so only the selected day ends up black.
            buttonArray.get(jj).setTextColor(Color.parseColor("#b6b6b6"));
        }

        buttonArray.get(toDay).setTextColor(getResources().getColor(android.R.color.black));
        dayOfWeek = dayOfWeekArray.get(toDay);
        // The cache key must change with the day before loadData runs, or the new day would be
        // judged by the previous day's timestamp.
        onAirScheduleString = "onAirSchedule" + dayOfWeek;
        loadData();
    }

    private void loadData() {
        this.onAirInfo = realm.where(OnAir.class).findAll();

        // Cached rows for the day are shown first, so the list fills at once even when a download
        // follows.
        this.onAirSchedule = realm.where(OnAirSchedule.class).equalTo("day", dayOfWeek).findAll();
        if (mAdapter != null && onAirSchedule != null) {
            mAdapter.setData(onAirSchedule);
            mAdapter.notifyDataSetChanged();
        }


        if (Utility.isOnline(getActivity())) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor.branded", Activity.MODE_PRIVATE);
            // A missing key means no fetch has been recorded for this day, so the else branch
            // always downloads.
            if (sharedPreferences.contains(this.onAirScheduleString)) {

                Date sharedDate = new Date(sharedPreferences.getLong(this.onAirScheduleString, 0));
                Date currentDate = new Date();

                // Age in whole seconds, with Math.abs so a stored time in the future is measured
                // by its distance too. For example, stored at 10:00:00 and now 10:03:00 gives 180,
                // which exceeds 150 and triggers a download, while 10:02:00 gives 120 and keeps
                // the cache.
                long difference = Math.abs(sharedDate.getTime() - currentDate.getTime()) / 1000;

                // download again only when the cached data is stale or missing
                if (difference > this.contentCacheTimeInSeconds || this.onAirSchedule.size() == 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The new timestamp is stored before the request goes out, so the window is
                    // measured from the start of this fetch.
                    editor.putLong(this.onAirScheduleString, new Date().getTime());
                    editor.commit();
                    this.downloadData();
                } else {
                    if (mAdapter != null && onAirSchedule != null) {
                        mAdapter.setData(onAirSchedule);
                        mAdapter.notifyDataSetChanged();
                    }

                    this.setupListenLive();
                }
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(this.onAirScheduleString, new Date().getTime());
                editor.commit();
                this.downloadData();
            }
        } else { // offline so show existing data
            // Offline, the stored rows are all there is; no timestamp is written, so the next
            // online load decides afresh.
            if (mAdapter != null && onAirSchedule != null) {
                mAdapter.setData(onAirSchedule);
                mAdapter.notifyDataSetChanged();
            }

            this.setupListenLive();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Fetches the selected day's schedule and, on success, replaces that day's Realm rows. Apart
     * from the early return when realm is null, both callbacks end by refreshing the list from
     * onAirSchedule, calling setupListenLive and dismissing the spinner shown here.
     */
    private void downloadData() {

        progress_spinner.show();

        String urlJsonObj = Utility.buildBaseUrl(getActivity()) + onAirScheduleEndpoint + dayOfWeek;
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET,
                urlJsonObj, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // realm is nulled in onDestroy, so a response arriving after the fragment is
                // destroyed is dropped before any Realm access.
                if (realm == null) {
                    return;
                }

                try {
                    // Expected shape: widgets, then "carbonwidget/showsForTheDay-1", then data, an
                    // ordered array of show ids, with each show's fields in dataDetails keyed by
                    // id. If any level is missing, the stored rows are left as they are.
                    if (response.has("widgets")) {
                        JSONObject widgets = response.getJSONObject("widgets");
                        if (widgets.has("carbonwidget/showsForTheDay-1")) {
                            JSONObject onAir = widgets.getJSONObject("carbonwidget/showsForTheDay-1");
                            if (onAir.has("data")) {
                                JSONArray ids = onAir.getJSONArray("data");

                                // The day's old rows are deleted only once a data array is
                                // present, then rebuilt in the response's id order with one
                                // transaction per show.
                                final RealmResults<OnAirSchedule> results = realm.where(OnAirSchedule.class).equalTo("day", dayOfWeek).findAll();
                                realm.beginTransaction();
                                results.deleteAllFromRealm();
                                realm.commitTransaction();
                                for (int jj = 0; jj < ids.length(); jj++) {
                                    String tempID = ids.getString(jj);
                                    if (onAir.has("dataDetails")) {
                                        JSONObject details = onAir.getJSONObject("dataDetails");
                                        // Ids without an entry in dataDetails are skipped, so the
                                        // stored list can be shorter than data.
                                        if (details.has(tempID)) {
                                            JSONObject tempObject = details.getJSONObject(tempID);

                                            realm.beginTransaction();
                                            OnAirSchedule showSchedule = realm.createObject(OnAirSchedule.class);
                                            if (tempObject.has("title")) {
                                                showSchedule.setName(tempObject.getString("title"));
                                            }
                                            if (tempObject.has("startTime")) {
                                                showSchedule.setTime(tempObject.getString("startTime"));
                                            }
                                            if (tempObject.has("thumbnail")) {
                                                String thumbnail = tempObject.getString("thumbnail");
                                                String imgString = CarbonHelper.parseCarbonURL(thumbnail, getActivity());
                                                showSchedule.setThumbnail(imgString);
                                            }
                                            if (tempObject.has("url")) {
                                                showSchedule.setUrl(tempObject.getString("url"));
                                            }
                                            // Each flag becomes true only when its field is the
                                            // string "1"; any other value, or an absent field,
                                            // leaves the default.
                                            if (tempObject.has("enableAppChat") && tempObject.getString("enableAppChat").equals("1")) {
                                                showSchedule.setEnableAppChat(true);
                                            }
                                            if (tempObject.has("disableAppChatAutoreply") && tempObject.getString("disableAppChatAutoreply").equals("1")) {
                                                showSchedule.setDisableAppChatAutoreply(true);
                                            }
                                            // The day tag is what every query in this class
                                            // filters on, so it must be the same lowercase form
                                            // held in dayOfWeek.
                                            showSchedule.setDay(dayOfWeek);
                                            realm.commitTransaction();
                                        }
                                    }
                                }
                                // Re-queried so onAirSchedule reflects the rows just written.
                                onAirSchedule = realm.where(OnAirSchedule.class).equalTo("day", dayOfWeek).findAll();
                            }
                        }
                    }

                    // onAirInfo is refreshed from the same response whether or not the schedule
                    // block was present.
                    onAirInfo = CarbonHelper.parseOnAirInfo(response, realm);

                    if (mAdapter != null) {
                        mAdapter.setData(onAirSchedule);
                        mAdapter.notifyDataSetChanged();
                    }
                    setupListenLive();
                } catch (JSONException e) {
                    e.printStackTrace();

                    // On a malformed response the list is redrawn from onAirSchedule as it stands
                    // in Realm at that point.
                    if (mAdapter != null && onAirSchedule != null) {
                        mAdapter.setData(onAirSchedule);
                        mAdapter.notifyDataSetChanged();
                    }
                    setupListenLive();
                }
                progress_spinner.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the cached rows stay on screen, and the timestamp
                // written in loadData is kept.
                VolleyLog.e("Error: ", error.getMessage());
                if (mAdapter != null && onAirSchedule != null) {
                    mAdapter.setData(onAirSchedule);
                    mAdapter.notifyDataSetChanged();
                }
                setupListenLive();

                System.out.println(error);
                progress_spinner.dismiss();


            }
        });
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Only view references are released here; realm and the stored data outlive the view, and the
     * mAdapter null checks in the callbacks skip list updates while no view exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utility.unbindDrawables(listView);
        listView.setOnItemClickListener(null);
        parentView = null;
        listView = null;
        mAdapter = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the open in onAttach; nulling realm is what the download callback's null
        // check relies on.
        realm.close();
        realm = null;
    }

}
