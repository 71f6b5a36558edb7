/*
 * Shows the songs stored in Realm, newest first, and replaces them with tracks from a server
 * playlist endpoint. Each onResume displays the cached songs, then, when online, downloads JSON
 * and deletes the old songs. It stores each track found under a nested widget path and rebinds the
 * adapter to a fresh sorted query. The Realm instance is opened in onAttach and closed in
 * onDestroy, and recentlyPlayedSongs is shared by the adapter and the row click handler. Tapping a
 * row that has a purchase URL opens that URL.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.RecentlyPlayedAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.RecentlyPlayedSong;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyPlayedFragment extends BrandedFragment {
    /**
     * Path appended to the base URL from Utility.buildBaseUrl to form the playlist request.
     */
    private static final String endpointURL = "/playlist/";
    /**
     * Screen name sent to both analytics calls in onResume.
     */
    private static final String analyticsScreenClass = "Recently Played Screen";

    private RecentlyPlayedAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View parentView;
    private Dialog progress_spinner;
    private ListView listView;
    /**
     * Realm results sorted by timestamp, newest first; the adapter and the click handler both
     * index this same list, so row positions match.
     */
    private RealmResults<RecentlyPlayedSong> recentlyPlayedSongs;
    private Realm realm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here so that loadData and the response listener have a Realm before any view
        // exists; the matching close is in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancedState) {
        super.onCreateView(inflater, container, savedInstancedState);
        parentView = inflater.inflate(R.layout.fragment_recently_played, container, false);
        // One spinner dialog per view: shown at the start of every download and dismissed in the
        // success path and the error listener.
        progress_spinner = Utility.LoadingSpinner(getActivity());
        mSwipeRefreshLayout = parentView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pull-to-refresh skips the cached reload and goes straight to the network.
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            }
        );
        listView = parentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into recentlyPlayedSongs, which is the
                // list most recently passed to the adapter.
                if(recentlyPlayedSongs.get(position) != null) {
                    RecentlyPlayedSong song = recentlyPlayedSongs.get(position);
                    if(song != null) {
                        // Rows whose purchase URL is null or empty do nothing on tap.
                        if(song.getPurchaseURL() != null && !song.getPurchaseURL().isEmpty()) {
                            // new Intent to open purchase page in browser
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(song.getPurchaseURL()));
                            getActivity().startActivity(intent);
                        }
                    }
                }
            }
        });
        // The adapter starts empty and is filled by loadData once onResume runs.
        mAdapter = new RecentlyPlayedAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).changeTitle("Recently Played Songs");

        // Because this runs on every resume, returning to the screen while online triggers a new
        // download.
        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.LISTEN, analyticsScreenClass, null, null, null, getActivity());
    }

    private void loadData() {
        // Cached rows are bound first, so stored songs appear at once, before any network reply.
        this.onAirInfo = realm.where(OnAir.class).findAll();
        this.recentlyPlayedSongs = realm.where(RecentlyPlayedSong.class).findAll().sort("timestamp", Sort.DESCENDING);
        if(mAdapter != null && recentlyPlayedSongs != null) {
            mAdapter.setData(this.recentlyPlayedSongs);
            mAdapter.notifyDataSetChanged();
        }

        // The offline branch binds the same cached list again, so the screen stays on stored data.
        if(Utility.isOnline(getActivity())) {
            downloadData();
        } else {
            if(mAdapter != null && recentlyPlayedSongs != null) {
                mAdapter.setData(this.recentlyPlayedSongs);
                mAdapter.notifyDataSetChanged();
            }
        }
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
        // Shown on pull-to-refresh as well, alongside the swipe indicator.
        progress_spinner.show();

        // url
        String url = Utility.buildBaseUrl(getActivity()) + endpointURL;

        // New JsonObjectRequest to download list data
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {
                        // If realm is null nothing runs, including dismissing the spinner and the
                        // refresh indicator.
                        if (realm != null) {

                            try {
                                // Expected shape: widgets, then "carbonwidget/playlistWidget-1",
                                // whose data array names a key; dataDetails under that key holds
                                // the track array. For data ["abc"], tracks are read from
                                // dataDetails.abc.track.
                                if(response.has("widgets")) {
                                    JSONObject widgets = response.getJSONObject("widgets");
                                    if(widgets.has("carbonwidget/playlistWidget-1")) {
                                        JSONObject playlistSettings = widgets.getJSONObject("carbonwidget/playlistWidget-1");
                                        if(playlistSettings.has("data")) {
                                            JSONArray data = playlistSettings.getJSONArray("data");
                                            if(data.length() > 0) {
                                                // Only the first name in data is used; any others
                                                // are ignored.
                                                String secondLevelJsonName = data.get(0).toString();
                                                if(playlistSettings.has("dataDetails")) {
                                                    JSONObject dataDetails = playlistSettings.getJSONObject("dataDetails");
                                                    if(dataDetails.has(secondLevelJsonName)) {

                                                        // Stored songs are deleted only once the full path
                                                        // down to the playlist key exists; otherwise the
                                                        // cached songs stay.
                                                        RealmResults<RecentlyPlayedSong> songs = realm.where(RecentlyPlayedSong.class).findAll();
                                                        realm.beginTransaction();
                                                        songs.deleteAllFromRealm();
                                                        realm.commitTransaction();

                                                        JSONObject playlistInfo = dataDetails.getJSONObject(secondLevelJsonName);

                                                        if(playlistInfo.has("track")) {
                                                            JSONArray tracks = playlistInfo.getJSONArray("track");
                                                            for(int i = 0; i < tracks.length(); i++) {
                                                                JSONObject track = tracks.getJSONObject(i);
                                                                // Each track is saved in its own transaction, so
                                                                // tracks committed before a JSONException stay
                                                                // stored, while the open one is cancelled in the
                                                                // catch block.
                                                                realm.beginTransaction();
                                                                // Rows are created without a key, so every download
                                                                // inserts new objects; the delete above keeps
                                                                // earlier downloads from accumulating.
                                                                RecentlyPlayedSong song = realm.createObject(RecentlyPlayedSong.class);
                                                                if(track.has("song")) {
                                                                    song.setSong(track.getString("song"));
                                                                }
                                                                if(track.has("artist")) {
                                                                    song.setArtist(track.getString("artist"));
                                                                }
                                                                if(track.has("art")) {
                                                                    // art must be a JSON object; only its medium URL is
                                                                    // kept.
                                                                    JSONObject art = track.getJSONObject("art");
                                                                    if(art.has("medium")) {
                                                                        song.setArtURL(art.getString("medium"));
                                                                    }
                                                                }
                                                                if(track.has("purchase")) {
                                                                    song.setPurchaseURL(track.getString("purchase"));
                                                                }
                                                                if(track.has("timestamp")) {
                                                                    Calendar c = Calendar.getInstance(Locale.US);
                                                                    // The server sends seconds; multiplying by 1000L
                                                                    // makes the product a long, so 1700000000 becomes
                                                                    // 1700000000000 ms without int overflow.
                                                                    long timestampInMilis = track.getInt("timestamp") * 1000L;
                                                                    c.setTimeInMillis(timestampInMilis);
                                                                    song.setTimestamp(c.getTime());
                                                                }
                                                                realm.commitTransaction();
                                                            }
                                                        }


                                                    }
                                                }
                                            }

                                            // Re-queried with the same sort whenever data exists,
                                            // even if it is empty or the named key is absent.
                                            recentlyPlayedSongs = realm.where(RecentlyPlayedSong.class).findAll().sort("timestamp", Sort.DESCENDING);

                                        }
                                    }
                                }
                                // On-air info is parsed from the same response whether or not the
                                // playlist path matched.
                                onAirInfo = CarbonHelper.parseOnAirInfo(response, realm);
                                // mAdapter is null if the view was destroyed before the reply
                                // arrived, because onDestroyView clears it.
                                if (mAdapter != null) {
                                    mAdapter.setData(recentlyPlayedSongs);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                                // A JSONException thrown between beginTransaction and
                                // commitTransaction leaves a transaction open; cancelling it lets
                                // the Realm accept later writes.
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                // The adapter is rebound to whatever list is current, which may
                                // already include tracks committed before the error.
                                if (mAdapter != null && recentlyPlayedSongs != null) {
                                    mAdapter.setData(recentlyPlayedSongs);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                            // Reached after both success and a JSON error, so the loading UI is
                            // always cleared on these paths.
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
                // Network errors leave stored songs untouched and simply redisplay them.
                if (mAdapter != null && recentlyPlayedSongs != null) {
                    mAdapter.setData(recentlyPlayedSongs);
                    mAdapter.notifyDataSetChanged();
                }
                System.out.println(error);
                progress_spinner.dismiss();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjReq);
    }

    /**
     * Does not call super and saves nothing; the list is rebuilt from Realm on each onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drawables and the click listener are released before the references are cleared.
        Utility.unbindDrawables(listView);
        listView.setOnItemClickListener(null);
        parentView = null;
        listView = null;
        // With mAdapter cleared, pending listener callbacks skip their adapter updates.
        mAdapter = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance obtained in onAttach, pairing the open and the close across the
        // fragment's lifetime.
        realm.close();
    }
}
