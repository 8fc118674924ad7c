package com.mobie.lib_tool.util;

import java.util.UUID;

public class TokenUtil {

    /**
     * A fresh random token: 32 hex characters.
     */
    public static String getToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
