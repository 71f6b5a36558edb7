package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.Date;

@RealmClass
public class ScavengerHuntSettings extends RealmObject {
    @Required
    private String navbarTitle;
    private String introTitle;
    private String introText;
    private String introImage;
    private String teaserText;
    private String closedText;
    private String completedText;
    private String terms;
    private Date startDate;
    private Date endDate;
    private String version;
    private int ageGate;
    private int ageRestriction;
    private int hideImHereButton;
    private int mapZoomLevel;
    private int checkInDistanceInFeet;
    private int arTokenDistanceInFeet;
    private int arTokenCapturableDistanceInFeet;
    private int winnersBracketPointsLevelOne;
    private int winnersBracketPointsLevelTwo;
    private int winnersBracketPointsLevelThree;
    private boolean bypassSecondAuth;

    public String getNavbarTitle() {
        return navbarTitle;
    }

    public String getIntroTitle() {
        return introTitle;
    }

    public String getIntroText() {
        return introText;
    }

    public String getIntroImage() {
        return introImage;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public String getClosedText() {
        return closedText;
    }

    public String getCompletedText() {
        return completedText;
    }

    public String getTerms() {
        return terms;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getVersion() {
        return version;
    }

    public int getAgeGate() {
        return ageGate;
    }

    public int getAgeRestriction() {
        return ageRestriction;
    }

    public int getHideImHereButton() {
        return hideImHereButton;
    }

    public int getMapZoomLevel() {
        return mapZoomLevel;
    }

    public int getCheckInDistanceInFeet() {
        return checkInDistanceInFeet;
    }

    public int getArTokenDistanceInFeet() {
        return arTokenDistanceInFeet;
    }

    public int getArTokenCapturableDistanceInFeet() {
        return arTokenCapturableDistanceInFeet;
    }

    public int getWinnersBracketPointsLevelOne() {
        return winnersBracketPointsLevelOne;
    }

    public int getWinnersBracketPointsLevelTwo() {
        return winnersBracketPointsLevelTwo;
    }

    public int getWinnersBracketPointsLevelThree() {
        return winnersBracketPointsLevelThree;
    }

    public boolean isBypassSecondAuth() {
        return bypassSecondAuth;
    }
}
