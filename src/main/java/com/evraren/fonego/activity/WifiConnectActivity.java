/*
 * Runs the Wi-Fi transfer screen. One container switches between three connection-mode fragments
 * (nearby search, code and QR), the matching tab card is highlighted, and every live connection is
 * torn down when the user leaves or changes mode. The shared flag AppConfig.isCanChangeType
 * controls this: while it is false a connection is in use, so mode changes, back presses and
 * network loss take their confirm-or-reset paths, and releaseConnectState sets it back to true.
 * EventBus events arrive on the main thread to open the permission, USB and all-files-access
 * screens.
 */
package com.evraren.fonego.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import com.evraren.fonego.ATcpServer;
import com.evraren.fonego.FoneService;
import com.evraren.fonego.NetworkStateReceiver;
import com.evraren.fonego.R;
import com.evraren.fonego.fragment.CodeFragment;
import com.evraren.fonego.fragment.NearbyFragment;
import com.evraren.fonego.fragment.QRCodeFragment;
import com.evraren.fonego.socket.SocketConfig;
import com.evraren.fonego.socket.socket.TransServerRunnable;
import com.evraren.fonego.socket.socket.service.TransService;
import com.evraren.fonego.socket.websocket.WsScanServer;
import com.evraren.fonego.socket.websocket.WsServer;
import com.mobie.lib_lan.LanTool;
import com.mobie.lib_qr.ScanCodeActivity;
import com.mobie.lib_qr.ScanCodeConfig;
import com.mobie.lib_tool.base.BaseFragment;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.PermissionConfig;
import com.mobie.lib_tool.config.TypeEnum;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.FormatUtil;
import com.mobie.lib_tool.util.PermissionUtil;
import com.mobie.lib_tool.util.SharedPrefencedUtil;
import com.mobie.lib_tool.util.SystemUtil;
import com.mobie.lib_tool.util.ToastUtil;
import com.mobie.lib_tool.widget.HintDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.WebSocket;

/**
 * WiFi传输
 */
public class WifiConnectActivity extends WebSocketActivity implements NetworkStateReceiver.NetworkStateMonitor {

