/*
 * A two-button hint dialog whose content lives in a Builder that a subclass must assign to
 * mBuilder and then edit through the protected setters. Each show rebuilds the view from that
 * Builder. The layout is inflated only once, then the title, message, left-button visibility and
 * both button labels are reapplied. Either button calls the registered OnClickActionListener, if
 * there is one, and then dismisses the dialog.
 */
package com.mobie.lib_tool.base;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobie.lib_tool.R;

public class BaseDialog extends Dialog{
    /**
     * Null unless a subclass assigns it. While it is null, the protected setters throw
     * NullPointerException and createDialog skips all view work.
     */
    protected Builder mBuilder = null;
    private OnClickActionListener mOnClickActionListener;
    private TextView tvTitle, tvMessage, tv_left, tv_right;
    private final Context context;
    /**
     * Guards inflation so that repeated show calls reuse the same views instead of adding a second
     * content view.
     */
    private boolean isInit = false;

    protected BaseDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    private void createDialog() {
        if (null == mBuilder)
            return;
        if (!isInit) {
            // The inflater comes from the builder's context rather than from the context passed to
            // the constructor.
            LayoutInflater inflater = (LayoutInflater) mBuilder.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null != inflater) {
                View layout = inflater.inflate(R.layout.view_dialog_hint, null);
                addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                initView(layout);
                isInit=true;
            }
        }

        // INVISIBLE rather than GONE keeps the empty view's space, so the layout does not shift
        // when the title or message is blank.
        if (TextUtils.isEmpty(mBuilder.title)) {
            tvTitle.setVisibility(View.INVISIBLE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mBuilder.title);
        }
        if (TextUtils.isEmpty(mBuilder.message)) {
            tvMessage.setVisibility(View.INVISIBLE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(mBuilder.message);
        }
        // Hiding the left button keeps its slot in the layout, so the right button stays where it
        // was.
        if (mBuilder.isDisLeftButton)
            tv_left.setVisibility(View.INVISIBLE);
        else
            tv_left.setVisibility(View.VISIBLE);
        // A null or empty label falls back to the cancel string, and the right button falls back
        // to the ok string. Builder labels default to empty strings, so these fallbacks apply
        // unless a label is set.
        if (TextUtils.isEmpty(mBuilder.leftMsg))
            tv_left.setText(this.context.getResources().getString(R.string.str_cancel));
        else
            tv_left.setText(mBuilder.leftMsg);
        if (TextUtils.isEmpty(mBuilder.rightMsg))
            tv_right.setText(this.context.getResources().getString(R.string.str_ok));
        else
            tv_right.setText(mBuilder.rightMsg);

    }


    protected void setOnClickActionListener(OnClickActionListener listener) {
        mOnClickActionListener = listener;
    }

    public interface OnClickActionListener {
        void onClickLeft();
        void onClickRight();
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);
        tv_left = view.findViewById(R.id.tv_left);
        tv_right = view.findViewById(R.id.tv_right);
        // The listener runs before dismiss, so it is called while the dialog is still showing.
        tv_left.setOnClickListener(v -> {
            if (mOnClickActionListener != null) {
                mOnClickActionListener.onClickLeft();
            }
            dismiss();
        });
        tv_right.setOnClickListener(v -> {
            if (mOnClickActionListener != null) {
                mOnClickActionListener.onClickRight();
            }
            dismiss();
        });
    }

    /**
     * These setters change only the Builder; the views pick up the change on the next show.
     */
    protected void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    protected void setMessage(String message) {
        mBuilder.setMessage(message);
    }

    protected void setDisLeftButton(boolean isDisLeftButton) {
        mBuilder.setDisLeftButton(isDisLeftButton);
    }

    protected void setLeftMsg(String leftMsg) {
        mBuilder.setLeftMsg(leftMsg);
    }

    protected void setRightMsg(String rightMsg) {
        mBuilder.setRightMsg(rightMsg);
    }

    @Override
    public void show() {
        // The views are refreshed from the Builder before the window appears.
        createDialog();
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Holds the dialog's content; only setMessage returns the builder for chaining.
     */
    public static class Builder {
        protected String title = "";
        protected String message = "";
        protected boolean isDisLeftButton = false;
        protected String leftMsg = "";
        protected String rightMsg = "";
        /**
         * Used in createDialog to obtain the layout inflater.
         */
        Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDisLeftButton(boolean isDisLeftButton) {
            this.isDisLeftButton = isDisLeftButton;
        }

        public void setLeftMsg(String leftMsg) {
            this.leftMsg = leftMsg;
        }

        public void setRightMsg(String rightMsg) {
            this.rightMsg = rightMsg;
        }
    }
}
