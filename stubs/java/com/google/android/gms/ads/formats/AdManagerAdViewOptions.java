// Stand-in for Google Mobile Ads: options for banners from an AdLoader (the callers use the defaults).
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private AdManagerAdViewOptions() {
    }

    public static final class Builder {
        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions();
        }
    }
}
