package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class ScavengerHuntSettings extends RealmObject {
    private String version;

    public String getVersion() {
        return version;
    }
}
