// Stand-in for Google Mobile Ads: a custom native template ad and its listeners.
package com.google.android.gms.ads.formats;

import java.util.List;

public interface NativeCustomTemplateAd {
    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
