/*
 * Realm record of the station's social accounts: a Twitter handle, a YouTube handle and channel
 * id, an Instagram handle, and a Facebook value.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class Social extends RealmObject {
    private String twitterHandle;
    /**
     * YouTube is kept two ways, as a handle and as a channel id, each set separately.
     */
    private String youtubeHandle;
    private String youtubeChannelId;
    private String instagramHandle;
    /**
     * A single text value; whether it is a name or a page address depends on the stored data.
     */
    private String facebook;

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public void setYoutubeHandle(String youtubeHandle) {
        this.youtubeHandle = youtubeHandle;
    }

    public void setYoutubeChannelId(String youtubeChannelId) {
        this.youtubeChannelId = youtubeChannelId;
    }

    public void setInstagramHandle(String instagramHandle) {
        this.instagramHandle = instagramHandle;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }
}
