/*
 * Keeps the process in the foreground with an ongoing, low-importance notification. Only a START
 * action makes it a foreground service; other starts just leave it running. START_STICKY asks the
 * system to recreate it after the process is killed, with a null intent, which skips startAlive.
 * onDestroy removes the notification along with the foreground state.
 */
package com.mobie.keep.alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.mobie.lib_tool.R;
import com.mobie.lib_tool.config.NotificationConfig;

/**
 * Foreground service that keeps the app process alive while it waits for the desktop.
 */
public class AliveService extends Service {

    private static final String CHANNEL_ID = "com.mobie.keep.alive";
    /**
     * Fixed id, so repeated starts reuse one notification rather than adding more.
     */
    private static final int NOTIFY_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Actions.START.name().equals(intent.getAction())) {
            startAlive();
        }
        return START_STICKY;
    }

    /**
     * Creates the notification channel (Android 8+) and runs as a foreground service.
     */
    private void startAlive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    NotificationConfig.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Being ongoing stops the user from swiping the notification away while the service runs.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(NotificationConfig.CHANNEL_NAME)
                .setContentText(getResources().getString(R.string.str_notify_alive))
                .setOngoing(true)
                .build();
        startForeground(NOTIFY_ID, notification);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
