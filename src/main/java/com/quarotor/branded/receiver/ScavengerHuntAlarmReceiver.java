/*
 * Posts a notification saying the scavenger hunt has started when its alarm broadcast arrives.
 * onReceive reads the first stored ScavengerHuntSettings from Realm to build the text and closes
 * Realm. It then builds a notification whose tap opens MainActivity with a deep-link payload. The
 * notification id comes from the "startDate" extra, so each distinct start date gets its own
 * notification slot.
 */
package com.quarotor.branded.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.ScavengerHuntSettings;

import io.realm.Realm;

public class ScavengerHuntAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("*** ALARM RECEIVED ***");
        // This method will be called by the AlarmManager when the Scavenger Hunt is scheduled to start, create and fires a notification alerting the user that the Scavenger Hunt has started
        long id = intent.getLongExtra("startDate", 1);

		String text = context.getString(R.string.scavenger_hunt_started_notification_text);

        Realm realm = Realm.getDefaultInstance();
        ScavengerHuntSettings scavengerHuntSettings = realm.where(ScavengerHuntSettings.class).findFirst();

        // The resource text is kept unless the intro title is present and non-empty; a title of
        // Spring Hunt gives the text "Spring Hunt" has started! (with the quotes).
        if (scavengerHuntSettings != null && scavengerHuntSettings.getIntroTitle() != null && !scavengerHuntSettings.getIntroTitle().isEmpty()) {
            text = "\"" + scavengerHuntSettings.getIntroTitle() + "\" has started!";
        }

        // Realm is closed as soon as the title has been copied into text. The settings object must
        // not be touched after this, because managed Realm objects become invalid once their
        // instance is closed.
        realm.close();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The deep link is packed as a JSON string with a single url field, stored under the
        // com.parse.Data key.
        notificationIntent.putExtra("com.parse.Data", "{ \"url\": \"app://scavengerhunt\" }");
		
        // Intent Flag to bring the existing activity to the foreground when the notification is clicked
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with no flags means a matching earlier PendingIntent is reused. This is
		// harmless here because the extras are always the same constant.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // On Android O and later, a channel with this id must already exist, or the notification
        // is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setColor(context.getResources().getColor(R.color.link_color));
        builder.setContentIntent(contentIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int)id, builder.build());
    }
}
