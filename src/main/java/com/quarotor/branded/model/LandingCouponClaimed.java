package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A coupon this device claimed: its landing's objectId and when the claim expires (epoch milliseconds).
@RealmClass
public class LandingCouponClaimed extends RealmObject {

    private String objectId;
    private long expirationDate;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }
}
