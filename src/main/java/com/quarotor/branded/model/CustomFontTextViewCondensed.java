/*
 * Text view whose constructors all run init. init loads a typeface from an asset file only while
 * the shared static field is still null, then sets it on this view.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the app's condensed font (assets fonts/Tungsten_Medium.otf); the default face if the font is missing.
 */
public class CustomFontTextViewCondensed extends AppCompatTextView {
    /**
     * Static and shared by all instances, so once set, whether to the asset font or to the
     * fallback, every later view reuses it with no further file access.
     */
    private static Typeface typeface;

    public CustomFontTextViewCondensed(Context context) {
        super(context);
        init(context);
    }

    public CustomFontTextViewCondensed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFontTextViewCondensed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Tungsten_Medium.otf");
            } catch (RuntimeException e) {
                // Plain Typeface.DEFAULT is used here rather than a bold face, and storing it in
                // the static field means the asset is not tried again.
                typeface = Typeface.DEFAULT;
            }
        }
        setTypeface(typeface);
    }
}
