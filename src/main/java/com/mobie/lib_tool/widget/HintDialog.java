/*
 * Wraps BaseDialog for callers outside its package: the title, message and left-button setters are
 * declared again only to call super, and setOnClickActionListener turns a HintDialog listener into
 * BaseDialog's own by forwarding each click to the matching method.
 */
package com.mobie.lib_tool.widget;

import android.content.Context;

import com.mobie.lib_tool.base.BaseDialog;

/**
 * A BaseDialog with public setters. Either button dismisses it after the listener ran.
 */
public class HintDialog extends BaseDialog {

    public HintDialog(Context context) {
        super(context);
        mBuilder = new Builder(context);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
    }

    @Override
    public void setDisLeftButton(boolean isDisLeftButton) {
        super.setDisLeftButton(isDisLeftButton);
    }

    /**
     * The listener is dereferenced only when a button is clicked, so a null one fails then, not
     * here.
     */
    public void setOnClickActionListener(OnClickActionListener listener) {
        super.setOnClickActionListener(new BaseDialog.OnClickActionListener() {
            @Override
            public void onClickLeft() {
                listener.ClickLeftButton();
            }

            @Override
            public void onClickRight() {
                listener.ClickRightButton();
            }
        });
    }

    public interface OnClickActionListener {
        void ClickLeftButton();

        void ClickRightButton();
    }
}
