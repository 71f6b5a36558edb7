/*
 * Realm record for the hunt's settings, set through setters and read through getters, with no
 * checks and no derived values. Strings default to "" and numbers to 0, while the two dates have
 * no default and stay null until set.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// The scavenger hunt's settings from Parse (ScavengerHuntSettings, one row): its texts, dates, rules and the map's zoom.
@RealmClass
public class ScavengerHuntSettings extends RealmObject {

    /**
     * Kept as text, so versions compare as strings: "10" sorts before "9".
     */
    private String version = "";
    /**
     * Each display text starts as "", so a screen can show it with no null check even before real
     * settings are stored.
     */
    private String navbarTitle = "";
    private String introTitle = "";
    private String introText = "";
    private String introImage = "";
    private String teaserText = "";
    private String closedText = "";
    private String completedText = "";
    private String terms = "";
    /**
     * Both dates are null until set, and nothing here checks that startDate comes before endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * ageGate and ageRestriction are separate whole numbers, each 0 until set.
     */
    private int ageGate;
    private int ageRestriction;
    /**
     * An int rather than a boolean, so what nonzero values mean is left to whoever reads it; it is
     * 0 when unset.
     */
    private int hideImHereButton;
    /**
     * Zoom level as a whole number; 0 when unset.
     */
    private int mapZoomLevel;
    /**
     * The three distances are whole numbers in feet, as their names say: 100 feet is 30.48 metres
     * when compared with a metric distance. Each is 0 when unset.
     */
    private int checkInDistanceInFeet;
    private int arTokenDistanceInFeet;
    private int arTokenCapturableDistanceInFeet;
    /**
     * Three point thresholds, one per level, each 0 until set. Nothing here keeps them in order,
     * so level two may hold fewer points than level one.
     */
    private int winnersBracketPointsLevelOne;
    private int winnersBracketPointsLevelTwo;
    private int winnersBracketPointsLevelThree;
    /**
     * Plain switch from the settings row; false until set.
     */
    private boolean bypassSecondAuth;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getNavbarTitle() {
        return navbarTitle;
    }

    public void setNavbarTitle(String navbarTitle) {
        this.navbarTitle = navbarTitle;
    }

    public String getIntroTitle() {
        return introTitle;
    }

    public void setIntroTitle(String introTitle) {
        this.introTitle = introTitle;
    }

    public String getIntroText() {
        return introText;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public String getIntroImage() {
        return introImage;
    }

    public void setIntroImage(String introImage) {
        this.introImage = introImage;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public String getClosedText() {
        return closedText;
    }

    public void setClosedText(String closedText) {
        this.closedText = closedText;
    }

    public String getCompletedText() {
        return completedText;
    }

    public void setCompletedText(String completedText) {
        this.completedText = completedText;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getAgeGate() {
        return ageGate;
    }

    public void setAgeGate(int ageGate) {
        this.ageGate = ageGate;
    }

    public int getAgeRestriction() {
        return ageRestriction;
    }

    public void setAgeRestriction(int ageRestriction) {
        this.ageRestriction = ageRestriction;
    }

    public int getHideImHereButton() {
        return hideImHereButton;
    }

    public void setHideImHereButton(int hideImHereButton) {
        this.hideImHereButton = hideImHereButton;
    }

    public int getMapZoomLevel() {
        return mapZoomLevel;
    }

    public void setMapZoomLevel(int mapZoomLevel) {
        this.mapZoomLevel = mapZoomLevel;
    }

    public int getCheckInDistanceInFeet() {
        return checkInDistanceInFeet;
    }

    public void setCheckInDistanceInFeet(int checkInDistanceInFeet) {
        this.checkInDistanceInFeet = checkInDistanceInFeet;
    }

    public int getArTokenDistanceInFeet() {
        return arTokenDistanceInFeet;
    }

    public void setArTokenDistanceInFeet(int arTokenDistanceInFeet) {
        this.arTokenDistanceInFeet = arTokenDistanceInFeet;
    }

    public int getArTokenCapturableDistanceInFeet() {
        return arTokenCapturableDistanceInFeet;
    }

    public void setArTokenCapturableDistanceInFeet(int arTokenCapturableDistanceInFeet) {
        this.arTokenCapturableDistanceInFeet = arTokenCapturableDistanceInFeet;
    }

    public int getWinnersBracketPointsLevelOne() {
        return winnersBracketPointsLevelOne;
    }

    public void setWinnersBracketPointsLevelOne(int winnersBracketPointsLevelOne) {
        this.winnersBracketPointsLevelOne = winnersBracketPointsLevelOne;
    }

    public int getWinnersBracketPointsLevelTwo() {
        return winnersBracketPointsLevelTwo;
    }

    public void setWinnersBracketPointsLevelTwo(int winnersBracketPointsLevelTwo) {
        this.winnersBracketPointsLevelTwo = winnersBracketPointsLevelTwo;
    }

    public int getWinnersBracketPointsLevelThree() {
        return winnersBracketPointsLevelThree;
    }

    public void setWinnersBracketPointsLevelThree(int winnersBracketPointsLevelThree) {
        this.winnersBracketPointsLevelThree = winnersBracketPointsLevelThree;
    }

    public boolean isBypassSecondAuth() {
        return bypassSecondAuth;
    }

    public void setBypassSecondAuth(boolean bypassSecondAuth) {
        this.bypassSecondAuth = bypassSecondAuth;
    }
}
