package com.mobie.lib_tool.widget;

import android.content.Context;

import com.mobie.lib_tool.R;
import com.mobie.lib_tool.base.BaseDialog;
import com.mobie.lib_tool.util.SharedPrefencedUtil;

/**
 * Hint for Huawei/Honor phones, whose power management stops background apps. The right button
 * stores KEY_HW_ALREADY_SHOW, so the hint is not offered again, then runs the listener.
 */
public class HWHintDialog extends BaseDialog {

    private OnClickActionListener listener;

    public HWHintDialog(Context context) {
        super(context);
        mBuilder = new Builder(context);
        setTitle(context.getResources().getString(R.string.hw_hint_title));
        setMessage(context.getResources().getString(R.string.hw_hint_msg));
        setRightMsg(context.getResources().getString(R.string.hw_hint_go));
        super.setOnClickActionListener(new BaseDialog.OnClickActionListener() {
            @Override
            public void onClickLeft() {
                // Cancel: BaseDialog only dismisses, and the hint may show again later.
            }

            @Override
            public void onClickRight() {
                SharedPrefencedUtil.putBoolean(getContext(), "KEY_HW_ALREADY_SHOW", true);
                if (listener != null) {
                    listener.onClickGo();
                }
            }
        });
    }

    public void setOnClickActionListener(OnClickActionListener listener) {
        this.listener = listener;
    }

    public interface OnClickActionListener {
        void onClickGo();
    }
}
