package com.quarotor.branded.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The internal ads header of a vertical list: a full-width banner image.
 */
public class InternalAdsHeaderView extends FrameLayout {
    public ImageView imageView;

    public InternalAdsHeaderView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
