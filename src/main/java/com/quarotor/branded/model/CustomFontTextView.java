/*
 * Text view whose three constructors each call init, which sets a typeface looked up by the family
 * name held in a string resource, in normal style.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quarotor.branded.R;

/**
 * TextView in the app's normal font family (R.string.custom_font_normal).
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Typeface.create gives a default system face rather than an error when the family name is
        // unknown. The lookup is repeated for every view, since nothing is cached here.
        setTypeface(Typeface.create(context.getString(R.string.custom_font_normal), Typeface.NORMAL));
    }
}
