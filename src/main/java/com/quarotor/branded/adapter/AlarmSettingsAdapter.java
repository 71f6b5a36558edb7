/*
 * Feeds a settings list of five rows: four two-line text rows built from the Alarm given to
 * setData, and a last row that holds a volume SeekBar. The SeekBar row comes from its own layout
 * and is handed to SetAlarmFragment once to be wired up. After that, each bind only moves its
 * progress to the alarm's volume. The text values come from value(), which uses defaults while no
 * saved alarm is set. repeatText turns the stored comma-separated days into a label.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarotor.branded.R;
import com.quarotor.branded.SetAlarmFragment;
import com.quarotor.branded.model.Alarm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

// The settings of an alarm: time, repeat, snooze, sound (the rows SetAlarmFragment opens its pickers from), then volume.
public class AlarmSettingsAdapter extends BaseAdapter {

    private static final String[] titles = {"Time", "Repeat", "Snooze", "Sound"};

    private final Context mContext;
    private final SetAlarmFragment fragment;
    private Alarm alarm;

    public AlarmSettingsAdapter(Context context, SetAlarmFragment fragment) {
        super();
        this.mContext = context;
        this.fragment = fragment;
    }

    public void setData(Alarm alarm) {
        this.alarm = alarm;
    }

    @Override
    public int getCount() {
        // One row for each title plus the volume row, so 5 rows: positions 0 to 3 are text and
        // position 4 is the volume row.
        return titles.length + 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types stop the list from recycling the SeekBar row into a text row, or a text
        // row into the SeekBar row. Position 4 is type 1.
        return position < titles.length ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == titles.length) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_row_alarm_volume, parent, false);
                // This runs only when the row is inflated, so the fragment wires each SeekBar once
                // and a recycled volume row keeps its wiring.
                fragment.setupAlarmVolumeSeekBar((SeekBar) convertView.findViewById(R.id.volumeSeekBar));
            }
            // When there is no live saved alarm, the SeekBar stays where it was.
            if (alarm != null && alarm.isValid()) {
                ((SeekBar) convertView.findViewById(R.id.volumeSeekBar)).setProgress(alarm.getVolume());
            }
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(titles[position]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(value(position));
        return convertView;
    }

    // A new alarm shows what saving it would give: now, no repeat, 8 minutes of snooze, no sound (the live stream).
    private String value(int position) {
        // A set alarm that is no longer valid is treated like an unsaved one.
        boolean saved = alarm != null && alarm.isValid();
        switch (position) {
            case 0:
                return DateFormat.getTimeFormat(mContext).format(saved ? alarm.getTime() : new Date());
            case 1:
                return saved ? repeatText(alarm.getRepeatDays()) : "None";
            case 2:
                return (saved ? alarm.getSnooze() : 8) + " minutes";
            default:
                return saved ? alarm.getSound() : "None";
        }
    }

    public static String repeatText(String repeatDays) {
        // Example: a value with the same entries as SetAlarmFragment.weekdays, in any order, gives
        // "Weekdays". "Mon,Wed" matches neither list and becomes "Mon, Wed". Checking the size
        // first keeps a longer list that merely contains all the weekdays from matching.
        List<String> days = Arrays.asList(repeatDays.split(","));
        if (days.size() == SetAlarmFragment.weekdays.length && days.containsAll(Arrays.asList(SetAlarmFragment.weekdays))) {
            return "Weekdays";
        }
        if (days.size() == SetAlarmFragment.weekends.length && days.containsAll(Arrays.asList(SetAlarmFragment.weekends))) {
            return "Weekends";
        }
        return repeatDays.replace(",", ", ");
    }
}
