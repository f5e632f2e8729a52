/*
 * Posts a notification whenever its broadcast arrives, whatever the intent holds. Title, text and
 * small icon are looked up by resource name in the app's own package at run time, and tapping the
 * notification relaunches the app with the extra arguments set to notification and dismisses it.
 */
package com.bravirix.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AlarmManagerReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "0";

    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context);
    }

    public void showNotification(Context context) {
        // From Android O a notification must name a channel; creating channel "0" again on each
        // call does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("description");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        //Launch default app from notification and pass extra argument

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The extra lets the launched app tell a start from this notification apart from a normal
        // launch.
        launchIntent.putExtra("arguments", "notification");
        // FLAG_IMMUTABLE stops the receiving side from altering the intent; newer Android versions
        // require a mutability flag on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        Resources resources = context.getResources();

        // getIdentifier resolves by name, so small_icon, notification_title and notification_text
        // must exist in the app under these names.
        int smallIcon = resources.getIdentifier("small_icon", "drawable", context.getPackageName());
        String title = resources.getString(resources.getIdentifier("notification_title", "string", context.getPackageName()));
        String text = resources.getString(resources.getIdentifier("notification_text", "string", context.getPackageName()));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text);

        //set intent to trigger when notification tapped
        mBuilder.setContentIntent(pendingIntent);

        //Properties
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        //set auto cancel when tapped
        mBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, mBuilder.build());
    }


}
