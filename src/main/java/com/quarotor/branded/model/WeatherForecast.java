/*
 * Realm record holding one forecast entirely as strings, laid out as fixed, named slots rather
 * than lists. It has current temperature, conditions and icon code, today's high, low and
 * conditions, ten hourly slots of time, icon code, temperature and precipitation, and five days of
 * day text, icon code, high and low. Nothing here computes or checks a value: callers fill it
 * through the setters, inside a Realm transaction once the object is managed, and read each slot
 * back by name. Every field starts as an empty string, so a fresh instance returns "" rather than
 * null until it is filled.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// The one cached forecast of the saved weather location: current conditions, today, 10 hourly slots and 5 days.
@RealmClass
public class WeatherForecast extends RealmObject {

    /**
     * The three current-condition fields are stored as strings, not numbers.
     */
    private String currentTemp = "";
    private String currentConditions = "";
    private String currentIconCode = "";
    /**
     * Today's high and low are also text, so a caller comparing them must parse them first: as
     * strings, "10" sorts before "9".
     */
    private String todayHighTemp = "";
    private String todayLowTemp = "";
    private String todayConditions = "";
    /**
     * Each hourly slot is four strings in this order: time, icon code, temperature and
     * precipitation. Slots one to ten repeat the pattern with only the number word changed.
     */
    private String hourOneTime = "";
    private String hourOneIconCode = "";
    private String hourOneTemp = "";
    private String hourOnePrecip = "";
    /**
     * Slot two has the same four-field shape as slot one. No code here ties a slot to a particular
     * hour; it holds whatever the caller stored.
     */
    private String hourTwoTime = "";
    private String hourTwoIconCode = "";
    private String hourTwoTemp = "";
    private String hourTwoPrecip = "";
    private String hourThreeTime = "";
    private String hourThreeIconCode = "";
    private String hourThreeTemp = "";
    private String hourThreePrecip = "";
    private String hourFourTime = "";
    private String hourFourIconCode = "";
    private String hourFourTemp = "";
    private String hourFourPrecip = "";
    private String hourFiveTime = "";
    private String hourFiveIconCode = "";
    private String hourFiveTemp = "";
    private String hourFivePrecip = "";
    private String hourSixTime = "";
    private String hourSixIconCode = "";
    private String hourSixTemp = "";
    private String hourSixPrecip = "";
    private String hourSevenTime = "";
    private String hourSevenIconCode = "";
    private String hourSevenTemp = "";
    private String hourSevenPrecip = "";
    private String hourEightTime = "";
    private String hourEightIconCode = "";
    private String hourEightTemp = "";
    private String hourEightPrecip = "";
    private String hourNineTime = "";
    private String hourNineIconCode = "";
    private String hourNineTemp = "";
    private String hourNinePrecip = "";
    /**
     * Hour ten is the last slot. Nothing indexes these fields by number, so an eleventh slot needs
     * new fields, getters and setters, plus the caller code that fills them.
     */
    private String hourTenTime = "";
    private String hourTenIconCode = "";
    private String hourTenTemp = "";
    private String hourTenPrecip = "";
    /**
     * Each day is four strings: the day itself as text, then icon code, high and low. Days one to
     * five repeat this pattern.
     */
    private String dayOne = "";
    private String dayOneIconCode = "";
    private String dayOneHighTemp = "";
    private String dayOneLowTemp = "";
    private String dayTwo = "";
    private String dayTwoIconCode = "";
    private String dayTwoHighTemp = "";
    private String dayTwoLowTemp = "";
    private String dayThree = "";
    private String dayThreeIconCode = "";
    private String dayThreeHighTemp = "";
    private String dayThreeLowTemp = "";
    private String dayFour = "";
    private String dayFourIconCode = "";
    private String dayFourHighTemp = "";
    private String dayFourLowTemp = "";
    /**
     * Day five is the last day slot. As with the hours, adding a sixth means new fields and
     * accessors, not a larger list.
     */
    private String dayFive = "";
    private String dayFiveIconCode = "";
    private String dayFiveHighTemp = "";
    private String dayFiveLowTemp = "";

    /**
     * The getters return the stored text unchanged; units and formatting are left to the caller.
     */
    public String getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }

    public String getCurrentConditions() {
        return currentConditions;
    }

    public void setCurrentConditions(String currentConditions) {
        this.currentConditions = currentConditions;
    }

    public String getCurrentIconCode() {
        return currentIconCode;
    }

    public void setCurrentIconCode(String currentIconCode) {
        this.currentIconCode = currentIconCode;
    }

    public String getTodayHighTemp() {
        return todayHighTemp;
    }

    public void setTodayHighTemp(String todayHighTemp) {
        this.todayHighTemp = todayHighTemp;
    }

    public String getTodayLowTemp() {
        return todayLowTemp;
    }

    public void setTodayLowTemp(String todayLowTemp) {
        this.todayLowTemp = todayLowTemp;
    }

    public String getTodayConditions() {
        return todayConditions;
    }

    public void setTodayConditions(String todayConditions) {
        this.todayConditions = todayConditions;
    }

    /**
     * The hourly accessors below follow one pattern: get returns and set stores a single string,
     * with no link between the four fields of a slot.
     */
    public String getHourOneTime() {
        return hourOneTime;
    }

    public void setHourOneTime(String hourOneTime) {
        this.hourOneTime = hourOneTime;
    }

    public String getHourOneIconCode() {
        return hourOneIconCode;
    }

    public void setHourOneIconCode(String hourOneIconCode) {
        this.hourOneIconCode = hourOneIconCode;
    }

    public String getHourOneTemp() {
        return hourOneTemp;
    }

    public void setHourOneTemp(String hourOneTemp) {
        this.hourOneTemp = hourOneTemp;
    }

    public String getHourOnePrecip() {
        return hourOnePrecip;
    }

    public void setHourOnePrecip(String hourOnePrecip) {
        this.hourOnePrecip = hourOnePrecip;
    }

    public String getHourTwoTime() {
        return hourTwoTime;
    }

    public void setHourTwoTime(String hourTwoTime) {
        this.hourTwoTime = hourTwoTime;
    }

    public String getHourTwoIconCode() {
        return hourTwoIconCode;
    }

    public void setHourTwoIconCode(String hourTwoIconCode) {
        this.hourTwoIconCode = hourTwoIconCode;
    }

    public String getHourTwoTemp() {
        return hourTwoTemp;
    }

    public void setHourTwoTemp(String hourTwoTemp) {
        this.hourTwoTemp = hourTwoTemp;
    }

    public String getHourTwoPrecip() {
        return hourTwoPrecip;
    }

    public void setHourTwoPrecip(String hourTwoPrecip) {
        this.hourTwoPrecip = hourTwoPrecip;
    }

    public String getHourThreeTime() {
        return hourThreeTime;
    }

    public void setHourThreeTime(String hourThreeTime) {
        this.hourThreeTime = hourThreeTime;
    }

    public String getHourThreeIconCode() {
        return hourThreeIconCode;
    }

    public void setHourThreeIconCode(String hourThreeIconCode) {
        this.hourThreeIconCode = hourThreeIconCode;
    }

    public String getHourThreeTemp() {
        return hourThreeTemp;
    }

    public void setHourThreeTemp(String hourThreeTemp) {
        this.hourThreeTemp = hourThreeTemp;
    }

    public String getHourThreePrecip() {
        return hourThreePrecip;
    }

    public void setHourThreePrecip(String hourThreePrecip) {
        this.hourThreePrecip = hourThreePrecip;
    }

    public String getHourFourTime() {
        return hourFourTime;
    }

    public void setHourFourTime(String hourFourTime) {
        this.hourFourTime = hourFourTime;
    }

    public String getHourFourIconCode() {
        return hourFourIconCode;
    }

    public void setHourFourIconCode(String hourFourIconCode) {
        this.hourFourIconCode = hourFourIconCode;
    }

    public String getHourFourTemp() {
        return hourFourTemp;
    }

    public void setHourFourTemp(String hourFourTemp) {
        this.hourFourTemp = hourFourTemp;
    }

    public String getHourFourPrecip() {
        return hourFourPrecip;
    }

    public void setHourFourPrecip(String hourFourPrecip) {
        this.hourFourPrecip = hourFourPrecip;
    }

    public String getHourFiveTime() {
        return hourFiveTime;
    }

    public void setHourFiveTime(String hourFiveTime) {
        this.hourFiveTime = hourFiveTime;
    }

    public String getHourFiveIconCode() {
        return hourFiveIconCode;
    }

    public void setHourFiveIconCode(String hourFiveIconCode) {
        this.hourFiveIconCode = hourFiveIconCode;
    }

    public String getHourFiveTemp() {
        return hourFiveTemp;
    }

    public void setHourFiveTemp(String hourFiveTemp) {
        this.hourFiveTemp = hourFiveTemp;
    }

    public String getHourFivePrecip() {
        return hourFivePrecip;
    }

    public void setHourFivePrecip(String hourFivePrecip) {
        this.hourFivePrecip = hourFivePrecip;
    }

    public String getHourSixTime() {
        return hourSixTime;
    }

    public void setHourSixTime(String hourSixTime) {
        this.hourSixTime = hourSixTime;
    }

    public String getHourSixIconCode() {
        return hourSixIconCode;
    }

    public void setHourSixIconCode(String hourSixIconCode) {
        this.hourSixIconCode = hourSixIconCode;
    }

    public String getHourSixTemp() {
        return hourSixTemp;
    }

    public void setHourSixTemp(String hourSixTemp) {
        this.hourSixTemp = hourSixTemp;
    }

    public String getHourSixPrecip() {
        return hourSixPrecip;
    }

    public void setHourSixPrecip(String hourSixPrecip) {
        this.hourSixPrecip = hourSixPrecip;
    }

    public String getHourSevenTime() {
        return hourSevenTime;
    }

    public void setHourSevenTime(String hourSevenTime) {
        this.hourSevenTime = hourSevenTime;
    }

    public String getHourSevenIconCode() {
        return hourSevenIconCode;
    }

    public void setHourSevenIconCode(String hourSevenIconCode) {
        this.hourSevenIconCode = hourSevenIconCode;
    }

    public String getHourSevenTemp() {
        return hourSevenTemp;
    }

    public void setHourSevenTemp(String hourSevenTemp) {
        this.hourSevenTemp = hourSevenTemp;
    }

    public String getHourSevenPrecip() {
        return hourSevenPrecip;
    }

    public void setHourSevenPrecip(String hourSevenPrecip) {
        this.hourSevenPrecip = hourSevenPrecip;
    }

    public String getHourEightTime() {
        return hourEightTime;
    }

    public void setHourEightTime(String hourEightTime) {
        this.hourEightTime = hourEightTime;
    }

    public String getHourEightIconCode() {
        return hourEightIconCode;
    }

    public void setHourEightIconCode(String hourEightIconCode) {
        this.hourEightIconCode = hourEightIconCode;
    }

    public String getHourEightTemp() {
        return hourEightTemp;
    }

    public void setHourEightTemp(String hourEightTemp) {
        this.hourEightTemp = hourEightTemp;
    }

    public String getHourEightPrecip() {
        return hourEightPrecip;
    }

    public void setHourEightPrecip(String hourEightPrecip) {
        this.hourEightPrecip = hourEightPrecip;
    }

    public String getHourNineTime() {
        return hourNineTime;
    }

    public void setHourNineTime(String hourNineTime) {
        this.hourNineTime = hourNineTime;
    }

    public String getHourNineIconCode() {
        return hourNineIconCode;
    }

    public void setHourNineIconCode(String hourNineIconCode) {
        this.hourNineIconCode = hourNineIconCode;
    }

    public String getHourNineTemp() {
        return hourNineTemp;
    }

    public void setHourNineTemp(String hourNineTemp) {
        this.hourNineTemp = hourNineTemp;
    }

    public String getHourNinePrecip() {
        return hourNinePrecip;
    }

    public void setHourNinePrecip(String hourNinePrecip) {
        this.hourNinePrecip = hourNinePrecip;
    }

    public String getHourTenTime() {
        return hourTenTime;
    }

    public void setHourTenTime(String hourTenTime) {
        this.hourTenTime = hourTenTime;
    }

    public String getHourTenIconCode() {
        return hourTenIconCode;
    }

    public void setHourTenIconCode(String hourTenIconCode) {
        this.hourTenIconCode = hourTenIconCode;
    }

    public String getHourTenTemp() {
        return hourTenTemp;
    }

    public void setHourTenTemp(String hourTenTemp) {
        this.hourTenTemp = hourTenTemp;
    }

    public String getHourTenPrecip() {
        return hourTenPrecip;
    }

    public void setHourTenPrecip(String hourTenPrecip) {
        this.hourTenPrecip = hourTenPrecip;
    }

    /**
     * The day accessors work like the hourly ones: get returns and set stores one string.
     */
    public String getDayOne() {
        return dayOne;
    }

    public void setDayOne(String dayOne) {
        this.dayOne = dayOne;
    }

    public String getDayOneIconCode() {
        return dayOneIconCode;
    }

    public void setDayOneIconCode(String dayOneIconCode) {
        this.dayOneIconCode = dayOneIconCode;
    }

    public String getDayOneHighTemp() {
        return dayOneHighTemp;
    }

    public void setDayOneHighTemp(String dayOneHighTemp) {
        this.dayOneHighTemp = dayOneHighTemp;
    }

    public String getDayOneLowTemp() {
        return dayOneLowTemp;
    }

    public void setDayOneLowTemp(String dayOneLowTemp) {
        this.dayOneLowTemp = dayOneLowTemp;
    }

    public String getDayTwo() {
        return dayTwo;
    }

    public void setDayTwo(String dayTwo) {
        this.dayTwo = dayTwo;
    }

    public String getDayTwoIconCode() {
        return dayTwoIconCode;
    }

    public void setDayTwoIconCode(String dayTwoIconCode) {
        this.dayTwoIconCode = dayTwoIconCode;
    }

    public String getDayTwoHighTemp() {
        return dayTwoHighTemp;
    }

    public void setDayTwoHighTemp(String dayTwoHighTemp) {
        this.dayTwoHighTemp = dayTwoHighTemp;
    }

    public String getDayTwoLowTemp() {
        return dayTwoLowTemp;
    }

    public void setDayTwoLowTemp(String dayTwoLowTemp) {
        this.dayTwoLowTemp = dayTwoLowTemp;
    }

    public String getDayThree() {
        return dayThree;
    }

    public void setDayThree(String dayThree) {
        this.dayThree = dayThree;
    }

    public String getDayThreeIconCode() {
        return dayThreeIconCode;
    }

    public void setDayThreeIconCode(String dayThreeIconCode) {
        this.dayThreeIconCode = dayThreeIconCode;
    }

    public String getDayThreeHighTemp() {
        return dayThreeHighTemp;
    }

    public void setDayThreeHighTemp(String dayThreeHighTemp) {
        this.dayThreeHighTemp = dayThreeHighTemp;
    }

    public String getDayThreeLowTemp() {
        return dayThreeLowTemp;
    }

    public void setDayThreeLowTemp(String dayThreeLowTemp) {
        this.dayThreeLowTemp = dayThreeLowTemp;
    }

    public String getDayFour() {
        return dayFour;
    }

    public void setDayFour(String dayFour) {
        this.dayFour = dayFour;
    }

    public String getDayFourIconCode() {
        return dayFourIconCode;
    }

    public void setDayFourIconCode(String dayFourIconCode) {
        this.dayFourIconCode = dayFourIconCode;
    }

    public String getDayFourHighTemp() {
        return dayFourHighTemp;
    }

    public void setDayFourHighTemp(String dayFourHighTemp) {
        this.dayFourHighTemp = dayFourHighTemp;
    }

    public String getDayFourLowTemp() {
        return dayFourLowTemp;
    }

    public void setDayFourLowTemp(String dayFourLowTemp) {
        this.dayFourLowTemp = dayFourLowTemp;
    }

    public String getDayFive() {
        return dayFive;
    }

    public void setDayFive(String dayFive) {
        this.dayFive = dayFive;
    }

    public String getDayFiveIconCode() {
        return dayFiveIconCode;
    }

    public void setDayFiveIconCode(String dayFiveIconCode) {
        this.dayFiveIconCode = dayFiveIconCode;
    }

    public String getDayFiveHighTemp() {
        return dayFiveHighTemp;
    }

    public void setDayFiveHighTemp(String dayFiveHighTemp) {
        this.dayFiveHighTemp = dayFiveHighTemp;
    }

    public String getDayFiveLowTemp() {
        return dayFiveLowTemp;
    }

    /**
     * Last accessor of the fixed layout; a new slot needs its own pair after this one.
     */
    public void setDayFiveLowTemp(String dayFiveLowTemp) {
        this.dayFiveLowTemp = dayFiveLowTemp;
    }
}
