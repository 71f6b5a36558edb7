package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A scavenger-hunt challenge from Parse (ScavengerHuntChallenges); completing one may earn its landing's coupon.
@RealmClass
public class ScavengerHuntChallenge extends RealmObject {

    private String objectId;
    private String landingId = "";
    private String challengeTitle = "";

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getLandingId() {
        return landingId;
    }

    public void setLandingId(String landingId) {
        this.landingId = landingId;
    }

    public String getChallengeTitle() {
        return challengeTitle;
    }

    public void setChallengeTitle(String challengeTitle) {
        this.challengeTitle = challengeTitle;
    }
}
