/*
 * Runs a ServerRunnable on its own thread inside an IntentService kept in the foreground.
 * requestService records the caller's context and PendingIntent in static fields and starts the
 * service. On Android O and later, onCreate first posts the notification from serviceNotification,
 * which sends that PendingIntent when tapped. onHandleIntent blocks on the server thread, so the
 * service lives as long as the server. stopTransReceive releases the server's socket and then
 * stops the service through the stored context, so it can stop the service only after
 * requestService has run.
 */
package com.evraren.fonego.socket.socket.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.evraren.fonego.R;
import com.evraren.fonego.socket.socket.ServerRunnable;
import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.config.NotificationConfig;

import java.util.Objects;

public class TransService extends IntentService {
    private static final String ACTION_SEND_DATA = "com.tcp.send.data";
    /**
     * Static so the static stopTransReceive can reach the context, the PendingIntent and the
     * running server without a service instance.
     */
    private static Context mContext;
    private static PendingIntent pendingIntent;
    private static ServerRunnable serverRunnable;

    public TransService(String name) {
        super(name);
    }

    /**
     * The system instantiates the service through this no-argument constructor; the name becomes
     * the IntentService worker thread name.
     */
    public TransService() {
        super("TransService");
    }

    public static void requestService(Context context, PendingIntent intent) {
        mContext = context;
        pendingIntent = intent;
        Intent tranService = new Intent(context, TransService.class);
        tranService.setAction(ACTION_SEND_DATA);
        // From Android O, a background start has to go through startForegroundService, and the
        // service must then call startForeground, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(tranService);
        } else {
            context.startService(tranService);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without an action makes requireNonNull throw on the worker thread; any other
        // action is ignored.
        if (Objects.requireNonNull(intent.getAction()).equals(ACTION_SEND_DATA)) {
            initTransRunnable();
        }
    }

    private void initTransRunnable() {
        // Stored statically so stopTransReceive can release it from any caller while this thread
        // is blocked in join.
        serverRunnable = new ServerRunnable();
        Thread serverThread = new Thread(serverRunnable);
        serverThread.start();
        try {
            // The intent service stops itself, foreground and all, once onHandleIntent returns, so
            // it waits here until stopTransReceive ends the server.
            serverThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the socket before stopping the service, and nulls the reference so a repeated call
     * skips that step.
     */
    public static void stopTransReceive() {
        if (serverRunnable != null) {
            serverRunnable.releaseSocket();
            serverRunnable = null;
        }

        try {
            if (mContext == null) {
                return;
            }
            Intent intent = new Intent(mContext, TransService.class);
            mContext.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setForegroundService();
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // false keeps the notification on screen after the service leaves the foreground.
            stopForeground(false);
        }
        super.onDestroy();
    }

    /**
     * 创建通知渠道并以前台服务运行
     */
    private void setForegroundService() {
        // Same id that serviceNotification builds with, so its notification lands in the channel
        // created here.
        final String CHANNEL_ID = "com.fonego.trans";
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, which is why onCreate calls this method
        // only there; creating it again with the same id adds no second channel.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                NotificationConfig.CHANNEL_NAME + " Trans",
                NotificationManager.IMPORTANCE_HIGH);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        // Uses the PendingIntent from the last requestService; it is null if the service was
        // started another way, leaving the notification with no tap action.
        startForeground(2, serviceNotification(pendingIntent));
    }

    /**
     * 构建前台服务通知
     */
    public static Notification serviceNotification(PendingIntent pendingIntent) {
        // Takes its context from MobieTool, not from a service instance, so the static method can
        // build the notification on its own.
        Context context = MobieTool.getContext();
        final String CHANNEL_ID = "com.fonego.trans";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_notify_background);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_fonego);
        remoteViews.setTextViewText(R.id.tv_title, NotificationConfig.CHANNEL_NAME);
        remoteViews.setTextViewText(R.id.tv_msg, context.getResources().getString(R.string.str_notify_service));

        // setAutoCancel removes the notification once it is tapped and the content intent is sent.
        builder.setContent(remoteViews)
                .setSmallIcon(R.mipmap.ic_notify)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        return builder.build();
    }
}
