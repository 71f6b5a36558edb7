// Stand-in for Google Cast: how a cast device loads media (the defaults).
package com.google.android.gms.cast;

public class MediaLoadOptions {

    public static class Builder {
        public MediaLoadOptions build() {
            return new MediaLoadOptions();
        }
    }
}
