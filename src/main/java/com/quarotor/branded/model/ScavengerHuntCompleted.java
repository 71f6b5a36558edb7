package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A scavenger-hunt challenge this user has completed (its objectId), kept until a new version of the hunt.
@RealmClass
public class ScavengerHuntCompleted extends RealmObject {

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
