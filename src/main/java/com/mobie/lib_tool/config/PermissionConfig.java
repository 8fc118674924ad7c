package com.mobie.lib_tool.config;

import android.Manifest;

/**
 * Permission state of the scan. A flag is true while the scan waits for the user to answer.
 */
public class PermissionConfig {
    public static boolean isFileLoading;
    public static boolean isContactLoading;
    public static boolean isPhoneLoading;
    public static boolean isSmsLoading;
    public static String[] cameraPermissions = {Manifest.permission.CAMERA};
}
