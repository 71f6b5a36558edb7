/*
 * Realm record of one challenge's content and state, written and read only through plain accessors
 * with no logic of their own. Text fields start as "" so unset ones never read null, while
 * objectId and date have no default and stay null until set. The completed flag is kept on the
 * same record as the fields that come from the server.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A scavenger-hunt challenge from Parse (ScavengerHuntChallenges): its type says how it is completed; completing one
// earns its points and may open its landing's coupon.
@RealmClass
public class ScavengerHuntChallenge extends RealmObject {

    /**
     * Server id of the challenge: the same value ScavengerHuntCompleted stores to record a
     * completion.
     */
    private String objectId;
    /**
     * Id of the landing whose coupon may open; "" when the challenge has none.
     */
    private String landingId = "";
    private String challengeTitle = "";
    private String challengeDescription = "";
    private String buttonText = "";
    /**
     * code, link, photo, tokenImageURL and tweetMessage hold details that only some challenge
     * types need; each stays "" unless set.
     */
    private String code = "";
    private String link = "";
    private String photo = "";
    private String tokenImageURL = "";
    private String tweetMessage = "";
    /**
     * A free string: no value is checked here, so an unknown type is stored as given.
     */
    private String type = "";
    /**
     * Points earned for completing it; 0 when never set.
     */
    private int points;
    /**
     * Latitude and longitude in degrees; both are 0.0 when unset, which reads as the real point
     * (0, 0) rather than as a missing place.
     */
    private double locationLat;
    private double locationLon;
    /**
     * active, completed and visible are set separately and all start false, since Java booleans
     * default to false, so a new record reads as inactive, incomplete and hidden until set.
     */
    private boolean active;
    private boolean completed;
    private boolean visible;
    /**
     * Sort key among challenges; equal values are not told apart here.
     */
    private int order;
    /**
     * Null until set, unlike the text fields.
     */
    private Date date;
    private boolean excludeFromMap;
    /**
     * Whether a Facebook share and a tweet include a photo; each flag is set on its own.
     */
    private boolean facebookWithPhoto;
    private boolean tweetWithPhoto;
    /**
     * Plain switches copied from the server record, both false until set.
     */
    private boolean saveLocation;
    private boolean usesBeacons;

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

    public String getChallengeDescription() {
        return challengeDescription;
    }

    public void setChallengeDescription(String challengeDescription) {
        this.challengeDescription = challengeDescription;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getTokenImageURL() {
        return tokenImageURL;
    }

    public void setTokenImageURL(String tokenImageURL) {
        this.tokenImageURL = tokenImageURL;
    }

    public String getTweetMessage() {
        return tweetMessage;
    }

    public void setTweetMessage(String tweetMessage) {
        this.tweetMessage = tweetMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isExcludeFromMap() {
        return excludeFromMap;
    }

    public void setExcludeFromMap(boolean excludeFromMap) {
        this.excludeFromMap = excludeFromMap;
    }

    public boolean isFacebookWithPhoto() {
        return facebookWithPhoto;
    }

    public void setFacebookWithPhoto(boolean facebookWithPhoto) {
        this.facebookWithPhoto = facebookWithPhoto;
    }

    public boolean isTweetWithPhoto() {
        return tweetWithPhoto;
    }

    public void setTweetWithPhoto(boolean tweetWithPhoto) {
        this.tweetWithPhoto = tweetWithPhoto;
    }

    public boolean isSaveLocation() {
        return saveLocation;
    }

    public void setSaveLocation(boolean saveLocation) {
        this.saveLocation = saveLocation;
    }

    public boolean isUsesBeacons() {
        return usesBeacons;
    }

    public void setUsesBeacons(boolean usesBeacons) {
        this.usesBeacons = usesBeacons;
    }
}
