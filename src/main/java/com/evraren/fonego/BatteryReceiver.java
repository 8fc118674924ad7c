/*
 * Turns each battery broadcast into a whole percentage, kept in a static field for other code to
 * read.
 */
package com.evraren.fonego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the last battery level in percent.
 */
public class BatteryReceiver extends BroadcastReceiver {
    public static int nBatteryLevel;//电量百分比

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A zero scale keeps the previous value; e.g. level 45 of scale 50 gives 90, rounded down
        // by integer division.
        if (scale > 0) {
            nBatteryLevel = level * 100 / scale;
        }
    }
}
