/*
 * Realm record tying a playlist id and title to an on/off flag read through isEnabled.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// The user's choice to show a podcast playlist or not.
@RealmClass
public class UserPodcastFilter extends RealmObject {

    private String playlistId = "";
    private String title = "";
    /**
     * Starts true, so a playlist is shown from the moment its filter record is created until it is
     * switched off.
     */
    private boolean enabled = true;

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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
