/*
 * Realm-stored record that ties an alarm id to a time and a repeating flag. The accessors do no
 * checking, so time may be null, and with no key field several records may share one alarmId.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

@RealmClass
public class AlarmDate extends RealmObject {
    private int alarmId;
    private Date time;
    private boolean repeating;

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }
}
