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
}
