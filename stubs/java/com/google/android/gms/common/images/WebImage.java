// Stand-in for Google Play services' WebImage: a picture at an address, as Cast takes it (no cast device shows it here).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    public WebImage(Uri url) {
    }
}
