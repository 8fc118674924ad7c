package com.mobie.lib_tool.util.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.mobie.lib_tool.util.LogcatUtil;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiUtil {

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when some network is connected.
     */
    public boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * True when the active network is Wi-Fi.
     */
    public boolean isWifi(Context context) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Hotspot state from the hidden WifiManager.getWifiApState(): 13 means enabled. -1 when it
     * cannot be read.
     */
    public int getWifiApState(Context context) {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            return (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            LogcatUtil.logMsg("热点状态获取异常：" + e);
            return -1;
        }
    }

    /**
     * Names of all network interfaces, e.g. "wlan0".
     */
    public String[] getAllNetInterface() {
        List<String> names = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                names.add(ni.getName());
            }
        } catch (Exception e) {
            LogcatUtil.logMsg("网卡获取异常：" + e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * The IPv4 address of the named interface, or "" when it has none.
     */
    public String getIpAddress(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            if (ni != null) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogcatUtil.logMsg("IP获取异常：" + e);
        }
        return "";
    }
}
