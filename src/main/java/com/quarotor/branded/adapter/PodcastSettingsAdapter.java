/*
 * Binds each stored UserPodcastFilter to a row with its title and a switch. Tapping the row
 * toggles the switch. The switch's change listener writes the new enabled state to Realm in its
 * own transaction. The listener is removed while the row is rebound, so recycling a row never
 * writes one filter's state into another.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quarotor.branded.R;
import com.quarotor.branded.model.UserPodcastFilter;

import io.realm.Realm;
import io.realm.RealmResults;

// The podcast playlists with a switch each: on, the playlist shows in Radio On Demand.
public class PodcastSettingsAdapter extends BaseAdapter {

    private final Context mContext;
    private RealmResults<UserPodcastFilter> filters;

    public PodcastSettingsAdapter(Context context) {
        super();
        this.mContext = context;
    }

    public void setData(RealmResults<UserPodcastFilter> filters) {
        this.filters = filters;
    }

    @Override
    public int getCount() {
        return filters == null ? 0 : filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_row_switch, parent, false);
        }
        // Final so the listeners created below keep this row's filter even after the view is
        // recycled for another one.
        final UserPodcastFilter filter = filters.get(position);
        ((TextView) convertView.findViewById(R.id.titleTextView)).setText(filter.getTitle());
        final CompoundButton enabledSwitch = convertView.findViewById(R.id.rowSwitch);
        // Tapping anywhere on the row goes through toggle(), so it reaches the same change
        // listener as tapping the switch.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                enabledSwitch.toggle();
            }
        });
        // The old listener is cleared first. Otherwise setChecked on a recycled view would fire it
        // and save this filter's state into the filter the view showed before.
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(filter.isEnabled());
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each change opens the default Realm, writes inside a transaction and closes it.
                // The change is visible to other live results of UserPodcastFilter.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                filter.setEnabled(checked);
                realm.commitTransaction();
                realm.close();
            }
        });
        return convertView;
    }
}
