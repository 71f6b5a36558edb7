/*
 * Plain in-memory podcast episode with ids, text, a date, a duration, grouping labels and two
 * addresses. Unlike the Realm models it is not stored. Every field has a setter, but podcastId has
 * no getter.
 */
package com.quarotor.branded.model;

import java.util.Date;

public class GenericPodcast {
    private String podcastId;
    private String playlistId;
    private String title;
    private String summary;
    /**
     * date stays null until set. getDate returns the same Date object, so changing that object
     * also changes this podcast.
     */
    private Date date;
    /**
     * The class attaches no unit to duration and does no conversion; readers must use whatever
     * unit the caller of setDuration used.
     */
    private int duration;
    private String segment;
    private String show;
    private String imageURL;
    private String podcastURL;

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
