/*
 * Hides the soft keyboard, either for whichever view holds focus in an activity or for the window
 * of a given view.
 */
package com.mobie.lib_tool.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * @Title: 软键盘相关
 */
public class KeyBoardUtil {


    /**
     * 隐藏屏幕上的键盘
     */
    public static void hideSoftKeyboard(AppCompatActivity mContext) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        View focusView = mContext.getCurrentFocus();
        if (null != focusView) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides through the view's application window token with no flags, and only when the input
     * method reports itself active.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }
}
