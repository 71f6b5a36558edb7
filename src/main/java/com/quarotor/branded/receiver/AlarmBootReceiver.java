/*
 * Restores alarms after the device restarts. It reads every enabled alarm and its dates from the
 * default Realm and schedules a wakeup broadcast to AlarmReceiver for each date: a weekly
 * repeating alarm for repeating dates and a one-shot alarm for the rest. Time zone changes, clock
 * changes and the custom recreate action instead pass rescheduling to
 * AlarmHelper.updateAlarmIntents.
 */
package com.quarotor.branded.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;

import io.realm.Realm;
import io.realm.RealmResults;

// Class that re-registers the alarms at devices boot time
public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && context != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Realm realm = Realm.getDefaultInstance();
                RealmResults results = realm.where(Alarm.class).findAll();
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Results are read by index while the Realm stays open, since closing it first
                // would make them unusable.
                for (int x = 0; x < results.size(); x++) {
                    Alarm alarmObject = (Alarm) results.get(x);

                    if (alarmObject != null && alarmObject.isEnabled()) {
                        // One Intent is reused for all dates of an alarm, and its extra and data
                        // are overwritten with the same alarm id on each pass.
                        Intent myIntent = new Intent(context, AlarmReceiver.class);
                        RealmResults dates = realm.where(AlarmDate.class).equalTo("alarmId", alarmObject.getId()).findAll();

                        for (int j = 0; j < dates.size(); j++) {
                            AlarmDate date = (AlarmDate) dates.get(j);

                            if (date != null) {
                                myIntent.putExtra("alarmId", date.getAlarmId());
                                myIntent.setData(AlarmHelper.alarmData(date.getAlarmId()));

                                // The request code is the date's time in whole seconds, so
                                // 1,700,000,000,500 ms gives 1,700,000,000, and dates of one alarm
                                // at different seconds get separate PendingIntents.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (date.getTime().getTime() / 1000), myIntent, 0);

                                if (date.isRepeating() == true) {
                                    if (manager != null) {
                                        // The interval is 60·60·24·7·1000 = 604,800,000 ms, which
                                        // is one week.
                                        manager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime().getTime(), 60 * 60 * 24 * 7 * 1000, pendingIntent);
                                    }
                                } else {
                                    if (manager != null) {
                                        manager.set(AlarmManager.RTC_WAKEUP, date.getTime().getTime(), pendingIntent);
                                    }
                                }
                            }
                        }
                    }
                }

                realm.close();
            } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals("RECREATE_ALARMS_INTENT_ACTION")) {
                AlarmHelper.updateAlarmIntents(context, false);
            }
        }
    }
}
