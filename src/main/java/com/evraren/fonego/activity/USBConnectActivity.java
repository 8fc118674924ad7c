/*
 * Runs the USB connection screen, showing one of four scroll panels: guidance, connecting, failure
 * or success. EventBus events supply the scan port and start a connection attempt, reset to
 * guidance, show a permission-settings dialog or open the all-files-access settings.
 * startCheckConnectTimer shows the connecting panel, opens WsScanServer on scanServerPort, and
 * schedules a 30-second failure check. It also starts a timer that polls ATcpServer.isConnect and
 * switches to success. Socket messages handle the CONN and SCAN commands: a SCAN start issues a
 * token, and a CONN wifi carrying that token becomes ConnectConfig.dataSender and starts the
 * upload. Connection state lives in static AppConfig, ConnectConfig and ATcpServer flags, which
 * prepareUSBConnect and onDestroy reset.
 */
package com.evraren.fonego.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.evraren.fonego.ATcpServer;
import com.evraren.fonego.FoneService;
import com.evraren.fonego.R;
import com.evraren.fonego.socket.websocket.WsScanServer;
import com.google.gson.Gson;
import com.mobie.lib_tool.base.RootBaseActivity;
import com.mobie.lib_tool.bean.CmdInfo;
import com.mobie.lib_tool.bean.CmdResponseInfo;
import com.mobie.lib_tool.bean.SubCmdConnectInfo;
import com.mobie.lib_tool.bean.SubCmdScanInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.PermissionConfig;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.SharedPrefencedUtil;
import com.mobie.lib_tool.util.SystemUtil;
import com.mobie.lib_tool.util.TokenUtil;
import com.mobie.lib_tool.util.scan.ScanDataManager;
import com.mobie.lib_tool.widget.HintDialog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.WebSocket;

/**
 * @Description: 数据线连接界面
 */
public class USBConnectActivity extends RootBaseActivity {

