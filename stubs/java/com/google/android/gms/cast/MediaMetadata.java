// Stand-in for Google Cast: what a cast device shows of the media it plays (there is no cast device to show it here).
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
