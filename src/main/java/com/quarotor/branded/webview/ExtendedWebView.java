package com.quarotor.branded.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// A WebView that tells the width of its content (the event map's detail map centres itself with it).
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }
}
