/*
 * Android service that owns one ATcpServer presence link. The static helpers start it with a port
 * in the intent and stop it; onStartCommand builds and starts the server once, and onDestroy stops
 * it and clears the shared connection flag.
 */
package com.evraren.fonego;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs ATcpServer on the port it is started with.
 */
public class FoneService extends Service {
    private static final String EXTRA_PORT = "port";
    private ATcpServer tcpServer;

    public static void startService(Context context, int port) {
        Intent intent = new Intent(context, FoneService.class);
        intent.putExtra(EXTRA_PORT, port);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, FoneService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the server runs keeps the current link.
        if (tcpServer == null && intent != null) {
            // A missing port extra gives 0, which binds the server to any free port.
            tcpServer = new ATcpServer(intent.getIntExtra(EXTRA_PORT, 0));
            tcpServer.start();
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tcpServer != null) {
            tcpServer.stop();
            tcpServer = null;
        }
        ATcpServer.isConnect = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
