package com.mobie.lib_tool.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class ToastUtil {

    /**
     * Shows the message in a short Snackbar anchored on the view.
     */
    public static void showSnackMsg(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }
}
