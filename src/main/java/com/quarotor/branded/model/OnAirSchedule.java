/*
 * Realm-stored entry with five required text fields (name, time, day, thumbnail, url) and two chat
 * flags. The class holds plain getters and setters and has no logic of its own.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class OnAirSchedule extends RealmObject {

    @Required
    private String name;

    /**
     * Time and day are stored as free-form text, and nothing here parses or validates them.
     */
    @Required
    private String time;

    @Required
    private String day;

    @Required
    private String thumbnail;

    @Required
    private String url;

    /**
     * Primitive booleans are non-nullable Realm columns and start out false on a new object.
     */
    private boolean enableAppChat;
    /**
     * This flag is stored independently of enableAppChat, and the class does not tie the two
     * together.
     */
    private boolean disableAppChatAutoreply;

    public String getName() {
        return name;
    }

    /**
     * On a managed instance, setters like this one write to the database, so they must run inside
     * an open write transaction.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnableAppChat() {
        return enableAppChat;
    }

    public void setEnableAppChat(boolean enableAppChat) {
        this.enableAppChat = enableAppChat;
    }

    public boolean isDisableAppChatAutoreply() {
        return disableAppChatAutoreply;
    }

    public void setDisableAppChatAutoreply(boolean disableAppChatAutoreply) {
        this.disableAppChatAutoreply = disableAppChatAutoreply;
    }
}
