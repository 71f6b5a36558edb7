/*
 * Turns taps on the notification panel's play and stop buttons into commands for PodcastService,
 * and records each tap with Analytics. onReceive matches the broadcast action and acts only when
 * the application has a selected podcast. It then starts PodcastService with the matching
 * ACTION_PLAYER_ action and logs one podcast event and one player event labelled "lock screen". A
 * broadcast with any other action, or a null context or intent, does nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    public NotificationPodcastPlayerBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast for either the 'play' or 'stop' buttons that the user sees in the notification panel
        if (context != null && intent != null) {
            // Both branches run the same steps in the same order: the service command is sent
            // first, then the two analytics calls, so a tap is only tracked once its command has
            // gone out.
            if (intent.getAction().equals("com.quarotor.klaq.BROADCAST_PLAYER_STOP")) {
                // Send an intent to the podcast service to stop playback
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent newIntent = new Intent(context, PodcastService.class);
                    newIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
                    // Before Android O, ContextCompat.startForegroundService falls back to a plain
                    // startService. From O on, the started service must call startForeground soon
                    // after it starts.
                    ContextCompat.startForegroundService(context, newIntent);

                    // The selected podcast is read again for each call rather than held in a
                    // local, so both events describe the same podcast only while nothing changes
                    // the selection in between.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.klaq.BROADCAST_PLAYER_PLAY")) {
                // Send an intent to the podcast service to start playing
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent newIntent = new Intent(context, PodcastService.class);
                    newIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, newIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
