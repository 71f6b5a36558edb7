// Stand-in for Google Mobile Ads: an Ad Manager request with custom targeting, location and content URL.
package com.google.android.gms.ads.admanager;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

/**
 * A built request holds a copy of the builder's targeting bundle, so later builder calls leave it
 * unchanged; toString lists targeting, location and content URL for the ad-request log.
 */
public class AdManagerAdRequest {
    private final Bundle customTargeting;
    private final Location location;
    private final String contentUrl;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = new Bundle(builder.customTargeting);
        location = builder.location;
        contentUrl = builder.contentUrl;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    @Override
    public String toString() {
        return "AdManagerAdRequest{targeting=" + customTargeting + ", location=" + location + ", contentUrl=" + contentUrl + "}";
    }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();
        private Location location;
        private String contentUrl;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.putString(key, TextUtils.join(",", values));
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
