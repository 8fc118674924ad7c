/*
 * Builder that gathers a style and a play-audio flag, then start() launches the given activity for
 * result with those values as extras under REQUEST_CODE. The caller's onActivityResult must check
 * REQUEST_CODE before reading the returned text.
 */
package com.mobie.lib_qr;

import android.app.Activity;
import android.content.Intent;

/**
 * 扫码配置: create(activity).setStyle(..).setPlayAudio(..).buidler().start(ScanCodeActivity.class)
 * starts the scanner for result; the text comes back as extra "code" with RESULT_OK.
 */
public class ScanCodeConfig {
    /**
     * Fixed at 1, so a caller that also uses 1 for another request cannot tell the two results
     * apart.
     */
    public static final int REQUEST_CODE = 1;
    static final String KEY_STYLE = "style";
    static final String KEY_PLAY_AUDIO = "playAudio";

    private final Activity activity;
    private final int style;
    private final boolean playAudio;

    private ScanCodeConfig(Builder builder) {
        this.activity = builder.activity;
        this.style = builder.style;
        this.playAudio = builder.playAudio;
    }

    public static Builder create(Activity activity) {
        return new Builder(activity);
    }

    public void start(Class<? extends Activity> scanClass) {
        Intent intent = new Intent(activity, scanClass);
        intent.putExtra(KEY_STYLE, style);
        intent.putExtra(KEY_PLAY_AUDIO, playAudio);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * An unset style and playAudio default to 0 and false.
         */
        private int style;
        private boolean playAudio;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setPlayAudio(boolean playAudio) {
            this.playAudio = playAudio;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so the builder can be
         * reused.
         */
        public ScanCodeConfig buidler() {
            return new ScanCodeConfig(this);
        }
    }
}
