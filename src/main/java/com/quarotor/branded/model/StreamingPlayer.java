/*
 * Realm record of the live stream's addresses: a PLS playlist, which is @Required and so never
 * null when stored, and an optional HLS stream.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class StreamingPlayer extends RealmObject {
    @Required
    private String plsUrl;
    private String hlsUrl;

    public String getPlsUrl() {
        return plsUrl;
    }

    public void setPlsUrl(String plsUrl) {
        this.plsUrl = plsUrl;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