    /**
     * Static, so a port set before this instance runs bindView makes bindView start checking at
     * once. It is reset to 0 in onDestroy so that a later instance does not start on its own.
     */
    public static int scanServerPort = 0;

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.scroll_guidance)
    NestedScrollView scrollGuidance;
    @BindView(R.id.scroll_state_ing)
    NestedScrollView scroll_connect_ing;
    @BindView(R.id.scroll_state_failure)
    NestedScrollView scroll_connect_failure;
    @BindView(R.id.scroll_state_success)
    NestedScrollView scroll_state_success;
    @BindView(R.id.tv_guidance_1)
    TextView tvGuidance1;
    @BindView(R.id.tv_guidance_2)
    TextView tvGuidance2;
    @BindView(R.id.iv_connect)
    ImageView ivConnect;
    @BindView(R.id.tv_connect)
    TextView tvConnect;
    @BindView(R.id.iv_loading)
    ImageView iv_loading;
    @BindView(R.id.btn_try)
    Button btnTry;
    @BindView(R.id.usb_recommend)
    LinearLayout ll_recommend;

    private HintDialog backDialog;
    private HintDialog settingsDialog;
    private USBBroadCastReceiver usbDiskReceiver;
    private Timer checkTimer;
    /**
     * The delayed failure check compares against the latest start time. For a start at t=0 and a
     * restart at t=20s, the first check at t=30s sees only 10s elapsed and does nothing, while the
     * second, at t=50s, sees 30s and marks failure.
     */
    private long connectTimeStamp = -1; //检测扫描平台是否开启定时
    private Handler handler;
    /**
     * Issued on a SCAN start and matched against the token in a CONN wifi message; a CONN close
     * clears it.
     */
    private String scanToken = null;
    /**
     * The same code is checked in onActivityResult to recognise the return from the
     * all-files-access settings.
     */
    private final int REQUEST_HIGHER_PERMISSION_CODE = 256;

    @Override
    protected int getContentView() {
        return R.layout.activity_usb;
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyStartConnecting(EventFunc.NotifyUSBConnecting event) {
        // The port must be stored before starting, because openScanServer reads scanServerPort.
        scanServerPort = event.getScanPort();
        startCheckConnectTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyConnectState(EventFunc.NotifyRefreshConnect notifyConnectState) {
        // State 0 resets the screen to guidance. The Huawei hint appears only when the
        // KEY_HW_ALREADY_SHOW preference is false, isHuawei is true and the dialog is not already
        // showing.
        if (notifyConnectState.getConnectState() == 0) {
            prepareUSBConnect();
            if (!SharedPrefencedUtil.getBoolean(this, "KEY_HW_ALREADY_SHOW", false)){
                if (isHuawei && hwHintDialog != null && !hwHintDialog.isShowing()){
                    hwHintDialog.show();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyShowPermissionDialog(EventFunc.NotifyShowPermissionDialog notifyShowPermissionDialog) {
        showSettingsDialog(notifyShowPermissionDialog.getHeader());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifySkipManageFile(EventFunc.NotifyRequestManageFile notifyRequestManageFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The isInManageFile flag stops a second event from launching the settings screen
            // again; it is set only after the launch.
            if (!AppConfig.isInManageFile) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_HIGHER_PERMISSION_CODE);
                AppConfig.isInManageFile = true;
            }
        }
    }

    @Override
    protected void bindView() {
        AppConfig.activity = this;
        tvTitle.setText(getResources().getString(R.string.str_usb));

        ivConnect.setImageResource(R.drawable.ic_usb_success);
        tvConnect.setText(getResources().getString(R.string.connect_usb_success));
        // Turns the tail of each guidance text into a link; see getClickableSpan.
        tvGuidance1.setText(getClickableSpan(tvGuidance1.getText().toString()));
        tvGuidance1.setMovementMethod(LinkMovementMethod.getInstance());
        tvGuidance2.setText(getClickableSpan(tvGuidance2.getText().toString()));
        tvGuidance2.setMovementMethod(LinkMovementMethod.getInstance());
        //动态注册USB接口监听
        initUSBReceiver();
        handler = new Handler();
        Glide.with(this)
                .asGif()
                .load(R.drawable.loading)
                .into(iv_loading);

        backDialog = new HintDialog(this);
        backDialog.setTitle(getResources().getString(R.string.dialog_title));
        backDialog.setMessage(getResources().getString(R.string.connect_from_usb));
        backDialog.setDisLeftButton(true);
        backDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            @Override
            public void ClickLeftButton() {

            }

            @Override
            public void ClickRightButton() {

            }
        });

        settingsDialog = new HintDialog(this);
        settingsDialog.setTitle(getResources().getString(R.string.dialog_title));

        // Resumes connecting when a port was already delivered before this screen was bound.
        if (scanServerPort != 0){
            startCheckConnectTimer();
        }
    }

    /**
     * 拔插U盘广播
     */
    private void initUSBReceiver() {
        // The receiver is registered only on API 26 and above; onDestroy unregisters it under the
        // same check, keeping the two calls paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usbFilter.addAction("android.hardware.usb.action.USB_STATE");
            usbDiskReceiver = new USBBroadCastReceiver();
            registerReceiver(usbDiskReceiver, usbFilter);
        }
    }

    private class USBBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only USB_STATE with connected=false acts here, returning to guidance; attach and
            // detach broadcasts reach this method but change nothing.
            if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
                boolean connected = intent.getExtras().getBoolean("connected");
                if (!connected) {
                    // 断开
                    prepareUSBConnect();
                }
            }
        }
    }

    /**
     * type is a localised permission name. The left button clears the matching loading flag by
     * comparing type with the string resources, and the right button opens the app's permission
     * settings. A request that arrives while the dialog is already showing is dropped.
     */
    public void showSettingsDialog(String type) {
        if (isDestroyed()) {
            return;
        }
        if (settingsDialog != null && !settingsDialog.isShowing()) {
            settingsDialog.setMessage(getResources().getString(R.string.dialog_settings_msg, type));
            // The listener is replaced on every show, so it always refers to the current type.
            settingsDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
                @Override
                public void ClickLeftButton() {
                    settingsDialog.dismiss();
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
                    SystemUtil.skipToAppPermission(USBConnectActivity.this);
                }
            });
            settingsDialog.show();
        }
    }

    /**
     * 准备连接
     */
    public void prepareUSBConnect() {
        if (isDestroyed()) {
            return;
        }

        // Returns early when guidance is already showing, so repeated disconnect events release
        // the timer and state only once.
        if (scrollGuidance.getVisibility() == View.VISIBLE) {
            return;
        }
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_state_success.setVisibility(View.GONE);
        scrollGuidance.setVisibility(View.VISIBLE);
        releaseTimer();
        releaseConnectState();
        if (backDialog != null && backDialog.isShowing()) {
            backDialog.dismiss();
        }
    }

    /**
     * 连接中
     */
    public void connectIng() {

        if (isDestroyed()) {
            return;
        }
        // isCanChangeType is false while connecting or connected, so back opens backDialog instead
        // of finishing; failure and release set it to true.
        AppConfig.isCanChangeType = false;
        scrollGuidance.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_state_success.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.VISIBLE);
    }

    /**
     * 连接失败
     */
    public void connectFailure() {

        if (isDestroyed()) {
            return;
        }
        AppConfig.isCanChangeType = true;
        scrollGuidance.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_state_success.setVisibility(View.GONE);
        btnTry.setVisibility(View.VISIBLE);
        scroll_connect_failure.setVisibility(View.VISIBLE);
        ll_recommend.setVisibility(View.VISIBLE);
    }

    /**
     * 连接成功
     */
    public void connectSuccess() {

        if (isDestroyed()) {
            return;
        }
        // Set before the visibility check, so a repeated success call still keeps back guarded.
        AppConfig.isCanChangeType = false;
        if (scroll_state_success.getVisibility() == View.VISIBLE) {
            return;
        }
        scrollGuidance.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_state_success.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.fl_back, R.id.tv_usb_2_wifi, R.id.tv_usb_to_wifi, R.id.btn_try, R.id.btn_disconnect})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.fl_back:
                clickBack();
                break;
            case R.id.tv_usb_2_wifi:
            case R.id.tv_usb_to_wifi:
                // Finishing triggers onDestroy, which releases the connection state and closes
                // WsScanServer before the Wi-Fi screen takes over.
                finish();
                Intent intent = new Intent(this, WifiConnectActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_try:
                prepareUSBConnect();
                break;
            case R.id.btn_disconnect:
                if (!isDestroyed()) {
                    if (backDialog != null && !backDialog.isShowing()) {
                        backDialog.show();
                    }
                }
                break;
            default:
        }
    }

    private void releaseConnectState() {
        // Resetting ATcpServer.isConnect stops a later poll from reporting success from a stale
        // connection.
        AppConfig.isCanChangeType = true;
        ConnectConfig.connectDevices.clear();
        FoneService.stopService(this);
        ATcpServer.isConnect = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared state, then closes the socket server, unregisters the receiver,
        // dismisses the dialogs and stops the timer, so nothing outlives this screen.
        releaseConnectState();
        scanServerPort = 0;
        WsScanServer.getInstance().close();
        //拔插U盘广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (usbDiskReceiver != null) {
                unregisterReceiver(usbDiskReceiver);
            }
        }
        if (backDialog != null) {
            if (backDialog.isShowing()) {
                backDialog.dismiss();
            }
            backDialog = null;
        }
        if (settingsDialog != null) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            settingsDialog = null;
        }
        releaseTimer();
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    /**
     * While a connection is in progress or established, back asks for confirmation instead of
     * leaving.
     */
    private void clickBack() {
        if (!AppConfig.isCanChangeType) {
            if (!isDestroyed()) {
                if (backDialog != null && !backDialog.isShowing()) {
                    backDialog.show();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * 开启定时器检测是否连接
     */
    public void startCheckConnectTimer() {
        // The connecting panel is shown first, so the delayed check and the timer both see it as
        // visible.
        connectIng();
        openScanServer(); //开启streamSocket
        connectTimeStamp = System.currentTimeMillis();
        handler.postDelayed(()->{
            if (!isDestroyed()) {
                // Fails only if the attempt is still showing as connecting, back is still guarded
                // and at least 30000 ms have passed since the latest start.
                if (scroll_connect_ing.getVisibility() == View.VISIBLE) {
                    if (!AppConfig.isCanChangeType) {
                        if ((System.currentTimeMillis() - connectTimeStamp) >= 30000) {
                            connectFailure();
                        }
                    }
                }
            }
        }, 30000);
        boolean isDone = scroll_state_success.getVisibility() == View.VISIBLE ||
                scroll_connect_failure.getVisibility() == View.VISIBLE;
        // A second timer is never created while one exists, and none is created once success or
        // failure is already showing.
        if (checkTimer == null && !isDone) {
            checkTimer = new Timer();
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The state is read again on each tick, because success or failure may have
                    // been set since scheduling.
                    boolean isDone = scroll_state_success.getVisibility() == View.VISIBLE ||
                            scroll_connect_failure.getVisibility() == View.VISIBLE;
                    if (isDone) {
                        releaseTimer();
                        return;
                    }
                    if (ATcpServer.isConnect) {
                        // The task runs on the Timer's own thread, so the panel switch is posted
                        // to the UI thread.
                        runOnUiThread(() -> connectSuccess());
                        releaseTimer();
                    }
                }
            }, 2 * 1000, 500);
        }
    }

    /**
     * Synchronized because both the timer thread and the UI thread call it; nulling the field lets
     * a later start create a new timer.
     */
    private synchronized void releaseTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * 设置连接成功后底部subcmd=wifi 的WsScanServer 连接
     */
    private void openScanServer(){
        WsScanServer.getInstance().openForUsb(scanServerPort, new WsScanServer.UsbCommandListener() {
            @Override
            public void onCmdMessage(WebSocket dataSender, String json) {
                // Drops invalid JSON, senders without a remote address and payloads that do not
                // parse to a map.
                if (!JsonUtil.isGoodJson(json)) {
                    return;
                }
                if (dataSender.getRemoteSocketAddress() == null) {
                    return;
                }
                Map<String, Object> resultMap = JsonUtil.getMapForJson(json);
                if (resultMap == null) {
                    return;
                }
                //优先取request，没有时取response
                Object response = resultMap.get(CmdInfo.KEY_REQUEST);
                // The request payload is preferred; the response is used only when the request is
                // absent.
                if (response == null) {
                    response = resultMap.get(CmdInfo.KEY_RESPONSE);
                }
                // String.valueOf turns a missing value into "null", so a missing cmd matches no
                // case. A missing payload becomes the JSON "null", which Gson parses to null and
                // so ends at the null checks.
                String cmd = String.valueOf(resultMap.get(CmdInfo.KEY_CMD));
                String resultJson = String.valueOf(response);
                switch (cmd) {
                    case "CONN":
                        onConnCmdMessage(dataSender, resultJson);
                        break;
                    case "SCAN":
                        Gson subCmdScanGson = new Gson();
                        SubCmdScanInfo scanInfo = subCmdScanGson.fromJson(resultJson, SubCmdScanInfo.class);
                        if (scanInfo == null || TextUtils.isEmpty(scanInfo.getSubcmd())) {
                            break;
                        }
                        String scanCmd = scanInfo.getSubcmd();
                        switch (scanCmd) {
                            case "start":
                                // Each start issues a new token and replies with a SCAN response
                                // carrying the port and token; only a CONN wifi with this token is
                                // adopted.
                                scanToken = TokenUtil.getToken();
                                SubCmdScanInfo cmdScanInfo = new SubCmdScanInfo("start", scanServerPort, scanToken);
                                CmdInfo cmdInfo = new CmdInfo();
                                cmdInfo.setCmd("SCAN");
                                cmdInfo.setResponse(cmdScanInfo);
                                dataSender.send(JsonUtil.toJsonStr(cmdInfo));
                                ScanDataManager.getInstance().setScanTypes(scanInfo.getTypes());
                                break;
                            case "stop":
                                // A stop, like a closed socket below, marks the scan as ended.
                                ScanDataManager.getInstance().refreshScanState(ScanDataManager.ScanState.SCAN_END);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClosed() {
                ScanDataManager.getInstance().refreshScanState(ScanDataManager.ScanState.SCAN_END);
            }
        });
    }

    /**
     * 处理CONN命令
     */
    private void onConnCmdMessage(WebSocket dataSender, String resultJson) {
        // 解析接收到的json内容
        Gson subCmdgson = new Gson();
        // Returns when the payload is null or has no subcmd.
        SubCmdConnectInfo subCmdConnectInfo = subCmdgson.fromJson(resultJson, SubCmdConnectInfo.class);
        if (subCmdConnectInfo == null || TextUtils.isEmpty(subCmdConnectInfo.getSubcmd())) {
            return;
        }
        // 取到response回来的subcmd
        switch (subCmdConnectInfo.getSubcmd()) {
            case "wifi":
                SubCmdConnectInfo cmdConnectInfoAccpet = new SubCmdConnectInfo("accept");
                CmdResponseInfo cmdResponseInfo = new CmdResponseInfo("CONN", cmdConnectInfoAccpet);
                // The reply is sent whenever the socket is open, even when the token check below
                // fails.
                if (dataSender.isOpen()) {
                    dataSender.send(JsonUtil.toJsonStr(cmdResponseInfo));
                }
                // The sender is adopted for uploading only when its token equals scanToken; a null
                // token, or no earlier SCAN start, means no upload.
                if (subCmdConnectInfo.getToken() != null && subCmdConnectInfo.getToken().equals(scanToken)){
                    ConnectConfig.dataSender = dataSender;
                    ScanDataManager.getInstance().startUpload();
                }
                break;
            case "close": //前端主动断开
                // Closes and clears the shared sender; clearing scanToken means a later wifi
                // message carrying the old token is not adopted.
                if (ConnectConfig.dataSender != null){
                    ConnectConfig.dataSender.close();
                    ConnectConfig.dataSender = null;
                }
                scanToken = null;
                break;
        }
    }

    /**
     * 字符串添加点击事件
     */
    private SpannableString getClickableSpan(final String text) {
        // The link starts after the first full-width stop, else after the first ".", else at 0,
        // since indexOf gives -1 and -1+1=0. For example, "Abc。Tap", with 。 at index 3, links
        // characters 4 to the end.
        int start = text.indexOf("。") + 1;
        if (start == 0) {
            start = text.indexOf(".") + 1;
        }

        int end = text.length();
        SpannableString stringSpan = new SpannableString(text);
        stringSpan.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The target is chosen by comparing the whole text with usb_hint_4 and usb_hint_5;
                // any other text does nothing on click.
                if (text.equals(getResources().getString(R.string.usb_hint_4))) {
                    Intent intent = new Intent(USBConnectActivity.this, MTPGuidanceActivity.class);
                    startActivity(intent);
                } else if (text.equals(getResources().getString(R.string.usb_hint_5))) {
                    Intent intent = new Intent(USBConnectActivity.this, DeveloperGuidanceActivity.class);
                    startActivity(intent);
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_main)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringSpan;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clears isFileLoading whatever the result code, so file loading is no longer marked
            // as waiting once the settings screen returns.
            if (requestCode == REQUEST_HIGHER_PERMISSION_CODE) {
                // 接收到授权回馈
                PermissionConfig.isFileLoading = false;
            }
        }
    }


}
