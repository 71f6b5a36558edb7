/*
 * Plain Realm record filled through setters. Its four text fields start as empty strings, so an
 * unset one reads as "" rather than null, while timestamp has no default and stays null until set.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A song the station played: its title, artist, cover art, where to buy it, and when it played.
@RealmClass
public class RecentlyPlayedSong extends RealmObject {

    /**
     * The "" default only covers fields never set; a setter can still store null.
     */
    private String song = "";
    private String artist = "";
    private String artURL = "";
    private String purchaseURL = "";
    /**
     * Time the song played, used for ordering the list of recent songs.
     */
    private Date timestamp;

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtURL() {
        return artURL;
    }

    public void setArtURL(String artURL) {
        this.artURL = artURL;
    }

    public String getPurchaseURL() {
        return purchaseURL;
    }

    public void setPurchaseURL(String purchaseURL) {
        this.purchaseURL = purchaseURL;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
