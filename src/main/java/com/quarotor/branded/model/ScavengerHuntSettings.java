package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// The scavenger hunt's settings from Parse (ScavengerHuntSettings, one row); the event map reads its zoom level.
@RealmClass
public class ScavengerHuntSettings extends RealmObject {
    private String version;
    private int mapZoomLevel;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getMapZoomLevel() {
        return mapZoomLevel;
    }

    public void setMapZoomLevel(int mapZoomLevel) {
        this.mapZoomLevel = mapZoomLevel;
    }
}
