package com.mobie.lib_tool.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.config.ConnectConfig;

import java.util.UUID;

public class SystemUtil {

    private static final String KEY_DEVICE_UUID = "KEY_DEVICE_UUID";

    /**
     * versionName of this app, or "" if the package cannot be read.
     */
    public static String getAppVersion() {
        Context context = MobieTool.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogcatUtil.logMsg("版本获取异常：" + e);
            return "";
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Fills OWNER_DEVICE_IP from the Wi-Fi connection ("0.0.0.0" when there is none),
     * OWNER_DEVICE_UUID (made once, then kept in preferences) and OWNER_DEVICE_NAME.
     */
    public static void initDeviceAttrs(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The int holds the address little-endian: the lowest byte is the first part.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        ConnectConfig.OWNER_DEVICE_IP = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
        String uuid = SharedPrefencedUtil.getString(context, KEY_DEVICE_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPrefencedUtil.putString(context, KEY_DEVICE_UUID, uuid);
        }
        ConnectConfig.OWNER_DEVICE_UUID = uuid;
        ConnectConfig.OWNER_DEVICE_NAME = Build.MODEL;
    }

    /**
     * Opens the system settings page of this app, where its permissions can be granted.
     */
    public static void skipToAppPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
