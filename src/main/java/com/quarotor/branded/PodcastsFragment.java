/*
 * Builds a flat list of mixed rows from Realm: each playlist the user's filters leave on, sorted
 * by title, followed by its podcasts, newest first. RowsAdapter draws this list with two view
 * types. onResume shows the stored data at once through loadData. downloadData then fetches the
 * playlists, replaces the stored ones and requests each playlist's episodes; each episode response
 * replaces that playlist's podcasts and rebuilds the list. The Realm opened in onAttach is used by
 * all of these and closed in onDestroy, and the settings screen calls onSettingsClosed so that
 * changed filters take effect.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.UserPodcastFilter;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.PodcastService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

// Radio On Demand: the station's podcast playlists that the user's settings leave on, each with its episodes, newest
// first. An episode opens its details; the settings button chooses the playlists.
public class PodcastsFragment extends Fragment implements PodcastSettingsFragment.OnSettingsClosedListener {

    /**
     * Added to the base URL from Utility.buildBaseUrl; a playlist's episodes are read from this
     * URL plus "/" and the playlist's _id.
     */
    private static final String playlistsEndpoint = "/rest/carbon/api/playlists";
    private static final String analyticsScreenClass = "Podcasts Screen";

    private Realm realm;
    /**
     * Playlist headers, each followed by its podcasts, in the order they are shown; positions here
     * are the adapter's positions. For example, playlist A with two episodes and playlist B with
     * none give [A, a1, a2, B].
     */
    private final List<RealmObject> rows = new ArrayList<>();
    private BaseAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_podcasts, container, false);
        ListView listView = parentView.findViewById(R.id.listView);
        mAdapter = new RowsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only episode rows open details; header rows are also disabled through
                // RowsAdapter.isEnabled.
                if (rows.get(position) instanceof Podcast) {
                    Podcast podcast = (Podcast) rows.get(position);
                    PodcastDetailsFragment details = new PodcastDetailsFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("url", podcast.getPodcastURL());
                    arguments.putString("navbarTitle", podcast.getShow());
                    details.setArguments(arguments);
                    ((MainActivity) getActivity()).changeFragment(details);
                }
            }
        });
        parentView.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PodcastSettingsFragment settings = new PodcastSettingsFragment();
                // Lets the settings screen tell this fragment when it closes, so the list is
                // rebuilt with the new filters.
                settings.setOnSettingsClosedListener(PodcastsFragment.this);
                ((MainActivity) getActivity()).changeFragment(settings);
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Radio On Demand");
        // Stored rows show right away; the downloads replace them as their responses arrive.
        loadData();
        downloadData();
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.LISTEN, analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onSettingsClosed() {
        // The settings screen may close after this fragment has left its activity, and then the
        // list is not rebuilt.
        if (isAdded()) {
            loadData();
        }
    }

    // A playlist shows unless the user switched it off.
    private void loadData() {
        rows.clear();
        for (PodcastPlaylist playlist : realm.where(PodcastPlaylist.class).sort("title", Sort.ASCENDING).findAll()) {
            // At most one filter per playlist is read; a playlist with no filter counts as
            // switched on.
            UserPodcastFilter filter = realm.where(UserPodcastFilter.class).equalTo("playlistId", playlist.getPlaylistId()).findFirst();
            if (filter == null || filter.isEnabled()) {
                rows.add(playlist);
                // The episodes are added right after their header, so every header is followed by
                // its own podcasts.
                rows.addAll(realm.where(Podcast.class).equalTo("playlistId", playlist.getPlaylistId()).sort("date", Sort.DESCENDING).findAll());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    // The playlists, then each one's episodes, replace those kept here.
    private void downloadData() {
        final String playlistsURL = Utility.buildBaseUrl(getActivity()) + playlistsEndpoint;
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, playlistsURL, null,
                response -> {
                    // A response can come after the fragment has left its activity; then nothing
                    // is written or shown.
                    if (!isAdded()) {
                        return;
                    }
                    JSONArray playlists = response.optJSONArray("playlists");
                    // A response without "playlists" leaves the stored playlists unchanged.
                    if (playlists == null) {
                        return;
                    }
                    realm.beginTransaction();
                    // The stored playlists are replaced in full, so any playlist the server no
                    // longer sends disappears. Podcasts stored under its id stay in Realm but are
                    // no longer listed.
                    realm.where(PodcastPlaylist.class).findAll().deleteAllFromRealm();
                    for (int i = 0; i < playlists.length(); i++) {
                        JSONObject object = playlists.optJSONObject(i);
                        PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
                        playlist.setPlaylistId(object.optString("_id"));
                        playlist.setTitle(object.optString("title"));
                    }
                    realm.commitTransaction();
                    // Shows the new playlists with their stored episodes before any episode
                    // request returns.
                    loadData();
                    for (int i = 0; i < playlists.length(); i++) {
                        // One request per playlist; for _id "abc" the URL is the playlists URL
                        // plus "/abc".
                        downloadEpisodes(playlistsURL + "/" + playlists.optJSONObject(i).optString("_id"), playlists.optJSONObject(i).optString("_id"));
                    }
                }, error -> error.printStackTrace()));
    }

    private void downloadEpisodes(String url, final String playlistId) {
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, url, null,
                response -> {
                    if (!isAdded()) {
                        return;
                    }
                    // When "podcasts" is missing, the delete below still runs and the loop adds
                    // nothing, so that playlist ends up empty.
                    JSONArray episodes = response.optJSONArray("podcasts");
                    realm.beginTransaction();
                    // Only this playlist's podcasts are replaced; other playlists' podcasts stay
                    // as they are.
                    realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll().deleteAllFromRealm();
                    for (int i = 0; episodes != null && i < episodes.length(); i++) {
                        JSONObject object = episodes.optJSONObject(i);
                        Podcast podcast = realm.createObject(Podcast.class);
                        podcast.setPodcastId(object.optString("id"));
                        podcast.setPlaylistId(playlistId);
                        podcast.setTitle(object.optString("title"));
                        podcast.setSummary(object.optString("summary"));
                        // optInt gives 0 when the duration is missing or not a number.
                        podcast.setDuration(object.optInt("duration"));
                        podcast.setSegment(object.optString("segment"));
                        podcast.setShow(object.optString("show"));
                        podcast.setImageURL(object.optString("image"));
                        podcast.setPodcastURL(object.optString("url"));
                        try {
                            // Locale.US keeps the parse independent of the device locale, and X
                            // accepts the zone as Z, +hh, +hhmm or +hh:mm. When parsing fails, the
                            // date stays unset and the podcast is still saved.
                            podcast.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(object.optString("date")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    realm.commitTransaction();
                    // Rebuilds rows from what was just committed.
                    loadData();
                }, error -> error.printStackTrace()));
    }

    /**
     * Reads the fragment's rows list directly, so each loadData followed by notifyDataSetChanged
     * is all it needs.
     */
    private class RowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, the list only hands getView a recycled view of the same kind:
            // type 0 for headers and type 1 for episodes.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof PodcastPlaylist ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they take no clicks and show no selection.
            return rows.get(position) instanceof Podcast;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (rows.get(position) instanceof PodcastPlaylist) {
                // Because of the view types, a recycled view here is always a header layout.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_settings, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.titleTextView)).setText(((PodcastPlaylist) rows.get(position)).getTitle());
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_standard_row_item, parent, false);
            }
            Podcast podcast = (Podcast) rows.get(position);
            ((TextView) convertView.findViewById(R.id.rowTitleTextView)).setText(podcast.getTitle());
            ((TextView) convertView.findViewById(R.id.rowDateTextView)).setText(PodcastService.getPodcastFormattedDate(podcast.getDate()).toUpperCase()
                    + (PodcastService.isPodcastDownloaded(podcast.getPodcastURL()) ? " \u00b7 DOWNLOADED" : ""));
            ImageView imageView = convertView.findViewById(R.id.rowImageView);
            // An episode without an image clears the view, so a recycled row does not keep the
            // previous episode's picture.
            if (podcast.getImageURL() != null && !podcast.getImageURL().isEmpty()) {
                Glide.with(getActivity()).load(podcast.getImageURL()).into(imageView);
            } else {
                Glide.with(getActivity()).clear(imageView);
            }
            return convertView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onAttach.
        realm.close();
    }
}
