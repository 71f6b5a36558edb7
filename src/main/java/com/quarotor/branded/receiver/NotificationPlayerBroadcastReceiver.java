package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    public NotificationPlayerBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast for either the 'play' or 'stop' buttons that the user sees in the notification panel
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.klaq.BROADCAST_PLAYER_STOP")) {
                // Send an intent to the stream service to stop playback
                Intent newIntent = new Intent(context, StreamService.class);
                newIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, newIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.klaq.BROADCAST_PLAYER_PLAY")) {
                // Send an intent to the stream service to start playing
                Intent newIntent = new Intent(context, StreamService.class);
                newIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, newIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
