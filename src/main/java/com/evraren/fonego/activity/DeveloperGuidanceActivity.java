package com.evraren.fonego.activity;

import com.evraren.fonego.R;

/**
 * Help screen: how to turn on developer options and USB debugging.
 * Uses the layout and binding of MTPGuidanceActivity with its own texts.
 */
public class DeveloperGuidanceActivity extends MTPGuidanceActivity {

    @Override
    protected int getTitleRes() {
        return R.string.developer_guidance_title;
    }

    @Override
    protected int getGuidanceRes() {
        return R.string.developer_guidance_text;
    }
}
