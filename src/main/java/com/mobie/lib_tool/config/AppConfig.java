package com.mobie.lib_tool.config;

import android.app.Activity;

/**
 * App-wide state shared by the activities and fragments.
 */
public class AppConfig {
    /**
     * Simple class name of the activity last created or resumed.
     */
    public static String mTopActivityName = "";
    /**
     * False while a connection is being made or held, so the connect type may not change freely.
     */
    public static boolean isCanChangeType = true;
    public static boolean isDebug = false;
    public static boolean isLogDebug = false;
    /**
     * True while the all-files access settings page is open.
     */
    public static boolean isInManageFile = false;
    public static Activity activity;
}
