// Stand-in for Google Mobile Ads: full-screen ads; there is no ad network here, so load always ends in "no fill".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdManagerAdRequest request, final InterstitialAdLoadCallback callback) {
        new AdLoader.Builder(context, adUnitId).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        }).build().loadAd(request);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
