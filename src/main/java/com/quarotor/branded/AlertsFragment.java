/*
 * Keeps one Realm open from attach to destroy and shows undeleted alerts through an ArrayAdapter
 * that holds a copy of the query's results. Each resume reloads from the local store at once, then
 * starts a download whose completion reloads again if the fragment is still added, so stored
 * alerts show before fresh ones arrive. A tap marks the alert seen in a write transaction and
 * redraws the rows so its title dims. It then deep-links when the alert has a URL.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Alert;
import com.quarotor.branded.model.OnAlertsDownloadCompleteListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

// The alerts inbox: the station's alerts, newest first; opening one marks it seen and follows its link.
public class AlertsFragment extends Fragment {

    /**
     * Screen name passed to both analytics calls in onResume.
     */
    private static final String analyticsScreenClass = "Alerts Screen";

    private Realm realm;
    private RealmResults<Alert> alerts;
    private ArrayAdapter<Alert> mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened before onCreateView and closed in onDestroy; loadData and open both depend on it
        // being open.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView listView = parentView.findViewById(R.id.listView);
        mAdapter = new ArrayAdapter<Alert>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Alert alert = getItem(position);
                TextView titleTextView = row.findViewById(android.R.id.text1);
                titleTextView.setText(alert.getTitle());
                // Seen alerts draw their title at 60% opacity and unseen ones at full opacity, so
                // read and unread rows can be told apart.
                titleTextView.setAlpha(alert.isSeen() ? 0.6f : 1f);
                ((TextView) row.findViewById(android.R.id.text2)).setText(alert.getMessage() + "\n"
                        + DateUtils.getRelativeTimeSpanString(alert.getDate()));
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the query results, not the adapter; the two line up because loadData
                // fills the adapter from the same results in the same order.
                open(alerts.get(position));
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Alerts");
        loadData();
        Alert.downloadAndImportAlerts(new OnAlertsDownloadCompleteListener() {
            @Override
            public void onAlertsDownloadComplete() {
                // The download can finish after the user has left; isAdded keeps a detached
                // fragment from reloading into its views.
                if (isAdded()) {
                    loadData();
                }
            }
        });

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.UTILITIES, analyticsScreenClass, null, null, null, getActivity());
    }

    private void loadData() {
        // Deleted alerts stay in the store but are hidden, and the newest date comes first.
        alerts = realm.where(Alert.class).equalTo("deleted", false).sort("date", Sort.DESCENDING).findAll();
        // Clearing first keeps each reload from adding the rows a second time.
        mAdapter.clear();
        mAdapter.addAll(alerts);
        mAdapter.notifyDataSetChanged();
    }

    private void open(Alert alert) {
        // Realm objects can only be changed inside a write transaction, so the seen flag is set
        // between begin and commit.
        realm.beginTransaction();
        alert.setSeen(true);
        realm.commitTransaction();
        mAdapter.notifyDataSetChanged();
        // With a null or empty URL the alert is only marked seen and nothing opens.
        if (alert.getUrl() != null && !alert.getUrl().isEmpty()) {
            Utility.deepLink(alert.getUrl(), alert.getTitle(), (MainActivity) getActivity(), realm);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
