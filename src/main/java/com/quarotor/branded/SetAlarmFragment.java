/*
 * Lets the user edit one alarm stored in Realm: its time, repeat days, snooze, sound and volume,
 * each through its own picker dialog. Every picker ends in saveAlarm, which creates the alarm on
 * first use or updates the current one in a single Realm transaction, then refreshes the settings
 * list through loadData. Sound choices are fetched from Parse, cached in Realm, and previewed by
 * downloading the chosen file with Volley and playing it from app-private storage. Save enables
 * the alarm and hands off to AlarmHelper, while Cancel removes an alarm that was flagged as new.
 * The Realm instance opened in onAttach is shared by all methods and closed in onDestroy.
 */
package com.quarotor.branded;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.AlarmSettingsAdapter;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmSound;
import com.quarotor.branded.model.InputStreamVolleyRequest;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A {@link Fragment} subclass.
 */
public class SetAlarmFragment extends Fragment {

    /**
     * Screen name passed to both the screen-tracking call and the Firebase screen-view event in
     * onResume.
     */
    private static final String analyticsScreenClass = "Set Alarm Screen";

    private View parentView;

    // Alarm items
    private SeekBar volumeSeekBar;
    /**
     * Snooze choices are kept as strings so the same array can serve as NumberPicker labels; the
     * picked entry is parsed back to an int on save.
     */
    private static final String[] snoozeValues = {"5", "8", "10", "15", "20"};
    /**
     * Order matters: the repeat listener hard-codes index 0 as "None", and "Weekdays"/"Weekends"
     * are group rows that expand into the single days listed after them.
     */
    private static final String[] repeatValues = {"None", "Weekdays", "Weekends", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * Days that the "Weekends" and "Weekdays" rows stand for; the repeat picker uses them both to
     * expand a group click and to re-check a group row once all of its days are selected.
     */
    public static final String weekends[] = {"Sunday", "Saturday"};
    public static final String weekdays[] = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};

    private static final String alarmDatesPreferenceKey = "alarmDates";

    //ListView
    private ListView listView;
    private AlarmSettingsAdapter mAdapter;

    private Realm realm;

    private Alarm alarm;

    private AudioManager audioManager = null;
    private Button cancelButton;
    private Button saveButton;

    /**
     * Set from the fragment arguments; when true, Cancel deletes the alarm instead of keeping it.
     */
    private boolean newAlarm = false;

    private Dialog progress_spinner;

