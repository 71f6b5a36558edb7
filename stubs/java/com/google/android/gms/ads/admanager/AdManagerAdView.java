// Stand-in for Google Mobile Ads: a banner view sized by its ad size; there is no ad network here, so loads end in "no fill".
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends ViewGroup {
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Loads as an ad loader of the same unit does: it answers "no fill".
    public void loadAd(AdManagerAdRequest request) {
        new AdLoader.Builder(getContext(), adUnitId).withAdListener(adListener).build().loadAd(request);
    }

    // Only a test reads this: whether the app destroyed the view, as it should once the view is no longer used.
    public boolean destroyed;

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adSizes.length > 0 ? adSizes[0].getWidthInPixels(getContext()) : 0;
        int height = adSizes.length > 0 ? adSizes[0].getHeightInPixels(getContext()) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
