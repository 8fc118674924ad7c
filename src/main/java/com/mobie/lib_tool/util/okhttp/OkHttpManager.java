package com.mobie.lib_tool.util.okhttp;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient the app shares, so its connection pool and threads are reused.
 */
public class OkHttpManager {

    private static volatile OkHttpClient client;

    public static OkHttpClient getInstance() {
        if (client == null) {
            synchronized (OkHttpManager.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }
}
