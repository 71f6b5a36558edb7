/*
 * Adds one settable scroll listener to WebView. Each scroll change is handled by WebView first,
 * then passed with the new and old offsets to the listener, if one is set.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// A WebView that tells a listener each time its content scrolls.
public class ObservableWebView extends WebView {

    /**
     * Receives the view itself, so one listener can serve several views.
     */
    public interface OnScrollChangeListener {
        void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Only one listener is kept: setting another replaces it, and setting null stops the reports.
     */
    private OnScrollChangeListener onScrollChangeListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one used when the view is inflated from a layout XML
     * file.
     */
    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.onScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Calling super first lets WebView finish its own scroll handling before the listener sees
        // the change.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChange(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
