/*
 * Loads an Ad Manager interstitial for the "preroll" path built by Utility.buildDFPPath and shows
 * it as soon as it loads. Every ending (dismissed, failed to show or failed to load) goes through
 * finishAndListen. That method starts StreamService with its play action and closes the activity.
 * The activity sets no layout of its own.
 */
package com.quarotor.branded.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.service.StreamService;

// The pre-roll ad before the live stream when there is no pre-roll video: the ad network's full-screen ad; when it is
// closed, or there is none, the stream starts and this screen closes.
public class PreRollIMAActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialAd.load(this, Utility.buildDFPPath("preroll", this), new AdManagerAdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Set before show, so the dismissal and any failure to show are both caught.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finishAndListen();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        finishAndListen();
                    }
                });
                // Shown over this activity; the callbacks above then end it.
                interstitialAd.show(PreRollIMAActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                finishAndListen();
            }
        });
    }

    private void finishAndListen() {
        // ContextCompat uses startForegroundService on Android 8 and later and startService before
        // that.
        ContextCompat.startForegroundService(this, new Intent(this, StreamService.class).setAction(StreamService.ACTION_PLAYER_PLAY));
        // Finishing after the start leaves the stream running once this screen is gone.
        finish();
    }
}
