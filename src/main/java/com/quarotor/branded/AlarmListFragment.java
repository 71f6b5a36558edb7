/*
 * Lists the saved alarms from the default Realm, each row showing its formatted time, its
 * repeat-day text and an on/off switch. The Realm opened in onAttach is shared by the switch
 * listeners and by onResume's query, and it is closed in onDestroy. onResume rebuilds the list
 * every time the fragment comes back, so changes made on the alarm screen show on return. Flipping
 * a switch writes the flag in a transaction and then calls AlarmHelper.updateAlarmIntents. Tapping
 * a row or the add button opens SetAlarmFragment through MainActivity with an alarm id and a
 * newAlarm flag.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.AlarmSettingsAdapter;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.Alarm;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

// The saved wake-up alarms (time, repeat days, on/off); a row opens it for editing, "Add Alarm" a new one.
public class AlarmListFragment extends Fragment {

    private static final String analyticsScreenClass = "Alarm List Screen";

    /**
     * Must be open before onResume queries it and before any switch writes through it; it is
     * opened in onAttach and closed in onDestroy.
     */
    private Realm realm;
    private RealmResults<Alarm> alarms;
    private ArrayAdapter<Alarm> mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        ListView listView = parentView.findViewById(R.id.listView);
        // Passing titleTextView as the text id makes super.getView fill it with the item's
        // toString, which getView then overwrites with the formatted time.
        mAdapter = new ArrayAdapter<Alarm>(getActivity(), R.layout.list_row_switch, R.id.titleTextView) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final Alarm alarm = getItem(position);
                ((TextView) row.findViewById(R.id.titleTextView)).setText(DateFormat.getTimeFormat(getContext()).format(alarm.getTime()));
                TextView repeatTextView = row.findViewById(R.id.subTitleTextView);
                repeatTextView.setVisibility(View.VISIBLE);
                repeatTextView.setText(AlarmSettingsAdapter.repeatText(alarm.getRepeatDays()));
                CompoundButton enabledSwitch = row.findViewById(R.id.rowSwitch);
                // A recycled row still carries the listener of the alarm it showed before, so it
                // is removed before setChecked; otherwise setting the state would write that old
                // alarm's flag.
                enabledSwitch.setOnCheckedChangeListener(null);
                enabledSwitch.setChecked(alarm.isEnabled());
                enabledSwitch.setClickable(true);
                enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        // The alarm is a managed Realm object, so its flag can only be changed
                        // inside a transaction on this Realm.
                        realm.beginTransaction();
                        alarm.setEnabled(checked);
                        realm.commitTransaction();
                        // Runs after the commit, so the helper reads the alarm with its new flag.
                        AlarmHelper.updateAlarmIntents(getActivity(), false);
                    }
                });
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlarm(mAdapter.getItem(position).getId(), false);
            }
        });
        parentView.findViewById(R.id.addAlarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new alarm gets its id from AlarmHelper.getNextKey and is opened with newAlarm
                // true; rows open their existing id with false.
                openAlarm(AlarmHelper.getNextKey(), true);
            }
        });
        return parentView;
    }

    private void openAlarm(int alarmId, boolean newAlarm) {
        SetAlarmFragment fragment = new SetAlarmFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("alarmId", alarmId);
        arguments.putBoolean("newAlarm", newAlarm);
        fragment.setArguments(arguments);
        ((MainActivity) getActivity()).changeFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Alarm Clock");
        // The Realm sort by hour is replaced by the adapter sort below, which also orders the
        // minutes.
        alarms = realm.where(Alarm.class).sort("hour", Sort.ASCENDING).findAll();
        // Clearing first keeps alarms from being added twice each time the fragment resumes.
        mAdapter.clear();
        mAdapter.addAll(alarms);
        // by hour and minute of the day, not by the day the alarm was set
        mAdapter.sort((a, b) -> String.format("%tR", a.getTime()).compareTo(String.format("%tR", b.getTime())));
        mAdapter.notifyDataSetChanged();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.UTILITIES, analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onAttach.
        realm.close();
    }
}
