/*
 * Realm record of one podcast episode: its own id and its playlist's id, title, summary, date,
 * length, segment, show, and image and audio addresses. It is a plain field holder, with values
 * set through setters and read through getters and no checks between them.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.Date;

@RealmClass
public class Podcast extends RealmObject {
    private String podcastId;
    /**
     * Same kind of key as PodcastPlaylist.playlistId, so episodes can be grouped by matching it;
     * nothing here checks that such a playlist exists.
     */
    private String playlistId;
    private String title;
    private String summary;
    private Date date;
    /**
     * Whole number, 0 until set; the unit is whatever the caller stores.
     */
    private int duration;
    private String segment;
    @Required
    private String show;
    private String imageURL;
    /**
     * Address of the audio itself, as opposed to imageURL for the artwork.
     */
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public Date getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getSegment() {
        return segment;
    }

    public String getShow() {
        return show;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
