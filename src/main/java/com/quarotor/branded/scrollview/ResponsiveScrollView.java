package com.quarotor.branded.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// A ScrollView that tells when a scroll or fling has come to rest.
public class ResponsiveScrollView extends ScrollView {

    public interface OnEndScrollListener {
        void onEndScroll();
    }

    private static final long END_DELAY_MILLIS = 100;
    private OnEndScrollListener onEndScrollListener;
    private final Runnable endScroll = new Runnable() {
        @Override
        public void run() {
            if (onEndScrollListener != null) {
                onEndScrollListener.onEndScroll();
            }
        }
    };

    public ResponsiveScrollView(Context context) {
        super(context);
    }

    public ResponsiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsiveScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEndScrollListener(OnEndScrollListener listener) {
        this.onEndScrollListener = listener;
    }

    // Each move puts the end off again: it comes once the position has stayed still for a moment.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        removeCallbacks(endScroll);
        postDelayed(endScroll, END_DELAY_MILLIS);
    }
}