    //tab title
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.card_nearby)
    CardView cardNearby;
    @BindView(R.id.card_code)
    CardView cardCode;
    @BindView(R.id.card_qr)
    CardView cardQR;
    @BindView(R.id.tv_nearby)
    TextView tvNearby;
    @BindView(R.id.tv_code)
    TextView tvCode;
    @BindView(R.id.tv_qr)
    TextView tvQR;
    @BindView(R.id.tv_type)
    TextView tvType;
    @BindView(R.id.ll_type)
    LinearLayout llType;

    /**
     * The height of this container is copied into fragmentHeight each time the window gains or
     * loses focus.
     */
    @BindView(R.id.fl_contanier)
    FrameLayout flContainer;

    //防止重复点击的标志
    private boolean isCanClick = true;
    //创建一个Handler
    private final Handler handler = new Handler();

    //广播
    private NetworkStateReceiver networkStateReceiver;

    //高版本文件
    private final int REQUEST_HIGHER_PERMISSION_CODE = 0x100;

    /**
     * Delivered on the main thread, so it can show the settings dialog directly; the event header
     * becomes the permission label that showSettingsDialog puts in its message and later compares
     * against.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyShowPermissionDialog(EventFunc.NotifyShowPermissionDialog event) {
        showSettingsDialog(event.getHeader());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyShowUSBConnectEnterDialog(EventFunc.NotifyUSBConnectEnter event) {
        // The dialog is built in bindView, so an event that arrives before bindView or after
        // destroy is ignored.
        if (isDestroyed() || usbEnterDialog == null) {
            return;
        }
        if (usbEnterDialog != null && !usbEnterDialog.isShowing()) {
            usbEnterDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifySkipManageFile(EventFunc.NotifyRequestManageFile event) {
        // The all-files-access settings screen exists only on API 30 (R) and above, so older
        // devices do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!AppConfig.isInManageFile) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_HIGHER_PERMISSION_CODE);
                // The flag is set once the screen is launched, so repeated events while it is set
                // do not stack more settings screens. The result comes back to onActivityResult
                // under REQUEST_HIGHER_PERMISSION_CODE.
                AppConfig.isInManageFile = true;
            }
        }
    }

    /**
     * nearbyFragment is created in bindView, and the other two are created on first use in
     * changeWifiConnectType. All of them are compared by reference with mCurrentFragment to find
     * the visible mode.
     */
    private NearbyFragment nearbyFragment;
    private CodeFragment codeFragment;
    private QRCodeFragment qrCodeFragment;
    private Fragment mCurrentFragment;
    /**
     * Public, so other code can read the container height; it stays 0 until the first focus
     * change.
     */
    public int fragmentHeight;

    /**
     * These dialogs are created once in bindView and reused. typeChangeDialog gets its message and
     * listener each time a mode change needs confirming.
     */
    private HintDialog typeChangeDialog;
    private HintDialog backDialog;
    private HintDialog usbEnterDialog;

    @Override
    protected void bindView() {

        // Stores this activity in a shared static field, so code outside this class can reach the
        // live instance.
        AppConfig.activity = this;

        //初始化机型
        SystemUtil.initDeviceAttrs(this);

        //tab页
        String title = getResources().getString(R.string.str_wifi);
        // Debug builds add the device IP to the title, so the title reads like "Wi-Fi<ip>".
        if (AppConfig.isDebug) {
            title += "<" + ConnectConfig.OWNER_DEVICE_IP + ">";
        }
        tvTitle.setText(title);

        //前台通知
        TransService.requestService(
                this,
                PendingIntent.getActivity(this, 0,
                        getPackageManager().getLaunchIntentForPackage(getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));

        //广播
        IntentFilter filter = new IntentFilter();
        // CONNECTIVITY_ACTION broadcasts reach NetworkStateReceiver, which reports back through
        // the NetworkStateMonitor callbacks such as networkNotAvailable.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReceiver = new NetworkStateReceiver(this);
        // Registered here and unregistered in onDestroy, but only on the path where
        // savedInstanceState is null.
        registerReceiver(networkStateReceiver, filter);

        //正在传输时连接状态改变
        typeChangeDialog = new HintDialog(this);
        typeChangeDialog.setTitle(getResources().getString(R.string.dialog_title));

        //接收文件时按返回键
        backDialog = new HintDialog(this);
        backDialog.setTitle(getResources().getString(R.string.dialog_title));
        backDialog.setMessage(getResources().getString(R.string.dialog_back_msg));
        backDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            @Override
            public void ClickLeftButton() {

            }

            @Override
            public void ClickRightButton() {
                // Connections are released before finish(), so sockets, services and the shared
                // flags are reset even though the activity is going away.
                releaseConnectState();
                finish();
            }
        });

        //断开连接时，连接USB
        usbEnterDialog = new HintDialog(this);
        usbEnterDialog.setTitle(getResources().getString(R.string.dialog_title));
        usbEnterDialog.setMessage(getResources().getString(R.string.dialog_enter_msg));
        usbEnterDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            @Override
            public void ClickLeftButton() {

            }

            @Override
            public void ClickRightButton() {
                changeConnectStateToUSB();
            }
        });

        //WiFi扫描
        nearbyFragment = NearbyFragment.newInstance();
        // The nearby mode is always the first one shown; it becomes mCurrentFragment through the
        // add branch of skipToFragment.
        skipToFragment(nearbyFragment);
    }

    /**
     * Exposes the Bundle held by the base class so fragments can tell whether the activity was
     * recreated.
     */
    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    /**
     * Does nothing for a null fragment, a destroyed activity or the fragment already on screen.
     * This keeps a repeated tab tap from hiding and re-showing the same page.
     */
    private void skipToFragment(BaseFragment fragment) {
        if (isDestroyed() || fragment == null || fragment == mCurrentFragment) {
            return;
        }
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction transaction = fmgr.beginTransaction();
        // The first fragment is only added. Later switches hide the old fragment instead of
        // removing it, so each fragment keeps its state when the user comes back to it.
        if (mCurrentFragment == null) {
            transaction.add(R.id.fl_contanier, fragment).commitAllowingStateLoss();
            mCurrentFragment = fragment;
        } else {
            // A fragment is added only once; after that it is toggled with hide/show, since adding
            // it to the container again is not allowed.
            if (!fragment.isAdded()) {
                transaction.hide(mCurrentFragment).add(R.id.fl_contanier, fragment).show(fragment);
            } else {
                transaction.hide(mCurrentFragment).show(fragment);
            }
            mCurrentFragment = fragment;
            // commitAllowingStateLoss lets a switch that arrives after the state has been saved,
            // for example from a dialog callback, commit without throwing.
            transaction.commitAllowingStateLoss();
        }
    }

    private void updateUI() {
        if (isDestroyed() || mCurrentFragment == null) {
            return;
        }
        // The card of the visible mode gets the shape color with white text, and the other two get
        // a white card with the fixed gray text color. If mCurrentFragment matches none of them,
        // the colors are left as they are.
        if (nearbyFragment == mCurrentFragment) {
            cardNearby.setCardBackgroundColor(getResources().getColor(R.color.color_shape));
            tvNearby.setTextColor(getResources().getColor(R.color.color_white));

            cardCode.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvCode.setTextColor(Color.parseColor("#9696A3"));

            cardQR.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvQR.setTextColor(Color.parseColor("#9696A3"));
        } else if (codeFragment == mCurrentFragment) {
            cardCode.setCardBackgroundColor(getResources().getColor(R.color.color_shape));
            tvCode.setTextColor(getResources().getColor(R.color.color_white));

            cardNearby.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvNearby.setTextColor(Color.parseColor("#9696A3"));

            cardQR.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvQR.setTextColor(Color.parseColor("#9696A3"));
        } else if (qrCodeFragment == mCurrentFragment) {
            cardQR.setCardBackgroundColor(getResources().getColor(R.color.color_shape));
            tvQR.setTextColor(getResources().getColor(R.color.color_white));

            cardCode.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvCode.setTextColor(Color.parseColor("#9696A3"));

            cardNearby.setCardBackgroundColor(getResources().getColor(R.color.color_white));
            tvNearby.setTextColor(Color.parseColor("#9696A3"));
        }
    }

    /*------------------------------------------- 点击事件 -----------------------------------------------*/

    public void toCodeScan() {

        //防止重复点击
        if (!isCanClick) {
            return;
        }
        // The flag is cleared at once and set back after 1500 ms, so taps within 1.5 s of each
        // other are dropped. This happens even when the checks below return early.
        isCanClick = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                isCanClick = true;
            }
        }, 1500);

        // While a connection is active (flag false), scanning is refused with no message.
        if (!AppConfig.isCanChangeType) {
            return;
        }

        // Only the first camera permission is used to decide whether the system prompt can still
        // appear. If it cannot, the user is sent to the settings dialog instead.
        if (!PermissionUtil.checkPermissions(this, PermissionConfig.cameraPermissions)) {
            if (PermissionUtil.isCanRequestSystemPermission(this, PermissionConfig.cameraPermissions[0])) {
                PermissionUtil.requestPermission(this,
                        PermissionConfig.cameraPermissions,
                        new PermissionUtil.PermissionRequestListener() {
                            @Override
                            public void permissionGranted() {
                                // Once permission is granted, the same scanner configuration as
                                // the branch below is started. The scan result comes back to
                                // onActivityResult under ScanCodeConfig.REQUEST_CODE.
                                ScanCodeConfig.create(WifiConnectActivity.this)
                                        .setStyle(1001)
                                        .setPlayAudio(false)
                                        .buidler()
                                        .start(ScanCodeActivity.class);
                            }

                            @Override
                            public void permissionDenied() {

                            }
                        });
            } else {
                showSettingsDialog(getResources().getString(R.string.permission_camera));
            }
        } else {
            ScanCodeConfig.create(this)
                    .setStyle(1001)
                    .setPlayAudio(false)
                    .buidler()
                    .start(ScanCodeActivity.class);
        }
    }

    /**
     * Resets all Wi-Fi connection state, then closes this screen and opens the USB screen in its
     * place.
     */
    public void changeConnectStateToUSB() {
        releaseConnectState();
        finish();
        startActivity(new Intent(this, USBConnectActivity.class));
    }

    /**
     * With no active connection the fragment switches at once. Otherwise the user is asked first,
     * and confirming releases the connection and then switches. The code and QR fragments are
     * created on first selection.
     */
    public void changeWifiConnectType(TypeEnum typeEnum) {
        if (AppConfig.isCanChangeType) {
            switch (typeEnum) {
                case WIFI_NEARBY_TYPE:
                    skipToFragment(nearbyFragment);
                    break;
                case WIFI_CODE_TYPE:
                    if (codeFragment == null) {
                        codeFragment = CodeFragment.newInstance();
                    }
                    skipToFragment(codeFragment);
                    break;
                case WIFI_QR_TYPE:
                    if (qrCodeFragment == null) {
                        qrCodeFragment = QRCodeFragment.newInstance();
                    }
                    skipToFragment(qrCodeFragment);
                    break;
            }
            updateUI();
        } else {
            // The listener is replaced on each call, so it captures the typeEnum of the latest
            // request. The left button does nothing, so the dialog is just dismissed.
            if (typeChangeDialog != null) {
                typeChangeDialog.setMessage(getResources().getString(R.string.connect_from_wifi));
                typeChangeDialog.setDisLeftButton(false);
                typeChangeDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
                    @Override
                    public void ClickLeftButton() {

                    }

                    @Override
                    public void ClickRightButton() {
                        // releaseConnectState runs first and sets isCanChangeType to true, so the
                        // fragments shown next start with no connection.
                        releaseConnectState();
                        switch (typeEnum) {
                            case WIFI_NEARBY_TYPE:
                                skipToFragment(nearbyFragment);
                                break;
                            case WIFI_CODE_TYPE:
                                if (codeFragment == null) {
                                    codeFragment = CodeFragment.newInstance();
                                }
                                skipToFragment(codeFragment);
                                break;
                            case WIFI_QR_TYPE:
                                if (qrCodeFragment == null) {
                                    qrCodeFragment = QRCodeFragment.newInstance();
                                }
                                skipToFragment(qrCodeFragment);
                                break;
                        }
                        updateUI();
                    }
                });
                if (!isDestroyed() && !typeChangeDialog.isShowing()) {
                    typeChangeDialog.show();
                }
            }
        }
    }

    @OnClick({R.id.tv_nearby, R.id.tv_code, R.id.tv_qr, R.id.fl_back})
    public void onViewClicked(View view) {
        // All four views are bound in WifiConnectActivity_ViewBinding, which sends their clicks
        // here.
        switch (view.getId()) {
            case R.id.tv_nearby:
                changeWifiConnectType(TypeEnum.WIFI_NEARBY_TYPE);
                break;
            case R.id.tv_code:
                changeWifiConnectType(TypeEnum.WIFI_CODE_TYPE);
                break;
            case R.id.tv_qr:
                changeWifiConnectType(TypeEnum.WIFI_QR_TYPE);
                break;
            case R.id.fl_back:
                clickBack();
                break;
        }
    }

    public void showSettingsDialog(final String type) {
        if (isDestroyed()) {
            return;
        }
        // Does nothing if settingsDialog, which comes from the base class, is null or already
        // showing, so a second request while it is open is dropped.
        if (settingsDialog != null
                && !settingsDialog.isShowing()) {
            settingsDialog.setMessage(getResources().getString(R.string.dialog_settings_msg, type));
            settingsDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
                @Override
                public void ClickLeftButton() {
                    settingsDialog.dismiss();
                    // type is compared with the localized permission labels. Cancelling clears the
                    // matching loading flag, so a flow that was waiting on that permission stops
                    // waiting. Labels with no match clear nothing.
                    if (type.equals(getResources().getString(R.string.permission_storage))) {
                        PermissionConfig.isFileLoading = false;
                    } else if (type.equals(getResources().getString(R.string.permission_contact))) {
                        PermissionConfig.isContactLoading = false;
                    } else if (type.equals(getResources().getString(R.string.permission_phone_state))) {
                        PermissionConfig.isPhoneLoading = false;
                    } else if (type.equals(getResources().getString(R.string.permission_sms))) {
                        PermissionConfig.isSmsLoading = false;
                    }
                }

                @Override
                public void ClickRightButton() {
                    settingsDialog.dismiss();
                    // Opens the app's system permission page; SystemUtil decides how.
                    SystemUtil.skipToAppPermission(WifiConnectActivity.this);
                }
            });
            settingsDialog.show();
        }
    }

    /**
     * Hides the mode-selection bar. releaseConnectState shows it again.
     */
    public void setTypeGone() {
        if (isDestroyed()) {
            return;
        }
        if (tvType.getVisibility() == View.VISIBLE) {
            tvType.setVisibility(View.GONE);
        }
        if (llType.getVisibility() == View.VISIBLE) {
            llType.setVisibility(View.GONE);
        }
    }

    /**
     * Order of steps: clear the shared flag, show the mode bar again, close and forget each
     * device's sockets, stop FoneService, stop every TransServerRunnable, then clear
     * ATcpServer.isConnect. It can run after destroy, because the view updates are skipped in that
     * case.
     */
    public void releaseConnectState() {
        AppConfig.isCanChangeType = true;

        if (!isDestroyed()) {
            if (tvType.getVisibility() != View.VISIBLE) {
                tvType.setVisibility(View.VISIBLE);
            }
            if (llType.getVisibility() != View.VISIBLE) {
                llType.setVisibility(View.VISIBLE);
            }
        }

        // A copy: a closed socket makes WsServer's thread clear connectDevices (onClosed) while this loop runs.
        for (DeviceInfo deviceInfo : new ArrayList<>(ConnectConfig.connectDevices)) {
            // Devices with a null or empty socket list are skipped. Sockets that are already
            // closed are not closed a second time.
            if (deviceInfo.getSockets() == null
                    || deviceInfo.getSockets().isEmpty()) {
                continue;
            }
            for (WebSocket webSocket : deviceInfo.getSockets()) {
                if (webSocket != null && !webSocket.isClosed()) {
                    webSocket.close();
                }
            }
            // Each device's socket list is emptied after its sockets are closed, and the shared
            // list is cleared afterwards, so no device or socket is kept for the next connection.
            deviceInfo.getSockets().clear();
        }
        ConnectConfig.connectDevices.clear();

        FoneService.stopService(this);

        // Each runnable is asked to exit and then the list is cleared, so a new connection starts
        // with no old server loops registered.
        if (SocketConfig.serverRunnables != null
                && !SocketConfig.serverRunnables.isEmpty()) {
            for (TransServerRunnable runnable : SocketConfig.serverRunnables) {
                if (runnable != null) {
                    runnable.exit();
                }
            }
            SocketConfig.serverRunnables.clear();
        }

        ATcpServer.isConnect = false;

        // A confirmation dialog still on screen is closed, since the connection it was asking
        // about is gone.
        if (typeChangeDialog != null && typeChangeDialog.isShowing()) {
            typeChangeDialog.dismiss();
        }

    }

    /**
     * 华为通知引导提示框
     */
    public void hwHintShow() {
        // The guide is shown only when isHuawei is set and the "KEY_HW_ALREADY_SHOW" preference is
        // still false. Nothing in this method sets that preference.
        boolean isShow = SharedPrefencedUtil.getBoolean(this, "KEY_HW_ALREADY_SHOW", false);
        if (!isDestroyed() && !isShow && isHuawei
                && hwHintDialog != null && !hwHintDialog.isShowing()) {
            hwHintDialog.show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isDestroyed()) {
            // The container size is known only after layout, and a focus change comes after that,
            // so this is where fragmentHeight is filled in.
            fragmentHeight = flContainer.getHeight();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_wifi;
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    @Override
    public void networkNotAvailable() {
        // The local LAN tool and both WebSocket servers are closed on every network loss, even
        // when no connection is active.
        ToastUtil.showSnackMsg(tvTitle, getResources().getString(R.string.error_network));
        LanTool.getInstance().close();
        WsServer.getInstance().close();
        WsScanServer.getInstance().close();
        // With no active connection (flag true) nothing more is needed. Otherwise the visible
        // fragment is told to restart its own mode: search again, or prepare the code or capture
        // view again.
        if (isDestroyed() || AppConfig.isCanChangeType) {
            return;
        }
        if (nearbyFragment == mCurrentFragment) {
            nearbyFragment.prepareSearch();
        } else if (codeFragment == mCurrentFragment) {
            codeFragment.prepareUpCode();
        } else if (qrCodeFragment == mCurrentFragment) {
            qrCodeFragment.prepareCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On API 30 and above, the all-files-access screen returns here. Its result is handled
        // only by clearing isFileLoading, whatever resultCode is, and then the method returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (requestCode == REQUEST_HIGHER_PERMISSION_CODE) {
                PermissionConfig.isFileLoading = false;
                return;
            }
        }

        // A scan that was cancelled or gave no data returns null data and is ignored.
        if (data == null) {
            return;
        }

        // 扫描二维码/条码回传的qr token
        if (resultCode == RESULT_OK && requestCode == ScanCodeConfig.REQUEST_CODE) {
            // A code is used only if it is non-empty, is an http URL according to FormatUtil and
            // contains "fonego". Its "t" query parameter is then passed to the QR fragment as the
            // token. Any other code shows a parse-failure snackbar.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String code = bundle.getString("code");
                if (!TextUtils.isEmpty(code) && FormatUtil.isHttpUrl(code) && code.contains("fonego")) {
                    Uri uri = Uri.parse(code);
                    // The token is passed on only while the QR mode is on screen; a scan finished
                    // after switching tabs is dropped with no message.
                    if (mCurrentFragment == qrCodeFragment) {
                        qrCodeFragment.setmToken(uri.getQueryParameter("t"));
                    }
                } else {
                    ToastUtil.showSnackMsg(tvTitle, getResources().getString(R.string.hint_parse_failure));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when savedInstanceState is null. If the activity was recreated from
        // saved state, the servers, connection state, receiver and transfer receiving are left
        // running.
        if (savedInstanceState == null) {
            WsServer.getInstance().close();
            WsScanServer.getInstance().close();
            releaseConnectState();

            //广播
            if (networkStateReceiver != null) {
                unregisterReceiver(networkStateReceiver);
            }

            if (backDialog != null && backDialog.isShowing()) {
                backDialog.dismiss();
                // backDialog is dismissed and released only if it is showing; a hidden dialog
                // keeps its reference.
                backDialog = null;
            }

            TransService.stopTransReceive();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    /**
     * Used by both the system back key and the on-screen back button. During an active connection
     * it asks for confirmation (backDialog's right button releases and finishes); otherwise it
     * finishes at once.
     */
    private void clickBack() {
        if (!AppConfig.isCanChangeType) {
            if (!isDestroyed() && backDialog != null && !backDialog.isShowing()) {
                backDialog.show();
            }
        } else {
            finish();
        }
    }

}
