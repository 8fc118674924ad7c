package com.mobie.lib_tool.util;

import android.content.Context;
import android.text.TextUtils;

public class FormatUtil {

    /**
     * An http or https URL: scheme, host, optional port, then an optional path, query or fragment.
     */
    public static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && url.matches("(?i)^https?://[\\w.-]+(:\\d+)?([/?#]\\S*)?$");
    }

    /**
     * One or more ASCII digits.
     */
    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && str.matches("[0-9]+");
    }

    /**
     * A dotted IPv4 address: four numbers from 0 to 255.
     */
    public static boolean isIP(Context context, String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
