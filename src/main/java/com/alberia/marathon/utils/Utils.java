/*
 * Builds the ongoing notification for background location, and on API 26 and up registers its
 * low-importance channel first.
 */
package com.alberia.marathon.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alberia.marathon.R;

public class Utils {

    private static final String LOCATION_CHANNEL_ID = "background_location";

    /**
     * The notification shown while the run is located in the background. On API 26+ it goes to
     * its own low-importance channel.
     */
    public static Notification buildNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(LOCATION_CHANNEL_ID,
                    context.getString(R.string.location_channel_name), NotificationManager.IMPORTANCE_LOW);
            // This runs on every build; creating a channel whose id already exists does not add a
            // second one, so repeated calls are fine.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, LOCATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing keeps the user from swiping the notification away while the run is tracked,
        // and setWhen stamps it with the build time.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.location_background_running))
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }
}
