// Stand-in for Google Mobile Ads: loads native/banner ads; there is no ad network here, so every load ends in "no fill"
// unless a test hands in a custom template ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {
    private final String adUnitId;
    private final AdListener adListener;
    private final NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customTemplateListener;

    private AdLoader(String adUnitId, AdListener adListener, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customTemplateListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        this.customTemplateListener = customTemplateListener;
    }

    // Each request ("<unit> <request>"), oldest first, as an ad server would see it.
    public static final List<String> requests = new ArrayList<>();

    // Only a test sets this: the next request that takes custom template ads is answered with it, once.
    public static NativeCustomTemplateAd customTemplateFill;

    public void loadAd(AdManagerAdRequest request) {
        requests.add(adUnitId + " " + request);
        final NativeCustomTemplateAd fill = customTemplateListener != null ? customTemplateFill : null;
        if (fill != null) {
            customTemplateFill = null;
        }
        System.out.println("AD REQUEST: " + adUnitId + " " + request + (fill != null ? " (filled)" : " (no fill)"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill != null) {
                    customTemplateListener.onCustomTemplateAdLoaded(fill);
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError("No fill."));
                }
            }
        });
    }

    // Only a custom template ad that a test hands in is ever served; other formats never are.
    public static class Builder {
        private final String adUnitId;
        private AdListener adListener;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customTemplateListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            customTemplateListener = loadedListener;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, adListener, customTemplateListener);
        }
    }
}
