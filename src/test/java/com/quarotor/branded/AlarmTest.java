/*
 * Exercises the wake-up alarm from the Settings screens down to AlarmManager, inspected through
 * Robolectric's ShadowAlarmManager. Alarms are created either through the UI or directly in Realm
 * with saveAlarm; AlarmHelper.updateAlarmIntents then turns them into stored AlarmDate rows and
 * scheduled alarms. wakeUps keeps only the alarms whose PendingIntent targets AlarmReceiver.
 * Firing one makes AlarmReceiver.ringing play and post a notification, whose Snooze action
 * schedules a one-shot alarm. The sound tests change the Parse server's AlarmSound rows and schema
 * and restore both in finally blocks.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;
import com.quarotor.branded.receiver.AlarmBootReceiver;
import com.quarotor.branded.receiver.AlarmReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

// The wake-up alarm: set from Settings, scheduled with AlarmManager, ringing when it fires, re-armed after a reboot.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlarmTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf(application.getSystemService(AlarmManager.class));
    }

    // the alarms that ring the app's alarm receiver (not the weekly re-arming)
    private List<ShadowAlarmManager.ScheduledAlarm> wakeUps() {
        List<ShadowAlarmManager.ScheduledAlarm> wakeUps = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Matches on the component class name saved in the PendingIntent, so other alarms the
            // app schedules are left out.
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                wakeUps.add(alarm);
            }
        }
        return wakeUps;
    }

    /**
     * The time is today at hour:minute with the current seconds kept. The sound "None" means
     * nothing has to be downloaded, and the snooze value of 8 gives 8 minutes, as the snooze check
     * below shows. The returned object is managed by Realm, so any later edit has to run inside a
     * transaction.
     */
    private static Alarm saveAlarm(int id, int hour, int minute, String repeatDays) {
        Realm realm = Realm.getDefaultInstance();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        realm.beginTransaction();
        Alarm alarm = realm.createObject(Alarm.class);
        alarm.setId(id);
        alarm.setTime(time.getTime());
        alarm.setHour(-1);
        alarm.setRepeatDays(repeatDays);
        alarm.setSnooze(8);
        alarm.setVolume(4);
        alarm.setSound("None");
        alarm.setEnabled(true);
        realm.commitTransaction();
        return alarm;
    }

    @Test
    public void alarmSetInSettingsIsScheduledAndRingsItsSound() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.tap(activity, "Settings"));
        Screen.waitFor(() -> true);
        assertTrue(Screen.tap(activity, "Alarm Clock"));
        Screen.waitFor(() -> true);
        assertTrue(Screen.tap(activity, "Add Alarm"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SetAlarmFragment));
        // Each choice opens a dialog, picks an item and confirms with OK; the screen must then
        // show the picked label.
        for (String[] choice : new String[][] {{"Repeat", "Weekdays"}, {"Sound", "Sample Chimes"}}) {
            assertTrue(choice[0], Screen.tap(activity, choice[0]));
            assertTrue(choice[0], Screen.waitFor(() -> Screen.dialog() != null));
            assertTrue(choice[1], Screen.tap(activity, choice[1]));
            assertTrue(choice[1], Screen.tap(activity, "OK"));
            assertTrue(choice[1], Screen.waitFor(() -> Screen.dialog() == null && Screen.texts(shown(activity).getView()).contains(choice[1])));
        }
        // Picking the sound downloads it into the app's files directory, and it must be there
        // before saving.
        File sound = new File(application.getFilesDir(), "sample-chimes.wav");
        assertTrue(Screen.waitFor(sound::exists));

        assertTrue(Screen.tap(activity, "Save"));
        assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
        assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(application.getString(R.string.alarm_confirmation_message)));
        // "Weekdays" gives five alarms, one per day, each repeating every seven days.
        assertEquals(5, wakeUps().size());
        for (ShadowAlarmManager.ScheduledAlarm wakeUp : wakeUps()) {
            assertEquals(AlarmManager.INTERVAL_DAY * 7, wakeUp.interval);
        }
        assertTrue(Screen.tap(activity, "OK"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof AlarmListFragment && Screen.texts(shown(activity).getView()).contains("[on]")));

        // it fires: the music volume goes to the alarm's and the downloaded sound plays, with Snooze on its notification
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Alarm alarm = Realm.getDefaultInstance().where(Alarm.class).findFirst();
        alarmManager().fireAlarm(wakeUps().get(0));
        assertTrue(Screen.waitFor(() -> AlarmReceiver.ringing != null && AlarmReceiver.ringing.isPlaying()));
        // The alarm's volume, 4, is applied to the music stream.
        assertEquals(alarm.getVolume(), application.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Snooze", notification.actions[0].title);

        // The time is taken before sending, so the 5-second tolerance below covers the delay in
        // handling the action.
        long snoozedAt = System.currentTimeMillis();
        notification.actions[0].actionIntent.send();
        assertTrue(Screen.waitFor(() -> AlarmReceiver.ringing == null));
        ShadowAlarmManager.ScheduledAlarm snoozed = null;
        for (ShadowAlarmManager.ScheduledAlarm wakeUp : wakeUps()) {
            // Interval 0 marks the one-shot snooze alarm; the weekday alarms have a seven-day
            // interval.
            if (wakeUp.interval == 0) {
                snoozed = wakeUp;
            }
        }
        // 8 × 60000 ms is the alarm's 8-minute snooze.
        assertEquals(snoozedAt + 8 * 60000, snoozed.triggerAtTime, 5000);
    }

    // a sound that is not on the site, then a sound list the server refuses: each is told, and the spinner goes
    @Test
    public void failedSoundDownloadOrListIsToldAndFreesTheScreen() throws Exception {
        // The objectId is kept so the row can be deleted in the finally block.
        String row = Screen.parse("POST", "classes/AlarmSound", "{\"name\": \"Missing Bell\", \"url\": \"http://127.0.0.1/sounds/missing.wav\", \"order\": 2}").getString("objectId");
        // The current class-level permissions are saved so they can be restored afterwards.
        JSONObject permissions = Screen.parse("GET", "schemas/AlarmSound", null).getJSONObject("classLevelPermissions");
        try {
            MainActivity activity = Screen.start(null);
            activity.changeFragment(new SetAlarmFragment());
            assertTrue(Screen.waitFor(() -> shown(activity) instanceof SetAlarmFragment));
            assertTrue(Screen.tap(activity, "Sound"));
            assertTrue(Screen.waitFor(() -> Screen.dialog() != null));
            assertTrue(Screen.tap(activity, "Missing Bell"));
            assertTrue(Screen.waitFor(() -> Screen.loaded() && "Unable to download the alarm sound".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(Screen.tap(activity, "Cancel"));
            assertTrue(Screen.waitFor(() -> Screen.dialog() == null));

            // An empty find permission lets no one query the class, so the sound list request
            // fails.
            Screen.parse("PUT", "schemas/AlarmSound", "{\"classLevelPermissions\": {\"find\": {}}}");
            assertTrue(Screen.tap(activity, "Sound"));
            assertTrue(Screen.waitFor(() -> Screen.loaded() && "Unable to load the alarm sounds".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // The schema is restored before the row is deleted, so the test leaves the server as
            // it found it.
            Screen.parse("PUT", "schemas/AlarmSound", new JSONObject().put("classLevelPermissions", permissions).toString());
            Screen.parse("DELETE", "classes/AlarmSound/" + row, null);
        }
    }

    @Test
    public void repeatDaysGiveTheNextFireTimes() {
        Calendar now = Calendar.getInstance();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        String today = new java.text.SimpleDateFormat("EEEE", java.util.Locale.ENGLISH).format(new Date());
        // A one-time alarm set one minute in the past.
        saveAlarm(1, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), "None");
        // half an hour off the past minute
        int minute = (past.get(Calendar.MINUTE) + 30) % 60;
        // For example, a past minute of 50 gives minute 20.
        saveAlarm(2, 7, minute, String.join(",", SetAlarmFragment.weekdays));
        saveAlarm(3, 9, minute, String.join(",", SetAlarmFragment.weekends));
        // Today's day name in English, at a time already past.
        saveAlarm(4, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), today);
        AlarmHelper.updateAlarmIntents(application, false);

        Realm realm = Realm.getDefaultInstance();
        // one-time, already past today: tomorrow
        Date oneTime = realm.where(AlarmDate.class).equalTo("alarmId", 1).findFirst().getTime();
        assertEquals(1, daysBetween(now, oneTime));
        // weekdays and weekends: one weekly date for each day, all within the coming week
        assertEquals(5, realm.where(AlarmDate.class).equalTo("alarmId", 2).findAll().size());
        for (int alarmId : new int[] {2, 3}) {
            for (AlarmDate date : realm.where(AlarmDate.class).equalTo("alarmId", alarmId).findAll()) {
                assertTrue(date.isRepeating());
                assertTrue(date.getTime().after(now.getTime()) && daysBetween(now, date.getTime()) <= 7);
            }
        }
        Calendar weekend = Calendar.getInstance();
        for (AlarmDate date : realm.where(AlarmDate.class).equalTo("alarmId", 3).findAll()) {
            weekend.setTime(date.getTime());
            assertTrue(weekend.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || weekend.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
            assertEquals(9, weekend.get(Calendar.HOUR_OF_DAY));
        }
        // today's day, already past: the same day next week
        assertEquals(7, daysBetween(now, realm.where(AlarmDate.class).equalTo("alarmId", 4).findFirst().getTime()));
        // 1 one-time alarm + 5 weekday + 2 weekend + 1 next-week alarm gives 9 alarms that ring
        // the receiver.
        assertEquals(1 + 5 + 2 + 1, wakeUps().size());
    }

    private static long daysBetween(Calendar from, Date to) {
        // Hours and minutes are zeroed on both ends, but seconds are not. Rounding absorbs the
        // leftover seconds and a daylight-saving hour: a 23-hour gap gives 0.958, which rounds to
        // 1.
        Calendar start = (Calendar) from.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
    }

    @Test
    public void bootReArmsTheSavedAlarmDates() {
        saveAlarm(5, 6, 45, "Monday");
        // The returned object is kept so it can be switched off later.
        Alarm off = saveAlarm(6, 7, 15, "Tuesday");
        AlarmHelper.updateAlarmIntents(application, false);
        // switched off after its date was stored: not re-armed
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The alarm is disabled after its AlarmDate row exists, so the boot receiver must check
        // each alarm's enabled flag and not just the stored dates.
        off.setEnabled(false);
        realm.commitTransaction();
        Date next = realm.where(AlarmDate.class).equalTo("alarmId", 5).findFirst().getTime();
        // Iterates over a copy, because cancelling an alarm changes the shadow's list.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : new ArrayList<>(alarmManager().getScheduledAlarms())) {
            application.getSystemService(AlarmManager.class).cancel(scheduled.operation);
        }
        assertEquals(0, wakeUps().size());

        // The receiver is invoked directly with a boot intent, as the system would do after a
        // restart.
        new AlarmBootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, wakeUps().size());
        // The alarm is re-armed at the exact stored date, not a newly computed one, and still
        // repeats weekly.
        assertEquals(next.getTime(), wakeUps().get(0).triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY * 7, wakeUps().get(0).interval);
    }
}
