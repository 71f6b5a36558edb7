/*
 * A stored alarm as a Realm object: plain fields with getters and setters and no checks, so every
 * value is kept exactly as given and Realm persists the fields listed here. The class keeps the
 * no-argument constructor Java supplies by default, which Realm needs to create instances.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

@RealmClass
public class Alarm extends RealmObject {
    private int id;
    /**
     * The time and the hour are kept separately, and no setter keeps the two consistent with each
     * other.
     */
    private Date time;
    private int hour;
    /**
     * The String fields have no initial value, so they read as null until they are set.
     */
    private String repeatDays;
    private int snooze;
    private int volume;
    private String sound;
    private boolean enabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

    public int getSnooze() {
        return snooze;
    }

    public void setSnooze(int snooze) {
        this.snooze = snooze;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
