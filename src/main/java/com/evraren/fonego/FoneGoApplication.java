package com.evraren.fonego;

import android.app.Application;

import com.mobie.lib_tool.MobieTool;

public class FoneGoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives the helper modules the app context; a recreated activity restarts from AppStart.
        MobieTool.init(this, AppStart.class);
    }
}
