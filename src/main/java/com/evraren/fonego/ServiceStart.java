package com.evraren.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.EventBusUtil;
import com.mobie.lib_tool.util.EventFunc;

/**
 * USB start broadcast (com.evraren.fonego.start) sent by the desktop with the int extra "port".
 */
public class ServiceStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int port = intent.getIntExtra("port", 0);
        FoneService.startService(context, ConnectConfig.FONE_PORT);
        EventBusUtil.post(new EventFunc.NotifyUSBConnecting(port));
    }
}
