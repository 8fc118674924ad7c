/*
 * Drives the four-digit code pairing screen, switching between four panes: code entry, connecting,
 * failed and connected. A valid code starts FoneService, shows the connecting pane and broadcasts
 * this device's details over LanTool together with the code. A 30-second timeout is armed at the
 * same time. Connection-state events from the event bus then move the screen on. State 1 starts a
 * timer that polls ATcpServer.isConnect every 500 ms until the connected pane can be shown. State
 * -1 shows the failed pane, and state 0 returns to code entry. AppConfig.isCanChangeType is false
 * while connecting or connected and true after a failure, and the timeout and the disconnect
 * dialog both check it.
 */
package com.evraren.fonego.fragment;

import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.evraren.fonego.ATcpServer;
import com.evraren.fonego.FoneService;
import com.evraren.fonego.R;
import com.evraren.fonego.activity.WifiConnectActivity;
import com.mobie.lib_lan.LanTool;
import com.mobie.lib_tool.base.BaseFragment;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.TypeEnum;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.FormatUtil;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.KeyBoardUtil;
import com.mobie.lib_tool.util.ScreenUtil;
import com.mobie.lib_tool.util.ToastUtil;
import com.mobie.lib_tool.util.wifi.WifiUtil;
import com.mobie.lib_tool.widget.HintDialog;
import com.mobie.lib_tool.widget.PhoneCode;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodeFragment extends BaseFragment {

    @BindView(R.id.scroll_code_start)
    NestedScrollView scrollCodeStart;
    @BindView(R.id.scroll_state_ing)
    NestedScrollView scroll_connect_ing;
    @BindView(R.id.scroll_state_failure)
    NestedScrollView scroll_connect_failure;
    @BindView(R.id.scroll_state_success)
    NestedScrollView scroll_connect_success;
    @BindView(R.id.btn_try)
    Button btnTry;
    @BindView(R.id.iv_loading)
    ImageView iv_loading;
    @BindView(R.id.wifi_recommend)
    LinearLayout ll_recommend;
    @BindView(R.id.ll_other_code)
    LinearLayout llCodeRecommend;
    @BindView(R.id.view_code)
    PhoneCode etCode;
    @BindView(R.id.ll_root)
    LinearLayout llRoot;
    @BindView(R.id.view_perch)
    View viewPerch;


    /**
     * Cast from getActivity() in create(), so it is null until then; the fragment only works
     * inside WifiConnectActivity.
     */
    private WifiConnectActivity activity;
    private HintDialog disconnectDialog;

    /**
     * Non-null only while polling; startCheckConnectTimer uses null to mean no poll is running, so
     * releaseTimer must null it after cancelling.
     */
    private Timer checkTimer;
    private Handler handler;
    private WifiUtil wifiUtil;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    /**
     * Reset on every send, so a timeout posted for an earlier attempt can tell that it is stale.
     */
    private long connectTimeStamp = -1;
    /**
     * The last code sent, matched against DeviceInfo.getT() when a single device disconnects.
     */
    private String code;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyConnectState(EventFunc.NotifyRefreshConnect event) {
        // Event states: 1 starts polling, -1 shows the failed pane, 0 reports a disconnect; other
        // values are ignored.
        if (event.getConnectState() == 1) {
            startCheckConnectTimer();
        } else if (event.getConnectState() == -1) {
            connectFailure();
        } else if (event.getConnectState() == 0) {
            //说明有设备断开连接
            if (TextUtils.isEmpty(event.getDeviceIp())) {
                //全断开
                prepareUpCode();
            } else {
                //单个设备断开判断状态
                Iterator<DeviceInfo> it = ConnectConfig.connectDevices.iterator();
                while (it.hasNext()) {
                    DeviceInfo next = it.next();
                    if (next.getT().equals(code)) {
                        if (next.getIp().equals(event.getDeviceIp())) {
                            it.remove();
                            prepareUpCode();
                            activity.hwHintShow();
                            break;
                        }
                    }
                }
            }
        }
    }

    public static CodeFragment newInstance() {
        return new CodeFragment();
    }


    @Override
    protected int getContentView() {
        return R.layout.fragment_code;
    }

    @Override
    protected void create() {

        activity = (WifiConnectActivity) getActivity();
    }

    @Override
    protected void bindView(View rootView) {
        // The Handler is created on the thread running bindView, so the 30-second timeout in
        // startCodeSender runs on that thread.
        handler = new Handler();
        wifiUtil = new WifiUtil(requireActivity());
        Glide.with(this).asGif().load(R.drawable.loading).into(iv_loading);
        disconnectDialog = new HintDialog(activity);
        disconnectDialog.setTitle(getResources().getString(R.string.str_disconnect));
        disconnectDialog.setMessage(getResources().getString(R.string.disconnect_msg));
        disconnectDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            @Override
            public void ClickLeftButton() {

            }

            @Override
            public void ClickRightButton() {
                if (!AppConfig.isCanChangeType) {
                    // The disconnect is confirmed, but the reset happens only while connecting or
                    // connected (isCanChangeType false); after a failure the failed pane stays.
                    prepareUpCode();
                }
            }
        });
        etCode.setOnInputListener(new PhoneCode.OnInputListener() {
            @Override
            public void onInput() {

            }

            @Override
            public void onSucess(String code) {
                KeyBoardUtil.hideSoftKeyboard(requireView());
                if (FormatUtil.isNumeric(code)) {
                    //开启服务
                    FoneService.startService(activity, ConnectConfig.FONE_PORT);
                    connectIng();
                    startCodeSender(code);
                } else {
                    ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.code_format_hint));
                }
            }
        });
        int screenHeight = ScreenUtil.screenHeight();
        // A screen height of 1920 or less, for example 1920, makes the viewPerch spacer visible;
        // taller screens keep its layout visibility.
        if (screenHeight <= 1920) {
            viewPerch.setVisibility(View.VISIBLE);
        }
        // Created once and kept in a field so removeListener can unregister the same instance that
        // addListener registered.
        if (listener == null) {
            listener = () -> {
                // Bound views are null-checked because layout callbacks can arrive after the views
                // are cleared.
                if (llRoot != null && scrollCodeStart != null && etCode != null) {
                    Rect r = new Rect();
                    //获取当前界面可视部分
                    llRoot.getWindowVisibleDisplayFrame(r);
                    //可视区域高度与根布局高度之差
                    int heightDifference = r.bottom - r.top - llRoot.getHeight();
                    // Example: a visible frame 1000 px tall over a 1700 px root gives -700, which
                    // is below 150, so the scroll goes to the bottom; a difference of 150 or more
                    // scrolls to the top.
                    if (heightDifference < 150) {
                        scrollCodeStart.fullScroll(View.FOCUS_DOWN);
                    } else {
                        scrollCodeStart.fullScroll(View.FOCUS_UP);
                    }
                }
            };
        }
        addListener();
    }

    public void prepareUpCode() {
        // Does nothing when isAlive is false, so bound views are not touched.
        if (!isAlive) return;
        // Returns early when code entry is already shown, so repeated triggers (hiding, disconnect
        // events, retry) do not repeat the teardown.
        if (scrollCodeStart.getVisibility() == View.VISIBLE) {
            return;
        }
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        scrollCodeStart.setVisibility(View.VISIBLE);
        etCode.reset();
        KeyBoardUtil.hideSoftKeyboard(requireView());
        // Teardown order: stop the LAN broadcast, stop polling, let the activity clear its
        // connection state, then dismiss any open disconnect dialog.
        LanTool.getInstance().close();
        releaseTimer();
        activity.releaseConnectState();
        if (disconnectDialog != null) {
            if (disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        }
    }

    public void connectIng() {
        if (!isAlive) return;
        AppConfig.isCanChangeType = false;
        scrollCodeStart.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.VISIBLE);
    }

    public void connectFailure() {
        if (!isAlive) return;
        AppConfig.isCanChangeType = true;
        scrollCodeStart.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        // Failure also closes the LAN broadcast and shows the recommendation list while hiding the
        // ll_other_code entry.
        btnTry.setVisibility(View.VISIBLE);
        scroll_connect_failure.setVisibility(View.VISIBLE);
        LanTool.getInstance().close();
        ll_recommend.setVisibility(View.VISIBLE);
        llCodeRecommend.setVisibility(View.GONE);
    }

    public void connectSuccess() {
        if (!isAlive) return;
        AppConfig.isCanChangeType = false;
        // The flag is set before this check, so a repeated call from the poll timer still keeps
        // isCanChangeType false but does nothing else.
        if (scroll_connect_success.getVisibility() == View.VISIBLE) {
            return;
        }
        scrollCodeStart.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.VISIBLE);
        activity.setTypeGone();
    }

    private void startCodeSender(String code) {
        this.code = code;
        connectTimeStamp = System.currentTimeMillis();
        // The timeout is posted before the network and device checks, so an attempt that returns
        // early below still ends on the failed pane 30 s later if the connecting pane is still
        // shown. Example: a first send at t=0 and a retry at t=10 s; the first callback fires at
        // t=30 s, measures 20 s from the new stamp and does nothing, and the second fires at t=40
        // s and fails.
        handler.postDelayed(() -> {
            if (isAlive) {
                if (scroll_connect_ing.getVisibility() == View.VISIBLE) {
                    if (!AppConfig.isCanChangeType) {
                        long time = System.currentTimeMillis() - connectTimeStamp;
                        if (time >= 1000 * 30) {
                            connectFailure();
                        }
                    }
                }
            }
        }, 1000 * 30);
        if (wifiUtil.isNetworkConnected()) {
            if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_IP) || ConnectConfig.OWNER_DEVICE_IP.equals("0.0.0.0")) {
                ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
                return;
            }
            if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_UUID)) {
                ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
                return;
            }
            // Any earlier LAN session is closed before this device's details are broadcast as JSON
            // on port 23458.
            LanTool.getInstance().close();
            DeviceInfo deviceInfo = new DeviceInfo(code,
                    ConnectConfig.OWNER_DEVICE_IP,
                    ConnectConfig.WS_PORT,
                    ConnectConfig.FONE_PORT,
                    ConnectConfig.SOCKET_PORT,
                    ConnectConfig.OWNER_DEVICE_UUID, "Android", 3);
            LanTool.getInstance()
                    .setLanPort(23458)
                    .setLanData(JsonUtil.toJsonStr(deviceInfo))
                    .setLanType(false)
                    .open(activity, null);
            // Recording the code in connectDevices is what lets a later single-device disconnect
            // event find and remove it.
            DeviceInfo codeDevice = new DeviceInfo(code);
            ConnectConfig.connectDevices.add(codeDevice);
        } else {
            ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_network));
        }
    }

    @OnClick({R.id.btn_code_start, R.id.btn_disconnect, R.id.btn_try, R.id.ll_other_qr, R.id.ll_other_search, R.id.ll_other_usb})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_code_start:
                KeyBoardUtil.hideSoftKeyboard(requireView());
                String code = etCode.getPhoneCode();
                // A manual start needs exactly four numeric characters.
                if (!TextUtils.isEmpty(code) && code.length() == 4 && FormatUtil.isNumeric(code)) {
                    //开启服务
                    FoneService.startService(activity, ConnectConfig.FONE_PORT);
                    connectIng();
                    startCodeSender(code);
                } else {
                    ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.code_format_hint));
                }
                break;
            case R.id.btn_disconnect:
                if (disconnectDialog != null) {
                    if (!disconnectDialog.isShowing()) {
                        disconnectDialog.show();
                    }
                }
                break;
            case R.id.btn_try:
                prepareUpCode();
                break;
            case R.id.ll_other_qr:
                activity.changeWifiConnectType(TypeEnum.WIFI_QR_TYPE);
                break;
            case R.id.ll_other_search:
                activity.changeWifiConnectType(TypeEnum.WIFI_NEARBY_TYPE);
                break;
            case R.id.ll_other_usb:
                activity.changeConnectStateToUSB();
                break;
        }
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            prepareUpCode();
        }
        // Hiding resets the screen first, so returning to this type starts at code entry.
        super.onHiddenChanged(hidden);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null) {
            // Teardown runs only when the activity has no saved instance state.
            boolean isExist = activity.getSavedInstanceState() == null;
            if (isExist) {
                if (disconnectDialog != null) {
                    if (disconnectDialog.isShowing()) {
                        disconnectDialog.dismiss();
                    }
                    disconnectDialog = null;
                }
                releaseTimer();
                LanTool.getInstance().close();
                removeListener();
            }
        }
    }

    private void startCheckConnectTimer() {
        LanTool.getInstance().close();
        // Polling is not started when a connected or failed pane is already showing or when a poll
        // is already running.
        boolean isDone = scroll_connect_success.getVisibility() == View.VISIBLE || scroll_connect_failure.getVisibility() == View.VISIBLE;
        if (checkTimer == null && !isDone) {
            checkTimer = new Timer();
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean isDone = scroll_connect_success.getVisibility() == View.VISIBLE || scroll_connect_failure.getVisibility() == View.VISIBLE;
                    if (!isDone) {
                        if (ATcpServer.isConnect) {
                            // connectSuccess touches views, so it is posted to the UI thread; the
                            // timer stops right after, and connectSuccess's own early return
                            // covers a duplicate post.
                            activity.runOnUiThread(() -> {
                                connectSuccess();
                            });
                            releaseTimer();
                        }
                    } else {
                        releaseTimer();
                    }
                }
            }, 0, 500);
        }
    }

    private synchronized void releaseTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    private void addListener() {
        if (!isAlive) return;
        if (listener != null) {
            llRoot.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    private void removeListener() {
        // Like addListener, skipped when isAlive is false, since llRoot may no longer be usable.
        if (!isAlive) return;
        if (listener != null) {
            llRoot.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
