package com.mobie.lib_tool.config;

/**
 * The three ways to pair over Wi-Fi.
 */
public enum TypeEnum {
    WIFI_NEARBY_TYPE,
    WIFI_CODE_TYPE,
    WIFI_QR_TYPE
}
