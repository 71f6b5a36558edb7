package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import java.util.Arrays;

// Wake-up alarm fired: start the live stream
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !intent.hasExtra("alarmId")) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        Alarm alarm = realm.where(Alarm.class).equalTo("id", intent.getIntExtra("alarmId", -1)).findFirst();

        if (alarm == null || !alarm.isEnabled()) {
            realm.close();
            return;
        }

        Intent streamIntent = new Intent(context, StreamService.class);
        streamIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(context, streamIntent);

        // a one-time alarm is done: switch it off; then re-arm all alarms so the saved alarm dates are the next ones
        if (Arrays.asList(alarm.getRepeatDays().split(",")).contains("None")) {
            realm.beginTransaction();
            alarm.setEnabled(false);
            realm.commitTransaction();
        }
        realm.close();

        AlarmHelper.updateAlarmIntents(context, false);
    }
}
