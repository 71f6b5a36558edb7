/*
 * Reschedules the app's alarms with the system AlarmManager from records kept in Realm.
 * updateAlarmIntents first cancels every pending broadcast listed as an AlarmDate and deletes
 * those records. It then walks each Alarm, brings its stored time and hour into agreement, and for
 * each enabled alarm registers one broadcast per repeat entry, saving a new AlarmDate for each so
 * the next run can cancel it. Pending intents are matched by request code (trigger time in
 * seconds) and intent data, so cancelling must rebuild both exactly. Each run ends by rescheduling
 * a weekly broadcast to AlarmBootReceiver, whose trigger time is kept in shared preferences for
 * the same reason.
 */
package com.quarotor.branded.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;
import com.quarotor.branded.receiver.AlarmBootReceiver;
import com.quarotor.branded.receiver.AlarmReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AlarmHelper {

    /**
     * Action set on the weekly intent to AlarmBootReceiver; it is part of that intent's identity
     * when the old broadcast is cancelled.
     */
    public static final String RECREATE_ALARMS_INTENT_ACTION = "RECREATE_ALARMS_INTENT_ACTION";
    /**
     * Holds the trigger time, in milliseconds, of the last weekly recreate broadcast, so its
     * request code can be rebuilt.
     */
    private static final String RECREATE_ALARMS_PREFS_KEY = "RECREATE_ALARMS_PREFS_KEY";

    /**
     * Indexes line up with Calendar.DAY_OF_WEEK, so Sunday at 1 is Calendar.SUNDAY and Saturday at
     * 7 is Calendar.SATURDAY; "None" at 0 marks a one-time alarm.
     */
    private static final String[] repeatValues = {"None", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    // An alarm's own intent data, so that alarms of the same minute do not share one pending intent.
    public static Uri alarmData(int alarmId) {
        return Uri.parse("alarm:" + alarmId);
    }

    public static void updateAlarmIntents(final Context context, boolean showMessage) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The boot receiver component is switched on whenever alarms are rescheduled;
        // DONT_KILL_APP keeps the running process alive through the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Realm realm = Realm.getDefaultInstance();
        RealmResults<AlarmDate> savedAlarmDate = realm.where(AlarmDate.class).findAll();

        // PendingIntent matching compares request code and intent data, not extras, so the stored
        // time and alarm URI rebuild the exact broadcast set earlier, e.g. a stored time of
        // 1700000000123 ms gives request code 1700000000.
        for (int a = 0; a < savedAlarmDate.size(); a++) {
            AlarmDate alarmDate = savedAlarmDate.get(a);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra("alarmId", alarmDate.getAlarmId());
            alarmIntent.setData(alarmData(alarmDate.getAlarmId()));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (alarmDate.getTime().getTime() / 1000), alarmIntent, 0);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }

        // Old records go only after their broadcasts are cancelled, leaving the table to hold just
        // the schedules created below.
        realm.beginTransaction();
        RealmResults<AlarmDate> items = realm.where(AlarmDate.class).findAll();
        items.deleteAllFromRealm(); // Delete all matches
        realm.commitTransaction();

        RealmResults<Alarm> allAlarms = realm.where(Alarm.class).findAll();

        for (int index = 0; index < allAlarms.size(); index++) {

            final Alarm alarm = allAlarms.get(index);
            Calendar time;
            if (alarm != null) {
                // An hour of -1 means no separate hour is stored, so it is copied out of the
                // stored time; otherwise the stored hour overrides the time's hour. Each write to
                // a managed object needs its own transaction.
                if (alarm.getHour() != -1) {
                    time = Calendar.getInstance();
                    time.setTime(alarm.getTime());
                    time.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                    realm.beginTransaction();
                    alarm.setTime(time.getTime());
                    realm.commitTransaction();
                } else {
                    time = Calendar.getInstance();
                    time.setTime(alarm.getTime());
                    realm.beginTransaction();
                    alarm.setHour(time.get(Calendar.HOUR_OF_DAY));
                    realm.commitTransaction();
                }
            }
            if (alarm.isEnabled()) {
                // One intent is reused for every repeat entry of this alarm; its data URI keeps it
                // apart from other alarms firing at the same second.
                Intent alarmIntent = new Intent(context, AlarmReceiver.class).setData(alarmData(alarm.getId()));

                // repeatDays is a comma-separated list of names from repeatValues, e.g.
                // "Monday,Friday" yields two entries and two schedules, each with its own
                // transaction and AlarmDate record.
                List<String> repeatList = new ArrayList<>(Arrays.asList(alarm.getRepeatDays().split(",")));
                for (int i = 0; i < repeatList.size(); i++) {
                    realm.beginTransaction();

                    AlarmDate nextAlarmDate = realm.createObject(AlarmDate.class);

                    String repeat = repeatList.get(i);
                    Calendar calendar = Calendar.getInstance();
                    Calendar alarmTime = Calendar.getInstance();
                    alarmTime.setTime(alarm.getTime());
                    // A one-time alarm fires today at the stored hour and minute, with seconds
                    // zeroed, or tomorrow if that moment is not in the future, e.g. at 08:00 an
                    // alarm for 07:30 goes to tomorrow 07:30.
                    if (repeat.equals("None")) {
                        calendar.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, 0);
                        if (calendar.compareTo(Calendar.getInstance()) <= 0) {
                            //The set Date/Time already passed
                            calendar.add(Calendar.DATE, 1);
                        }

                        System.out.println("ONE TIME ALARM CALENDAR: " + calendar.getTime());

                        alarmIntent.putExtra("alarmId", alarm.getId());

                        // Same request-code formula the cancel loop uses, so this broadcast can be
                        // found again from the saved AlarmDate time.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (calendar.getTimeInMillis() / 1000), alarmIntent, 0);

                        nextAlarmDate.setAlarmId(alarm.getId());
                        nextAlarmDate.setTime(calendar.getTime());
                        nextAlarmDate.setRepeating(false);

                        if (alarmManager != null) {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }
                    } else {
                        // Moves the calendar to the named weekday within the current week, e.g.
                        // "Monday" gives index 2, which is Calendar.MONDAY.
                        calendar.set(Calendar.DAY_OF_WEEK, Arrays.asList(repeatValues).indexOf(repeat));

                        calendar.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, 0);

                        // A weekday already past this week moves seven days on, e.g. on a
                        // Wednesday a Monday alarm goes to next Monday.
                        if (calendar.compareTo(Calendar.getInstance()) <= 0) {
                            //The set Date/Time already passed
                            System.out.println("TIME PASSED SO SETTING TO FOLLOWING WEEK");
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }
                        System.out.println("REPEATING ALARM CALENDAR: " + calendar.getTime());

                        alarmIntent.putExtra("alarmId", alarm.getId());

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (calendar.getTimeInMillis() / 1000), alarmIntent, 0);

                        nextAlarmDate.setAlarmId(alarm.getId());
                        nextAlarmDate.setTime(calendar.getTime());
                        nextAlarmDate.setRepeating(true);

                        if (alarmManager != null) {
                            // After the first trigger the broadcast repeats every seven days.
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                        }
                    }
                    // Commits the created AlarmDate together with the values set on it.
                    realm.commitTransaction();
                }
            }
        }

        // Pressing OK casts the context to MainActivity, so showMessage may be true only when
        // called from that activity.
        if (showMessage) {
            new AlertDialog.Builder(context)
                    .setTitle("Success")
                    .setMessage(context.getResources().getString(R.string.alarm_confirmation_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            ((MainActivity) context).onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

        System.out.println("SAVED ALARM INTENTS: " + realm.where(AlarmDate.class).findAll());

        realm.close();

        intentForRecreatingAlarmsForDST(context);
    }

    /**
     * Derives a new Alarm id as the highest stored id plus one, e.g. ids up to 4 give 5; the max
     * is read before the Realm instance is closed and kept as a plain Number.
     */
    public static int getNextKey() {
        int key = 0;
        try {
            Realm realm = Realm.getDefaultInstance();
            Number maxId = realm.where(Alarm.class).max("id");
            realm.close();
            // If there are no rows, maxId is null and the key stays 0
            // Otherwise, increment the highest id by 1
            if (maxId != null) {
                key = maxId.intValue() + 1;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore exception, return 0
        }
        return key;
    }

    // Schedules a weekly broadcast (Sunday 04:30) that recreates all alarms
    public static void intentForRecreatingAlarmsForDST(Context context) {
        // The weekly broadcast replaces the previous one rather than adding another: the old one
        // is rebuilt from the saved time and cancelled first.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        Intent alarmIntent = new Intent(context, AlarmBootReceiver.class);
        if (alarmManager != null) {
            if (prefs.contains(RECREATE_ALARMS_PREFS_KEY)) {
                // The action is set before building the old PendingIntent because action is
                // compared when matching, and it must equal the action used when it was scheduled.
                alarmIntent.setAction(RECREATE_ALARMS_INTENT_ACTION);
                PendingIntent oldPendingIntent = PendingIntent.getBroadcast(context, (int) (prefs.getLong(RECREATE_ALARMS_PREFS_KEY, 0) / 1000), alarmIntent, 0);
                alarmManager.cancel(oldPendingIntent);
            }
            alarmIntent.setAction(RECREATE_ALARMS_INTENT_ACTION);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Starts from Sunday 04:30:00 of the current week and moves it a week on if that time
            // has passed.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 4);
            calendar.set(Calendar.MINUTE, 30);
            calendar.set(Calendar.SECOND, 0);
            if (calendar.compareTo(Calendar.getInstance()) <= 0) {
                //The set Date/Time already passed
                System.out.println("TIME PASSED SO SETTING TO FOLLOWING WEEK");
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }

            PendingIntent recreateAlarmPendingIntent = PendingIntent.getBroadcast(context, (int) (calendar.getTimeInMillis() / 1000), alarmIntent, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, recreateAlarmPendingIntent);
            SharedPreferences.Editor editor = prefs.edit();
            // Saves this trigger time so the next call can cancel this exact broadcast.
            editor.putLong(RECREATE_ALARMS_PREFS_KEY, calendar.getTime().getTime());
            editor.apply();
        }
    }
}
