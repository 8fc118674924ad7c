package com.evraren.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity broadcasts: tells the monitor when no network is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private final NetworkStateMonitor monitor;

    public NetworkStateReceiver(NetworkStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            monitor.networkNotAvailable();
        }
    }

    public interface NetworkStateMonitor {
        void networkNotAvailable();
    }
}
