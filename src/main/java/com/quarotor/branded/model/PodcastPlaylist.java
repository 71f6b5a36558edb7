/*
 * Realm record naming a podcast playlist: its id, which Podcast records carry in their own
 * playlistId field, and its title.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
