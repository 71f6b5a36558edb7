// Stand-in for Google Mobile Ads: why an ad request failed (here always no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
