/*
 * Realm record of a podcast episode kept for the user, with Podcast's fields except playlistId. It
 * has getters only, so values reach it through Realm rather than through setters in this class.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.Date;

@RealmClass
public class UserPodcast extends RealmObject {
    private String podcastId;
    private String title;
    private String summary;
    private Date date;
    /**
     * Whole number, 0 when the stored record has none.
     */
    private int duration;
    private String segment;
    @Required
    private String show;
    private String imageURL;
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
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
}
