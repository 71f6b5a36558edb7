/*
 * Hosts an ad unit's HTML in a WebView and exposes this fragment to the page's script as the
 * object "AnchoredUnit". The script calls close, collapse or expand, and each call goes through
 * report. report moves the event to the UI thread and hands it to the parent fragment if that
 * parent implements AnchoredUnitCallback. Nothing is delivered when the fragment has no activity
 * or its parent does not implement the interface.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

// Shows an anchored ad unit's content (the "nativeAdContent" argument) and tells its parent when the ad closes, collapses or expands.
public class AnchoredUnitFragment extends Fragment {

    /**
     * Implemented by the parent fragment; heights are the dp values the ad's script passed.
     */
    public interface AnchoredUnitCallback {
        void adClosed();

        void adCollapsed(int heightDp);

        void adExpanded(int heightDp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "AnchoredUnit");
        if (getArguments() != null) {
            // The resource base URL makes relative links in the ad resolve against it; a missing
            // content argument loads an empty page.
            webView.loadDataWithBaseURL(getString(R.string.station_base_url), getArguments().getString("nativeAdContent", ""), "text/html", "utf-8", null);
        }
        return webView;
    }

    // The ad's script calls these, off the main thread.
    @JavascriptInterface
    public void close() {
        // A close is sent as height 0, not expanded.
        report(0, false);
    }

    @JavascriptInterface
    public void collapse(int heightDp) {
        report(heightDp, false);
    }

    @JavascriptInterface
    public void expand(int heightDp) {
        report(heightDp, true);
    }

    private void report(final int heightDp, final boolean expanded) {
        final Activity activity = getActivity();
        final Fragment parent = getParentFragment();
        // Script calls can arrive after the fragment has left its activity, or under a parent that
        // does not implement the callback; such events are dropped.
        if (activity == null || !(parent instanceof AnchoredUnitCallback)) {
            return;
        }
        final AnchoredUnitCallback callback = (AnchoredUnitCallback) parent;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A collapse(0) also reaches adClosed, because it matches close's (0, false). For
                // example, collapse(50) gives adCollapsed(50), and expand(0) gives adExpanded(0).
                if (heightDp == 0 && !expanded) {
                    callback.adClosed();
                } else if (expanded) {
                    callback.adExpanded(heightDp);
                } else {
                    callback.adCollapsed(heightDp);
                }
            }
        });
    }
}
