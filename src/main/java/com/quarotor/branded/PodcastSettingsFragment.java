/*
 * Shows the user's podcast playlist filters in a list and syncs them from the server's playlists
 * endpoint into Realm each time the screen resumes or is pulled to refresh. The response handler
 * adds an enabled UserPodcastFilter for each new playlist id, then deletes stored filters whose
 * ids were not returned. It then hands the title-sorted Realm results to the adapter. One Realm
 * instance, opened in onAttach and closed in onDestroy, is shared by the handler and cleanup.
 * Pausing the screen fires the settings-closed callback.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.PodcastSettingsAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.UserPodcastFilter;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSettingsFragment extends BrandedFragment {
    public interface OnSettingsClosedListener {
        void onSettingsClosed();
    }
    /**
     * Relative path appended to the result of Utility.buildBaseUrl to form the full request
     * address.
     */
    private static final String endpointURL = "/rest/carbon/api/playlists";

    private PodcastSettingsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    OnSettingsClosedListener callback;
    private View parentView;
    private Dialog progress_spinner;
    private ListView listView;
    private Realm realm;
    /**
     * Most recent title-sorted query of stored filters; it stays null until a response containing
     * "playlists" arrives, which is why the error paths check it before reusing it.
     */
    private RealmResults<UserPodcastFilter> filters;

    public void setOnSettingsClosedListener(OnSettingsClosedListener callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained here so the same instance serves every download for the fragment's whole
        // attached lifetime, and is closed once in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancedState) {
        super.onCreateView(inflater, container, savedInstancedState);
        parentView = inflater.inflate(R.layout.fragment_podcast_settings, container, false);
        // Created with each view; downloadData shows it, and both the success and error listeners
        // dismiss it.
        progress_spinner = Utility.LoadingSpinner(getActivity());
        mSwipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );
        listView = parentView.findViewById(R.id.listView);
        mAdapter = new PodcastSettingsAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return parentView;
    }

    /**
     * Refreshes the content
     */
    private void refresh() {
        downloadData();
    }

    /**
     * Download List JSON from server
     */
    private void downloadData() {
        progress_spinner.show();

        // url
        String url = Utility.buildBaseUrl(getActivity()) + endpointURL;

        // New JsonObjectRequest to download list data
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                        // Everything below, including dismissing the spinner and stopping the
                        // refresh indicator, runs only while a Realm instance is held.
                        if (realm != null) {
                            try {
                                if (response.has("playlists")) {
                                    ArrayList<String> ids = new ArrayList<>();
                                    JSONArray jsonArray = response.getJSONArray("playlists");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        // Entries lacking either an id or a title are skipped, so
                                        // their ids never reach ids and cleanup removes any stored
                                        // filter for them.
                                        if (object.has("_id") && object.has("title")) {
                                            ids.add(object.getString("_id"));
                                            RealmResults<UserPodcastFilter> pfs = realm.where(UserPodcastFilter.class).equalTo("playlistId", object.getString("_id")).findAll();
                                            // Only unseen ids get a new filter, so the stored
                                            // enabled flag and title of existing playlists survive
                                            // a refresh; e.g. a response with playlists A and B,
                                            // where A is already stored, creates only B, enabled.
                                            if (pfs.size() == 0) {
                                                realm.beginTransaction();
                                                UserPodcastFilter pf = realm.createObject(UserPodcastFilter.class);
                                                pf.setPlaylistId(object.getString("_id"));
                                                pf.setTitle(object.getString("title"));
                                                pf.setEnabled(true);
                                                realm.commitTransaction();
                                            }
                                        }
                                    }
                                    // Called after the loop so ids holds every valid playlist in
                                    // the response; an empty "playlists" array therefore deletes
                                    // all stored filters.
                                    cleanup( ids);
                                    // Re-queried after cleanup so the adapter receives the pruned
                                    // set in ascending title order.
                                    filters = realm.where(UserPodcastFilter.class).sort("title", Sort.ASCENDING).findAll();
                                    System.out.println(filters);
                                }
                                // When the response has no "playlists" key, filters keeps its
                                // earlier value, possibly null, and that is what the adapter gets.
                                if (mAdapter != null) {
                                    mAdapter.setData(filters);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                                // A parse failure part-way may already have created some filters;
                                // the adapter is only refreshed with the previous query, if one
                                // exists.
                                if (mAdapter != null && filters != null) {
                                    mAdapter.setData(filters);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                            progress_spinner.dismiss();
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                // On a network error the last loaded list, if any, is shown again.
                if (mAdapter != null && filters != null) {
                    mAdapter.setData(filters);
                    mAdapter.notifyDataSetChanged();
                }
                System.out.println(error);
                progress_spinner.dismiss();
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Deletes each stored filter whose playlistId is absent from ids, one transaction per
     * deletion; the local filters query shadows the field and does not change it.
     */
    private void cleanup(ArrayList<String> ids) {
        RealmResults<UserPodcastFilter> filters = realm.where(UserPodcastFilter.class).findAll();
        for(UserPodcastFilter f : filters) {
            if(f != null && !ids.contains(f.getPlaylistId())) {
                realm.beginTransaction();
                f.deleteFromRealm();
                realm.commitTransaction();
            }
        }
    }

    /**
     * Left empty without calling super, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity; the cast throws ClassCastException for any other
        // activity.
        MainActivity activity = ((MainActivity) getActivity());
        activity.changeTitle("Radio On Demand Settings");
        activity.imageButton.setVisibility(View.GONE);
        Analytics.getInstance(getActivity()).trackScreenWithName("Podcast Settings Screen", null);
        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("view settings", null, null, getActivity());
        // Downloading on every resume means returning to this screen always resyncs the filters
        // with the server.
        downloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A listener must be set through setOnSettingsClosedListener before the fragment pauses,
        // since it is invoked here without a null check.
        callback.onSettingsClosed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone, the adapter reference is cleared, so later responses skip the
        // adapter update through their mAdapter null checks.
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
        // Releases the instance obtained in onAttach, pairing the single getDefaultInstance call.
        realm.close();
    }

}
