/*
 * Lists alert channels by their order field and reloads whenever the default Realm changes while
 * the screen is resumed. The listener is added in onResume and removed in onPause, so the import
 * started by downloadAndImportAlertChannels shows up once its write lands. A tap flips the
 * channel's enabled flag in a transaction, which also fires the listener and redraws the list. It
 * then subscribes or unsubscribes the Parse installation in the background. The Realm lives from
 * onAttach to onDestroy.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.ParsePush;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.AlertChannel;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

// The push-alert channels of the station, a switch each: a switch subscribes this device to its channel, or not.
public class AlertsSettingsFragment extends Fragment {

    private static final String analyticsScreenClass = "Alert Settings Screen";

    private Realm realm;
    private RealmResults<AlertChannel> channels;
    private ArrayAdapter<AlertChannel> mAdapter;
    /**
     * Fires after any write to this Realm, including the toggle's own transaction and the channel
     * import.
     */
    private final RealmChangeListener<Realm> realmListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm realm) {
            loadData();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView listView = parentView.findViewById(R.id.listView);
        mAdapter = new ArrayAdapter<AlertChannel>(getActivity(), R.layout.list_row_switch, R.id.titleTextView) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AlertChannel channel = getItem(position);
                ((TextView) row.findViewById(R.id.titleTextView)).setText(channel.getName());
                ((CompoundButton) row.findViewById(R.id.rowSwitch)).setChecked(channel.isEnabled());
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps into channels because loadData copies them into the adapter in
                // the same order.
                toggle(channels.get(position));
            }
        });
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Alert Settings");
        // Added before the download starts, so the import's write reloads the list.
        realm.addChangeListener(realmListener);
        loadData();
        AlertChannel.downloadAndImportAlertChannels();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SETTINGS, analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: a paused screen stops reloading, and repeated resumes do not
        // register the listener more than once.
        realm.removeChangeListener(realmListener);
    }

    private void loadData() {
        channels = realm.where(AlertChannel.class).sort("order", Sort.ASCENDING).findAll();
        mAdapter.clear();
        mAdapter.addAll(channels);
        mAdapter.notifyDataSetChanged();
    }

    // The installation's push channels are the enabled channels' names without their non-alphanumerics.
    private void toggle(AlertChannel channel) {
        // Computed from the name alone before the transaction; for example, a channel named
        // "Breaking News!" maps to the push channel "BreakingNews".
        String pushChannel = channel.getName().replaceAll("[^A-Za-z0-9]", "");
        realm.beginTransaction();
        channel.setEnabled(!channel.isEnabled());
        realm.commitTransaction();
        // Reads the flag after the commit, so the subscribe or unsubscribe matches the new state.
        if (channel.isEnabled()) {
            ParsePush.subscribeInBackground(pushChannel);
        } else {
            ParsePush.unsubscribeInBackground(pushChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
