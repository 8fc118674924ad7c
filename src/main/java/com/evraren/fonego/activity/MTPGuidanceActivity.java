package com.evraren.fonego.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.evraren.fonego.R;
import com.mobie.lib_tool.base.RootBaseActivity;

/**
 * Help screen: how to switch the USB mode to MTP (file transfer).
 */
public class MTPGuidanceActivity extends RootBaseActivity {
    @BindView(R.id.fl_back)
    FrameLayout flBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_guidance)
    TextView tvGuidance;

    @Override
    protected int getContentView() {
        return R.layout.activity_guidance;
    }

    @Override
    protected void bindView() {
        tvTitle.setText(getTitleRes());
        tvGuidance.setText(getGuidanceRes());
    }

    /**
     * Title text of this help screen.
     */
    protected int getTitleRes() {
        return R.string.mtp_guidance_title;
    }

    /**
     * Guidance text of this help screen.
     */
    protected int getGuidanceRes() {
        return R.string.mtp_guidance_text;
    }

    @OnClick({R.id.fl_back, R.id.tv_back})
    public void onViewClicked(View view) {
        finish();
    }
}
