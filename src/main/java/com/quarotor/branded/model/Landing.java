/*
 * Realm-stored record of one landing page and its optional coupon settings. Every member is a
 * direct getter or setter, so all checking of dates, counts and distances is left to the code that
 * reads the record. The text fields start as empty strings, while objectId and the two dates start
 * null and the numbers start at zero or false.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A landing page from Parse (Landing): its title, text, image and button, which follows landingURL; "app://coupon" makes it a coupon, claimed at its place within its dates.
@RealmClass
public class Landing extends RealmObject {

    /**
     * objectId has no default and is not marked as a Realm primary key, so nothing stops two
     * records sharing an id; a lookup by it may find several records or none.
     */
    private String objectId;
    /**
     * The empty-string defaults keep these getters from returning null for records built in code,
     * unless a setter is passed null.
     */
    private String landingTitle = "";
    private String landingDescription = "";
    private String landingImage = "";
    private String landingButtonText = "";
    private String landingURL = "";
    private String couponButtonText = "";
    private String couponInstructions = "";
    /**
     * Either date is null until set, and this class does not check that the start comes before the
     * end.
     */
    private Date couponStartDate;
    private Date couponEndDate;
    /**
     * couponsRemaining is a bare count. couponsUnlimited is a separate flag that this class does
     * not tie to it, so a remaining count of 0 alongside the flag set is a storable state.
     */
    private int couponsRemaining;
    private boolean couponsUnlimited;
    /**
     * The countdown time and the check-in distance are ints, so fractional values cannot be stored
     * and are lost if a caller converts from a decimal.
     */
    private int couponCountDownTimeInSeconds;
    private int couponCheckInDistanceInFeet;
    /**
     * Latitude and longitude default to 0.0, which is a real point on the globe, so these fields
     * alone cannot tell an unset location from one at 0,0.
     */
    private double couponLocationLat;
    private double couponLocationLon;
    /**
     * Both bypass flags start false, and they are stored independently of the countdown time and
     * check-in distance above.
     */
    private boolean couponBypassCountDown;
    private boolean couponBypassLocationVerification;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getLandingTitle() {
        return landingTitle;
    }

    public void setLandingTitle(String landingTitle) {
        this.landingTitle = landingTitle;
    }

    public String getLandingDescription() {
        return landingDescription;
    }

    public void setLandingDescription(String landingDescription) {
        this.landingDescription = landingDescription;
    }

    public String getLandingImage() {
        return landingImage;
    }

    public void setLandingImage(String landingImage) {
        this.landingImage = landingImage;
    }

    public String getLandingButtonText() {
        return landingButtonText;
    }

    public void setLandingButtonText(String landingButtonText) {
        this.landingButtonText = landingButtonText;
    }

    public String getLandingURL() {
        return landingURL;
    }

    public void setLandingURL(String landingURL) {
        this.landingURL = landingURL;
    }

    public String getCouponButtonText() {
        return couponButtonText;
    }

    public void setCouponButtonText(String couponButtonText) {
        this.couponButtonText = couponButtonText;
    }

    public String getCouponInstructions() {
        return couponInstructions;
    }

    public void setCouponInstructions(String couponInstructions) {
        this.couponInstructions = couponInstructions;
    }

    public Date getCouponStartDate() {
        return couponStartDate;
    }

    public void setCouponStartDate(Date couponStartDate) {
        this.couponStartDate = couponStartDate;
    }

    public Date getCouponEndDate() {
        return couponEndDate;
    }

    public void setCouponEndDate(Date couponEndDate) {
        this.couponEndDate = couponEndDate;
    }

    public int getCouponsRemaining() {
        return couponsRemaining;
    }

    public void setCouponsRemaining(int couponsRemaining) {
        this.couponsRemaining = couponsRemaining;
    }

    public boolean isCouponsUnlimited() {
        return couponsUnlimited;
    }

    public void setCouponsUnlimited(boolean couponsUnlimited) {
        this.couponsUnlimited = couponsUnlimited;
    }

    public int getCouponCountDownTimeInSeconds() {
        return couponCountDownTimeInSeconds;
    }

    public void setCouponCountDownTimeInSeconds(int couponCountDownTimeInSeconds) {
        this.couponCountDownTimeInSeconds = couponCountDownTimeInSeconds;
    }

    public int getCouponCheckInDistanceInFeet() {
        return couponCheckInDistanceInFeet;
    }

    public void setCouponCheckInDistanceInFeet(int couponCheckInDistanceInFeet) {
        this.couponCheckInDistanceInFeet = couponCheckInDistanceInFeet;
    }

    public double getCouponLocationLat() {
        return couponLocationLat;
    }

    public void setCouponLocationLat(double couponLocationLat) {
        this.couponLocationLat = couponLocationLat;
    }

    public double getCouponLocationLon() {
        return couponLocationLon;
    }

    public void setCouponLocationLon(double couponLocationLon) {
        this.couponLocationLon = couponLocationLon;
    }

    public boolean isCouponBypassCountDown() {
        return couponBypassCountDown;
    }

    public void setCouponBypassCountDown(boolean couponBypassCountDown) {
        this.couponBypassCountDown = couponBypassCountDown;
    }

    public boolean isCouponBypassLocationVerification() {
        return couponBypassLocationVerification;
    }

    public void setCouponBypassLocationVerification(boolean couponBypassLocationVerification) {
        this.couponBypassLocationVerification = couponBypassLocationVerification;
    }
}
