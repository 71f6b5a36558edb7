package com.quarotor.branded.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.activity.MainActivity;

import org.json.JSONObject;

// Parse's push receiver. A push ("com.parse.Data": alert, optional title and url) shows Parse's notification on the
// app's general channel; tapping it opens MainActivity with the push's data, which follows its url. A chat push
// (app://chat, with the show it answers as showName) also tells an open chat screen, and shows no notification
// while the chat screen is open.
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject data = getPushData(intent);
        String url = data == null ? "" : data.optString("url", "");
        if (url.startsWith("app://chat")) {
            Intent received = new Intent("com.quarotor.intent.action.MESSAGE_RECEIVED").setPackage(context.getPackageName());
            String showName = Uri.parse(url).getQueryParameter("showName");
            if (showName != null) {
                received.putExtra("deepLinkShowName", showName);
            }
            context.sendBroadcast(received);
            if (BrandedApplication.getContext().isOnChatScreen()) {
                return;
            }
        }
        super.onPushReceive(context, intent);
    }

    // The push opens in the running app: MainActivity, a single task, gets the push's data and follows its url.
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
        Intent open = new Intent(context, MainActivity.class).putExtras(intent.getExtras());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(open);
    }

    @Override
    protected NotificationChannel getNotificationChannel(Context context, Intent intent) {
        return context.getSystemService(NotificationManager.class).getNotificationChannel(BrandedApplication.generalNotificationChannelID);
    }
}
