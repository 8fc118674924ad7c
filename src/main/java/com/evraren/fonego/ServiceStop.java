package com.evraren.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stop broadcast (com.evraren.fonego.stop) or power disconnected: stops FoneService.
 */
public class ServiceStop extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FoneService.stopService(context);
    }
}
