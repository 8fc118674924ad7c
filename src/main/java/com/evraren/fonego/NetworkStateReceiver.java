/*
 * Forwards loss of network to a monitor. On each connectivity-change broadcast it checks
 * connectivity and calls the monitor only when nothing is connected, not on reconnect.
 */
package com.evraren.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mobie.lib_tool.util.wifi.WifiUtil;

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
        // Other actions delivered to this receiver are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (!new WifiUtil(context).isNetworkConnected()) {
            monitor.networkNotAvailable();
        }
    }

    /**
     * Callback for the lost-network case; the receiver holds one for its whole lifetime.
     */
    public interface NetworkStateMonitor {
        void networkNotAvailable();
    }
}
