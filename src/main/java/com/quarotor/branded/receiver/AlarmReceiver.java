/*
 * Handles three broadcasts for one Alarm, each found by its alarmId extra: the alarm firing, and
 * the Snooze and Stop actions from its notification. A firing alarm rings, posts a high-importance
 * notification, switches off a one-time alarm and then re-arms all alarms through AlarmHelper.
 * Snooze and Stop both cancel the notification and silence whichever source is playing. Snooze
 * then schedules a new broadcast flagged snoozed. The static ringing player is the state shared
 * between the ring and stop paths.
 */
package com.quarotor.branded.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmSound;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.io.File;
import java.util.Arrays;

// A wake-up alarm fired: the music volume goes to the alarm's, and its sound rings (the live stream when it has none),
// with a notification whose Snooze rings the same alarm again after its snooze minutes, and whose Stop ends it.
public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_SNOOZE = "com.quarotor.branded.ACTION_ALARM_SNOOZE";
    public static final String ACTION_STOP = "com.quarotor.branded.ACTION_ALARM_STOP";
    private static final String CHANNEL_ID = "branded_alarm_channel";
    /**
     * A fixed id means a new ring replaces the previous notification, and stopRinging cancels it
     * whichever alarm posted it.
     */
    private static final int NOTIFICATION_ID = 888888;

    // the sound ringing now, if any
    public static MediaPlayer ringing;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each path needs an alarm id; broadcasts without one are ignored.
        if (context == null || intent == null || !intent.hasExtra("alarmId")) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        // findFirst returns null if the alarm has since been deleted. The -1 default is never
        // used, because hasExtra was checked.
        Alarm alarm = realm.where(Alarm.class).equalTo("id", intent.getIntExtra("alarmId", -1)).findFirst();

        // Snooze and Stop are handled before the enabled check, so a disabled alarm can still be
        // silenced.
        if (ACTION_SNOOZE.equals(intent.getAction()) || ACTION_STOP.equals(intent.getAction())) {
            stopRinging(context);
            if (ACTION_SNOOZE.equals(intent.getAction()) && alarm != null) {
                Intent again = new Intent(context, AlarmReceiver.class).putExtra("alarmId", alarm.getId()).putExtra("snoozed", true);
                // The delay is the snooze in minutes converted to milliseconds: a snooze of 9
                // gives now + 540000 ms. The request code is the trigger time in seconds, so
                // snoozes set in different seconds get separate PendingIntents.
                long when = System.currentTimeMillis() + alarm.getSnooze() * 60000L;
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when,
                        PendingIntent.getBroadcast(context, (int) (when / 1000), again, 0));
            }
            realm.close();
            return;
        }

        // The snoozed flag lets a disabled alarm ring again. A one-time alarm is switched off
        // below after its first ring, yet its snooze still works.
        if (alarm == null || (!alarm.isEnabled() && !intent.getBooleanExtra("snoozed", false))) {
            realm.close();
            return;
        }

        // The sound is found by name; if there is no AlarmSound, ring falls back to the stream.
        ring(context, alarm, realm.where(AlarmSound.class).equalTo("name", alarm.getSound()).findFirst());

        // a one-time alarm is done: switch it off; then re-arm all alarms so the saved alarm dates are the next ones
        if (Arrays.asList(alarm.getRepeatDays().split(",")).contains("None")) {
            realm.beginTransaction();
            alarm.setEnabled(false);
            realm.commitTransaction();
        }
        realm.close();

        // This runs after realm.close, so the alarm state it reads includes the disabled one-time
        // alarm.
        AlarmHelper.updateAlarmIntents(context, false);
    }

    private static void ring(Context context, Alarm alarm, AlarmSound sound) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to the alarm's volume as an absolute level, with no UI flag.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarm.getVolume(), 0);

        // Releases any earlier player first, so two alarms never loop at once and the old player
        // is not leaked.
        if (ringing != null) {
            ringing.release();
            ringing = null;
        }
        // The sound must already be in the app's files dir, named after the last segment of its
        // url: a url ending in /bell.mp3 maps to bell.mp3 there.
        File soundFile = sound == null ? null : new File(context.getFilesDir(), Uri.parse(sound.getUrl()).getLastPathSegment());
        if (soundFile != null && soundFile.exists()) {
            // MediaPlayer.create returns null when it cannot prepare the file, which also leads to
            // the stream fallback below.
            ringing = MediaPlayer.create(context, Uri.fromFile(soundFile));
        }
        if (ringing != null) {
            ringing.setLooping(true);
            ringing.start();
        } else {
            Intent streamIntent = new Intent(context, StreamService.class);
            streamIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
            ContextCompat.startForegroundService(context, streamIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; the channel is created on every
        // ring before notifying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH));
        }
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_ringing))
                .addAction(0, "Snooze", action(context, ACTION_SNOOZE, alarm.getId()))
                .addAction(0, "Stop", action(context, ACTION_STOP, alarm.getId()))
                .build());
    }

    /**
     * The request code action.hashCode() + alarmId gives Snooze and Stop separate PendingIntents,
     * and gives the same button on different alarms separate ones too. Flag 0 reuses an existing
     * matching PendingIntent as it is.
     */
    private static PendingIntent action(Context context, String action, int alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action).putExtra("alarmId", alarmId);
        return PendingIntent.getBroadcast(context, action.hashCode() + alarmId, intent, 0);
    }

    /**
     * Stop has to cover both ring sources. When no local player is held, it tells StreamService to
     * stop, since the stream was the fallback.
     */
    private static void stopRinging(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (ringing != null) {
            ringing.release();
            ringing = null;
        } else {
            context.startService(new Intent(context, StreamService.class).setAction(StreamService.ACTION_PLAYER_STOP));
        }
    }
}
