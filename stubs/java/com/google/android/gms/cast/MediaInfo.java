// Stand-in for Google Cast: the media a cast device is asked to play (there is no cast device to play it here).
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_LIVE = 2;

    private MediaInfo() {
    }

    public static class Builder {

        public Builder(String contentId) {
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo();
        }
    }
}
