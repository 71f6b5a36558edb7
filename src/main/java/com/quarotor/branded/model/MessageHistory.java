/*
 * Realm record of one chat line, filled through setters. Its text, direction, time and thumbnail
 * can be read back through getters.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// A chat message kept on this device: sent by the user or received from the DJ, per show.
@RealmClass
public class MessageHistory extends RealmObject {

    private String message;
    /**
     * True when the user sent the line, false when it came in from the other side.
     */
    private boolean fromMe;
    /**
     * Time of the line, kept as a Date so stored lines can be sorted by it.
     */
    private Date date;
    private String mediaURL;
    /**
     * Address of a small preview, kept apart from the full media address.
     */
    private String mediaThumbnailURL;
    /**
     * Ties the line to a show so each show's history can be selected by this value.
     */
    private String showName;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public String getMediaThumbnailURL() {
        return mediaThumbnailURL;
    }

    public void setMediaThumbnailURL(String mediaThumbnailURL) {
        this.mediaThumbnailURL = mediaThumbnailURL;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
}