    /**
     * Holds the sound preview player; downloadAlarmSoundAndPlay replaces it with a new player for
     * each preview, and the dialog buttons stop it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    public SetAlarmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Opened on attach and closed in onDestroy, so every Realm read and write in this fragment
        // must happen between those two callbacks.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);

        parentView = inflater.inflate(R.layout.fragment_set_alarm, container, false);

        // Consume the device back key
        parentView.setFocusableInTouchMode(true);
        parentView.requestFocus();
        parentView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the ACTION_DOWN of the back key is swallowed, so the system back gesture
                // does nothing while this view has focus; the user leaves through Cancel, which
                // calls onBackPressed itself.
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    switch( keyCode )
                    {
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }
                }

                return false;
            }
        } );

        listView = (ListView) parentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions 0 to 3 open the time, repeat, snooze and sound pickers; a click on
                // any other row does nothing.
                switch (position) {
                    case 0:
                        showTimePicker();
                        break;
                    case 1:
                        showRepeatPicker();
                        break;
                    case 2:
                        showSnoozePicker();
                        break;
                    case 3:
                        showSoundPicker();
                        break;
                }
            }
        });
        // The adapter receives this fragment, so it can call back into public methods such as
        // setupAlarmVolumeSeekBar.
        mAdapter = new AlarmSettingsAdapter(getActivity(), this);
        listView.setAdapter(mAdapter);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        cancelButton = (Button) parentView.findViewById(R.id.cancelButton);
        saveButton = (Button) parentView.findViewById(R.id.saveButton);
        cancelButton.setTypeface(typeface);
        saveButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if it's a new alarm, delete it on cancel
                if (newAlarm && alarm != null) {
                    // Deleting needs a write transaction; after this the alarm object is no longer
                    // usable, which is fine because the fragment is left right away.
                    realm.beginTransaction();
                    alarm.deleteFromRealm();
                    realm.commitTransaction();
                }
                getActivity().onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAlarm();
            }
        });

        // Expects "alarmId" and "newAlarm"; with no arguments the alarm stays null and the first
        // save creates a new one.
        if (getArguments() != null) {
            int alarmId = getArguments().getInt("alarmId");
            newAlarm = getArguments().getBoolean("newAlarm");
            System.out.println("ALARM ID FROM BUNDLE: " + alarmId);
            // The alarm is taken only when exactly one record has that id; zero or several matches
            // leave it null, so a later save creates a fresh alarm.
            RealmResults<Alarm> alarms = realm.where(Alarm.class).equalTo("id", alarmId).findAll();
            if (alarms.size() == 1) {
                alarm = alarms.first();
                System.out.println("FOUND OUR ALARM: " + alarm);
            }
        }

        // Initialize dialog window
        progress_spinner = Utility.LoadingSpinner(getActivity());

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Set Alarm");
        Analytics.getInstance(getActivity()).
                trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).
                trackFirebaseScreenViewedEvent(Analytics.ScreenType.UTILITIES,
                        analyticsScreenClass, null, null, null, getActivity());

        // Reloaded on every resume so the list shows the alarm's current values after returning to
        // this screen.
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super
    }

    private void loadData() {
        // Passes the alarm, possibly null, to the adapter; the following notify call redraws the
        // rows.
        mAdapter.setData(alarm);
        mAdapter.notifyDataSetChanged();
    }

    //Create Alarm
    private void createAlarm() {
        // With no alarm yet, saveAlarm is called with every sentinel value, so a new alarm gets
        // the defaults: current time, repeat "None", snooze 8, the seek bar's volume and sound
        // "None", all enabled. An existing alarm is only switched on.
        if (alarm == null) {
            saveAlarm(null, null, 0, -1, true, null);
        } else {
            realm.beginTransaction();
            alarm.setEnabled(true);
            realm.commitTransaction();
        }

        Bundle bundle = new Bundle();
        bundle.putString("setting", "alarm");
        bundle.putString("preference", "activate");
        // By this point alarm is set by either branch above; the sound name is cut to 97
        // characters before being sent as the event label.
        bundle.putString("label", Utility.truncate(alarm.getSound(), 97));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("settings_configured", bundle);

        // Runs after the alarm has been committed as enabled, so AlarmHelper sees the saved state.
        AlarmHelper.updateAlarmIntents(getActivity(), true);
    }

    /**
     * Sentinels mark "not given": null dates or strings, snooze 0 and volume -1. On create they
     * are replaced by defaults; on update those fields are left unchanged. The enabled flag is
     * always written. Each call is one Realm transaction followed by a list refresh.
     */
    private void saveAlarm(Date startDate, String repeatDays, int snooze, int volume, boolean enabled, String sound) {

        if (this.alarm == null) {
            System.out.println("CREATING ALARM");

            realm.beginTransaction();
            // The local alarm shadows the field until the transaction is committed; the field is
            // assigned only after the commit.
            Alarm alarm = realm.createObject(Alarm.class);

            // save properties
            alarm.setId(AlarmHelper.getNextKey());

            // The hour is stored apart from the full time, read in the device's time zone; for
            // example a start date at 19:30 stores hour 19.
            if (startDate != null) {
                alarm.setTime(startDate);

                // Store the hour of the alarm separately
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTime(startDate);
                int currentHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
                alarm.setHour(currentHour);
            }
            else {
                alarm.setTime(Calendar.getInstance().getTime());

                // Store the hour of the alarm separately
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTime(Calendar.getInstance().getTime());
                alarm.setHour(alarmCalendar.get(Calendar.HOUR_OF_DAY));
            }

            if (repeatDays != null)
                alarm.setRepeatDays(repeatDays);
            else
                alarm.setRepeatDays("None");
            // Snooze 0 is the "not given" sentinel, so a new alarm falls back to 8, which is one
            // of the picker's choices.
            if (snooze != 0)
                alarm.setSnooze(snooze);
            else
                alarm.setSnooze(8);
            // A volume of -1 means "not given"; a new alarm then takes the current position of the
            // volume seek bar handed in through setupAlarmVolumeSeekBar.
            if (volume != -1)
                alarm.setVolume(volume);
            else
                alarm.setVolume(volumeSeekBar.getProgress());

            if (sound != null)
                alarm.setSound(sound);
            else
                alarm.setSound("None");
            alarm.setEnabled(enabled);

            realm.commitTransaction();

            // From here on every save takes the update branch.
            this.alarm = alarm;

        } else {
            System.out.println("UPDATING ALARM");

            realm.beginTransaction();

            // Update branch: only non-sentinel arguments overwrite fields, so each picker changes
            // just its own setting.
            if (startDate != null) {
                this.alarm.setTime(startDate);

                // Store the hour of the alarm separately
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.setTime(startDate);
                int currentHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);

                this.alarm.setHour(currentHour);
            }

            if (repeatDays != null)
                this.alarm.setRepeatDays(repeatDays);
            if (snooze != 0)
                this.alarm.setSnooze(snooze);
            if (volume != -1)
                this.alarm.setVolume(volume);
            if (sound != null)
                this.alarm.setSound(sound);
            // Every caller passes true, so any edit also switches the alarm on.
            this.alarm.setEnabled(enabled);

            realm.commitTransaction();
        }

