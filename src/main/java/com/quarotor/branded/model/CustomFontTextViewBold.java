/*
 * Text view whose constructors all run init. On first use, init loads one typeface from an asset
 * file, and it applies that same typeface to this view and to every later view.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the app's bold title font (assets fonts/Tungsten_Semibold.otf); the default bold face if the font is missing.
 */
public class CustomFontTextViewBold extends AppCompatTextView {
    /**
     * Static and shared by every instance, filled by the first init, so the asset file is read at
     * most once per process when loading succeeds.
     */
    private static Typeface typeface;

    public CustomFontTextViewBold(Context context) {
        super(context);
        init(context);
    }

    public CustomFontTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFontTextViewBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Tungsten_Semibold.otf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT_BOLD;
            }
        }
        setTypeface(typeface);
    }
}
