package com.mobie.lib_tool.config;

public class NotificationConfig {
    /**
     * Name of the notification channels and title of the notifications. Set by MobieTool.init.
     */
    public static String CHANNEL_NAME;
}
