/*
 * Holds the application context and launch activity class in static fields; init must run first,
 * since getContext returns null until then and init itself reads resources through it.
 */
package com.mobie.lib_tool;

import android.content.Context;

import com.mobie.lib_tool.config.NotificationConfig;

public class MobieTool {
    private static Context mContext;
    public static Class launchClass;

    public static Context getContext() {
        return mContext;
    }

    public static void init(Context mContext, Class launchClass) {
        MobieTool.mContext = mContext;
        MobieTool.launchClass = launchClass;
        NotificationConfig.CHANNEL_NAME = getContext().getResources().getString(R.string.app_name);
    }
}
