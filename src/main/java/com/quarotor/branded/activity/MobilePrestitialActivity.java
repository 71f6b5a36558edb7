/*
 * Reads the ad markup from the "nativeAdContent" extra, wraps it in a minimal HTML body, and loads
 * it into a JavaScript-enabled WebView that fills a black frame. A Close button pinned to the top
 * end corner finishes the activity. A missing or empty extra finishes it before any view is built.
 */
package com.quarotor.branded.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen mobile prestitial: shows the ad's HTML/JS ("nativeAdContent") until the user closes it.
 */
public class MobilePrestitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String adContent = null;
        if (getIntent().getExtras() != null) {
            adContent = getIntent().getExtras().getString("nativeAdContent");
        }
        if (adContent == null || adContent.isEmpty()) {
            finish();
            return;
        }

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a null base URL the page loads with about:blank as its base; the zero body margin
        // keeps the ad flush with the screen edges.
        webView.loadDataWithBaseURL(null, "<html><body style='margin:0'>" + adContent + "</body></html>", "text/html", "utf-8", null);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added after the WebView, so it draws on top of the ad.
        layout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(layout);
    }
}
