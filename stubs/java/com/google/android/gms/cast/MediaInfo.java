// Stand-in for Google Cast: the media a cast device is asked to play.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private long streamDuration;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            mediaInfo.streamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
