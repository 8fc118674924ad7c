/*
 * A base activity that sets up a title-less, keep-screen-on window, inflates the subclass layout
 * and binds its views. It also records itself in AppManager and AppConfig.mTopActivityName. On a
 * fresh start it calls bindView. When restored from saved state, it instead finishes and starts
 * the launch activity again. On Huawei or Honor devices it creates a hint dialog unless the stored
 * KEY_HW_ALREADY_SHOW flag is true.
 */
package com.mobie.lib_tool.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.PermissionConfig;
import com.mobie.lib_tool.util.AppManager;
import com.mobie.lib_tool.util.EventBusUtil;
import com.mobie.lib_tool.util.SharedPrefencedUtil;
import com.mobie.lib_tool.util.StatusBarUtil;
import com.mobie.lib_tool.util.SystemUtil;
import com.mobie.lib_tool.widget.HWHintDialog;

public abstract class RootBaseActivity extends AppCompatActivity {
    protected Bundle savedInstanceState;
    protected boolean isHuawei = false;
    protected HWHintDialog hwHintDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which follows below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 不休眠
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getContentView());
        // Set here and again in onResume, so it names the activity most recently created or
        // resumed.
        AppConfig.mTopActivityName = getClass().getSimpleName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setImmersiveStatusBar(this, true);
        }
        AppManager.getAppManager().addActivity(this);
        ButterKnife.bind(this);
        if (isUseEventBus()) {
            EventBusUtil.register(this);
        }

        this.savedInstanceState = savedInstanceState;
        // Only a fresh start runs bindView; a restored instance is discarded so the app restarts
        // from its entry screen.
        if (savedInstanceState == null) {
            bindView();
        } else {
            // Without a launch class from MobieTool.init, the package's launcher intent is used
            // with CLEAR_TOP; otherwise the launch class is started directly.
            if (MobieTool.launchClass == null) {
                finish();
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intentMainActivity = new Intent(this, MobieTool.launchClass);
                startActivity(intentMainActivity);
                finish();
            }
        }

        boolean isShowHWHintDialog = SharedPrefencedUtil.getBoolean(this, "KEY_HW_ALREADY_SHOW", false);
        // The brand match ignores case, so values such as HUAWEI or Honor both set isHuawei.
        isHuawei = (SystemUtil.getDeviceBrand().equalsIgnoreCase("huawei"))
                || (SystemUtil.getDeviceBrand().equalsIgnoreCase("honor"));
        if (!isShowHWHintDialog && isHuawei) {
            initHWHintDialog();
        }
    }

    private void initHWHintDialog() {
        hwHintDialog = new HWHintDialog(this);
        hwHintDialog.setOnClickActionListener(() -> SystemUtil.skipToAppPermission(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After isInManageFile has been set, returning here resets it along with
        // PermissionConfig.isFileLoading.
        if (AppConfig.isInManageFile) {
            PermissionConfig.isFileLoading = false;
            AppConfig.isInManageFile = false;
        }
        AppConfig.mTopActivityName = getClass().getSimpleName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isUseEventBus()) {
            EventBusUtil.unregister(this);
        }
        // A dialog that is still showing is dismissed before the activity goes away, and then the
        // reference is dropped.
        if (hwHintDialog != null) {
            if (hwHintDialog.isShowing()) {
                hwHintDialog.dismiss();
            }
            hwHintDialog = null;
        }

        // Hands this activity back to AppManager, pairing with addActivity in onCreate.
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * 是否启动eventbus
     */
    protected boolean isUseEventBus() {
        return false;
    }

    /**
     * 获得显示的布局
     */
    protected abstract int getContentView();

    /**
     * 在此方法初始化，不要在onCreate()中初始化
     */
    protected abstract void bindView();
}