        System.out.println(this.alarm);
        // Refreshes the rows so the new value appears right after a dialog closes.
        loadData();
    }

    /**
     * The picker starts at the alarm's saved hour and minute, or at the current time when there is
     * no alarm yet; false selects the 12-hour display.
     */
    private void showTimePicker() {
        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        // get existing alarms time
        if (alarm != null) {
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTime(alarm.getTime());
            hour = alarmTime.get(Calendar.HOUR_OF_DAY);
            minute = alarmTime.get(Calendar.MINUTE);
        }

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Calendar now = Calendar.getInstance();
                // Builds today's date with the picked hour and minute; the seconds and
                // milliseconds keep the values of the current moment.
                now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), hourOfDay, minute);

                // Only the start date is given, so the other fields keep their values, or take
                // defaults if the alarm is created now.
                saveAlarm(now.getTime(), null, 0, -1, true, null);
            }
        }, hour, minute, false);
        dialog.setTitle("Select Time");
        dialog.show();
    }

    private void showRepeatPicker() {
        // Shared by the multi-choice listener and the OK button, both of which read and change it
        // after the dialog opens.
        final boolean checkedItems[] = new boolean[repeatValues.length];

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Select Repeat");
        List<String> repeatDays = Arrays.asList("None");
        // The stored repeat value is a comma-separated list of day names, for example
        // "Sunday,Saturday"; a new alarm starts as ["None"].
        if (alarm != null)
            repeatDays = new ArrayList<>(Arrays.asList(alarm.getRepeatDays().split(",")));

        for (int i = 0; i < repeatValues.length; i++) {
            if (repeatDays.contains(repeatValues[i])) {
                checkedItems[i] = true;
            }
            else
                checkedItems[i] = false;
        }

        // Group rows are not stored, so they are derived: with both Sunday and Saturday saved, the
        // "Weekends" row at index 2 is shown checked as well.
        if (repeatDays.containsAll(Arrays.asList(weekends))) {
            int i = Arrays.asList(repeatValues).indexOf("Weekends");
            checkedItems[i] = true;
        }

        if (repeatDays.containsAll(Arrays.asList(weekdays))) {
            int i = Arrays.asList(repeatValues).indexOf("Weekdays");
            checkedItems[i] = true;
        }


        // Each click is handled by updating both the visible list and checkedItems, so the two
        // stay in step for the OK button.
        dialog.setMultiChoiceItems(repeatValues, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {

                // Uncheck everything if "None" is checked
                int j;
                boolean noneCheck = true;

                ListView listview = ((AlertDialog) dialogInterface).getListView();

                // Checking "None" clears every row; unchecking it puts it back, so "None" can only
                // be left by picking something else.
                if (repeatValues[i].equals("None") && isChecked) {
                    for (j = 0; j < repeatValues.length; j++) {
                        listview.setItemChecked(j, false);
                        checkedItems[j] = false;
                    }
                }
                // Keep "None" checked when it is clicked again
                else if (repeatValues[i].equals("None") && !isChecked) {
                    listview.setItemChecked(0, true);
                    isChecked = true;
                }
                // Uncheck "None" when other values are pressed
                else {
                    listview.setItemChecked(0, false);
                    checkedItems[0] = false;
                }
                // Records the clicked row's new state after the "None" handling above, which may
                // have changed isChecked.
                checkedItems[i] = isChecked;


                // A click on "Weekends" first clears every row, including other single days, then,
                // if it was checked, checks the group row plus Sunday and Saturday; unchecking it
                // leaves nothing, which the step below turns into "None".
                if (repeatValues[i].equals("Weekends")) {
                    for (j = 0; j < repeatValues.length; j++) {
                        listview.setItemChecked(j, false);
                        checkedItems[j] = false;
                    }
                    if (isChecked) {
                        checkedItems[i] = isChecked;
                        for (String day: weekends) {
                            // Finds the row index of the day by a linear scan of repeatValues.
                            j = 0;
                            for (; j < repeatValues.length; j++) {
                                String repeat = repeatValues[j];
                                if (repeat.equals(day))
                                    break;
                            }
                            listview.setItemChecked(j, true);
                            checkedItems[j] = true;
                        }
                    }

                }

                if (repeatValues[i].equals("Weekdays")) {
                    for (j = 0; j < repeatValues.length; j++) {
                        listview.setItemChecked(j, false);
                        checkedItems[j] = false;
                    }
                    if (isChecked) {
                        checkedItems[i] = isChecked;
                        for (String day: weekdays) {
                            j = 0;
                            for (; j < repeatValues.length; j++) {
                                String repeat = repeatValues[j];
                                if (repeat.equals(day))
                                    break;
                            }
                            listview.setItemChecked(j, true);
                            checkedItems[j] = true;
                        }
                    }
                }

                // If no row is left checked, "None" is checked again, so the selection is never
                // empty.
                for (j = 0; j < repeatValues.length; j++) {
                    if (checkedItems[j]) {
                        noneCheck = false;
                        break;
                    }
                }

                if (noneCheck) {
                    listview.setItemChecked(0, true);
                    checkedItems[0] = true;
                }

                List<String> selectedItems = new ArrayList<>();
                for (j = 0; j < repeatValues.length; j++) {
                    if (checkedItems[j])
                        selectedItems.add(repeatValues[j]);
                }

                // When single days add up to a group, its row is checked too; for example checking
                // Monday through Friday one by one marks "Weekdays" after Friday.
                if (selectedItems.containsAll(Arrays.asList(weekends))) {
                    int position = Arrays.asList(repeatValues).indexOf("Weekends");
                    listview.setItemChecked(position, true);
                    checkedItems[position] = true;
                }

                if (selectedItems.containsAll(Arrays.asList(weekdays))) {
                    int position = Arrays.asList(repeatValues).indexOf("Weekdays");
                    listview.setItemChecked(position, true);
                    checkedItems[position] = true;
                }
            }
        });
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Group rows are skipped and only the single days are stored, joined in
                // repeatValues order; checking "Weekends" saves "Sunday,Saturday", and an empty
                // choice saves "None".
                List<String> selectedItems = new ArrayList<>();
                for (int j = 0; j < repeatValues.length; j++) {
                    if (checkedItems[j] && !repeatValues[j].equals("Weekends") && !repeatValues[j].equals("Weekdays")) {
                        selectedItems.add(repeatValues[j]);
                    }
                }
                String repeat = TextUtils.join(",", selectedItems);
                // Only the repeat string is passed; the other settings stay as they are.
                saveAlarm(null, repeat, 0, -1, true, null);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.create().show();
    }

    /**
     * Picker values run from 1 to the number of choices, so a value v shows snoozeValues[v - 1].
     */
    private void showSnoozePicker() {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setWrapSelectorWheel(false);
        picker.setMinValue(1);
        picker.setMaxValue(snoozeValues.length);
        picker.setDisplayedValues(snoozeValues);
        // Default selection is "8", at index 1, so the picker value is 2; a saved snooze of 15 is
        // at index 3 and gives value 4.
        picker.setValue(Arrays.asList(snoozeValues).indexOf("8") + 1);

        // Select existing value of the alarm
        if (alarm != null)
            picker.setValue(Arrays.asList(snoozeValues).indexOf(String.valueOf(alarm.getSnooze())) + 1);

        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER)
        );

        new AlertDialog.Builder(getActivity())
                .setTitle("Select Snooze")
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Converts the picker value back to its array entry and then to an int,
                        // for example value 4 gives "15" and a snooze of 15.
                        saveAlarm(null, null, Integer.valueOf(snoozeValues[picker.getValue() - 1]), -1, true, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Fetches the sound list in the background while a spinner is shown, replaces the Realm cache
     * of sounds with the result, then offers the names as single choices.
     */
    private void showSoundPicker() {

        final List<String> soundValues = new ArrayList<>();
        // "None" is always the first entry, so the fetched names start at index 1 in the dialog.
        soundValues.add("None");

        progress_spinner.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AlarmSound");
        query.orderByAscending("order");
        // The callback may arrive after the fragment has been detached, so both branches check
        // isAdded before touching the activity or the dialog.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> alarmSoundList, ParseException e) {
                // we got data, dismiss the progress spinner
                if (e == null && isAdded()) {
                    if (progress_spinner.isShowing()) {
                        progress_spinner.dismiss();
                    }

                    // Remove all stored alarm sounds
                    realm.beginTransaction();
                    RealmResults<AlarmSound> alarmSounds = realm.where(AlarmSound.class).findAll();
                    alarmSounds.deleteAllFromRealm();
                    realm.commitTransaction();

                    // Create fresh data for alarm sound array
                    for (ParseObject object : alarmSoundList) {

                        // One transaction per fetched record; a record without a name is still
                        // cached but is not offered in the dialog.
                        realm.beginTransaction();
                        AlarmSound alarmSound = realm.createObject(AlarmSound.class);
                        if( object.get("name") != null ) {
                            String soundValue = object.getString("name");
                            alarmSound.setName(soundValue);
                            soundValues.add(soundValue);
                        }

                        if( object.get("url") != null ) {
                            alarmSound.setUrl(object.getString("url"));
                        }

                        if( object.get("order") != null ) {
                            alarmSound.setOrder(object.getInt("order"));
                        }
                        realm.commitTransaction();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Alarm Sound");

                    final String finalStrings[] = new String[soundValues.size()];
                    soundValues.toArray(finalStrings);// fill the array
                    // A one-element array lets the anonymous listeners change the selection, since
                    // captured locals must be effectively final.
                    final int checkedItem[] = new int[] {0};

                    if (alarm != null) {
                        // indexOf gives -1 when the saved sound is not in the fetched list, so no
                        // item starts checked.
                        checkedItem[0] = soundValues.indexOf(alarm.getSound());
                    }

                    builder.setSingleChoiceItems(finalStrings, checkedItem[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println(finalStrings[which]);
                            checkedItem[0] = which;
                            // Each tap previews the sound right away; the choice is saved only
                            // when OK is pressed.
                            downloadAlarmSoundAndPlay(finalStrings[which]);
                        }
                    });

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The saved sound may no longer be in the list and nothing was picked
                            if (checkedItem[0] >= 0)
                                saveAlarm(null, null, 0, -1, true, finalStrings[checkedItem[0]]);

                            // Stop the sound preview
                            if (mediaPlayer != null && mediaPlayer.isPlaying())
                                mediaPlayer.stop();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stop the sound preview
                            if (mediaPlayer != null && mediaPlayer.isPlaying())
                                mediaPlayer.stop();
                        }
                    });

                    builder.create().show();
                } else if (isAdded()) {
                    // On a failed fetch, or any other case while still attached, the spinner is
                    // closed and a message is shown; no dialog opens.
                    progress_spinner.dismiss();
                    Toast.makeText(getActivity(), "Unable to load the alarm sounds", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Stops any preview first, then, for a real sound, looks it up in the Realm cache written by
     * showSoundPicker, downloads its bytes, stores them as a private file and plays that file.
     */
    private void downloadAlarmSoundAndPlay(String soundName) {
        // Stop the sound preview
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();

        if (!soundName.equals("None")) {
            // Depends on the cached AlarmSound records; a name with no cached record leads to no
            // request and no sound.
            final AlarmSound alarmSound = realm.where(AlarmSound.class).equalTo("name", soundName).findFirst();

            if (alarmSound != null) {
                System.out.println(alarmSound.getUrl());
                progress_spinner.show();
                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, alarmSound.getUrl(),
                        new Response.Listener<byte[]>() {
                            @Override
                            public void onResponse(byte[] response) {
                                if (isAdded()) {
                                    if (progress_spinner.isShowing()) {
                                        progress_spinner.dismiss();
                                    }
                                    // The file is named after the last path segment of the sound's
                                    // URL, so a URL ending in "/chime.mp3" is written to
                                    // "chime.mp3" under getFilesDir, replacing any earlier file of
                                    // that name.
                                    if (response != null) {
                                        try {
                                            // save the file locally
                                            String title = Uri.parse(alarmSound.getUrl()).getLastPathSegment();
                                            System.out.println("Saved sound: " + title);
                                            // Open a private file associated with this Context's application package for writing.
                                            FileOutputStream output = getActivity().openFileOutput(title, Context.MODE_PRIVATE);
                                            // Write the bytes in byte array, to the output stream
                                            output.write(response); //write the bytes in file
                                            output.close();

                                            //create url to local file
                                            String path = getActivity().getFilesDir() + "/" + title;
                                            // play audio file from local directory
                                            mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(path));
                                            // The new player replaces the field, so the dialog
                                            // buttons and the next preview stop this one.
                                            mediaPlayer.start();

                                        } catch (Exception e) {
                                            try {
                                                System.out.println(e);
                                            } catch (Exception e1) {
                                                Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        , new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The stack trace is printed even after detaching; the spinner and message
                        // are only handled while attached.
                        error.printStackTrace();
                        if (isAdded()) {
                            progress_spinner.dismiss();
                            Toast.makeText(getActivity(), "Unable to download the alarm sound", Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);

                // Requests go through the shared Volley queue, so the response listeners run later
                // on the main thread.
                VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
            }
        }

    }

    /**
     * Keeps the seek bar so a new alarm can take its position as the default volume, and scales it
     * to the music stream's maximum volume.
     */
    public void setupAlarmVolumeSeekBar(SeekBar seekBar) {
        volumeSeekBar = seekBar;
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Progress then runs from 0 to that maximum, so the stored volume is a step on the music
        // stream.
        seekBar.setMax(maxVolume);

        final SeekBar finalSeekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Saved only when the user lifts the finger, so one drag gives one Realm write
                // rather than one per step.
                saveAlarm(null, null, 0, finalSeekBar.getProgress(), true, null);
            }
        });
    }

    //Clear list view object pointers and garbage collect all references
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and click listener lets the list stop referring to this fragment
        // before the view fields are cleared.
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);

        parentView = null;
        listView = null;
        mAdapter = null;

        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the instance opened in onAttach; no Realm call in this fragment may follow
        // this.
        realm.close();
    }

}
