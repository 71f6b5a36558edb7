// Stand-in for Google Play services' WebImage: a picture at an address, as Cast takes it.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
