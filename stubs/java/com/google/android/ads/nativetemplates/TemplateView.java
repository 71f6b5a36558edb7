// Stand-in for Google's native ad templates: a frame that shows a native ad's headline.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        TextView headline = new TextView(getContext());
        headline.setText(nativeAd.getHeadline());
        removeAllViews();
        addView(headline);
    }
}
