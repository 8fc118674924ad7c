/*
 * Shows the text of an incoming broadcast as a high-importance notification under one fixed
 * channel and id. Each broadcast posts the same id, so a newer message replaces the one still
 * shown rather than stacking.
 */
package com.evraren.fonego;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobie.lib_tool.config.NotificationConfig;

/**
 * Notify broadcast (com.aoko.notify): shows its "msg" extra as a notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "com.fonego.notify";
    /**
     * Fixed id: notify() with the same id updates the shown notification instead of adding one.
     */
    private static final int NOTIFY_ID = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Channels exist only from Android 8; creating a channel that already exists does not add
        // a second one, so repeating this on each broadcast is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    NotificationConfig.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing msg extra gives a notification with the title only; auto-cancel removes it
        // when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(NotificationConfig.CHANNEL_NAME)
                .setContentText(msg)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }
}
