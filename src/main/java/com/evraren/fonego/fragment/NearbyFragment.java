/*
 * Drives the nearby-device screen hosted by WifiConnectActivity: it scans the LAN for PC peers,
 * lists them, and moves the user through the connecting, failed and connected states. A scan
 * starts in discoverAnimPeers, which opens LanTool on port 23458 and runs a half-second countdown
 * through the handler and TimeRunnable. Replies parsed in startLan fill onLineDevices, the list
 * behind DeviceAdapter. Tapping a device in onItemClick broadcasts this phone's details and arms a
 * 30-second timeout. EventBus events in notifyConnectState start a timer that polls
 * ATcpServer.isConnect. Each transition shows one of the four NestedScrollView panels, hides the
 * rest and sets the shared AppConfig.isCanChangeType flag.
 */
package com.evraren.fonego.fragment;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.evraren.fonego.ATcpServer;
import com.evraren.fonego.FoneService;
import com.evraren.fonego.R;
import com.evraren.fonego.activity.WifiConnectActivity;
import com.evraren.fonego.adapter.DeviceAdapter;
import com.google.gson.Gson;
import com.mobie.lib_lan.LanTool;
import com.mobie.lib_tool.base.BaseFragment;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.TypeEnum;
import com.mobie.lib_tool.util.AnimationUtil;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.FormatUtil;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.RecyclerItemDecoration;
import com.mobie.lib_tool.util.ScreenUtil;
import com.mobie.lib_tool.util.ToastUtil;
import com.mobie.lib_tool.util.wifi.WifiUtil;
import com.mobie.lib_tool.widget.HintDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * NearByFragment class : 附近device
 */

public class NearbyFragment extends BaseFragment {
    /**
     * 开始倒计时
     */
    private static final int KEY_START_TIME = 1;
    /**
     * 结束下拉刷新并重新扫描
     */
    private static final int KEY_CANCEL_REFRESH = 2;
    @BindView(R.id.scroll_nearby_start)
    NestedScrollView scroll_search;
    @BindView(R.id.scroll_state_ing)
    NestedScrollView scroll_connect_ing;
    @BindView(R.id.scroll_state_failure)
    NestedScrollView scroll_connect_failure;
    @BindView(R.id.scroll_state_success)
    NestedScrollView scroll_connect_success;
    @BindView(R.id.ll_start)
    LinearLayout ll_start;
    @BindView(R.id.ll_result)
    LinearLayout ll_result;
    @BindView(R.id.ll_scan_failure)
    LinearLayout ll_scan_failure;
    @BindView(R.id.ll_other_search)
    LinearLayout llScanRecommend;
    @BindView(R.id.wifi_recommend)
    LinearLayout ll_recommend;
    @BindView(R.id.layout_refresh)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.rlv_device)
    RecyclerView rlvDevice;
    @BindView(R.id.fl_scaning)
    FrameLayout fl_scaning;
    @BindView(R.id.tv_scaning_hint)
    TextView tv_scaning_hint;
    @BindView(R.id.iv_scaning_bg)
    ImageView iv_scaning_bg;
    @BindView(R.id.iv_scaning)
    ImageView iv_scaning;
    @BindView(R.id.iv_scan_top)
    ImageView iv_scan_top;
    @BindView(R.id.iv_loading)
    ImageView iv_loading;
    @BindView(R.id.btn_try)
    Button btnTry;
    /**
     * 时间
     */
    private int time = 40;
    /**
     * True from discoverAnimPeers until TimeRunnable counts down to zero; it blocks overlapping
     * scans and keeps a device going offline from switching to the result or failure panel
     * mid-scan.
     */
    private boolean isScaning = false;
    /**
     *定时器
     */
    private TimeRunnable runnable;
    /**
     * 定时器
     */
    private Timer checkTimer;
    /**
     * deviceAdapter
     */
    private DeviceAdapter adapter;
    private WifiUtil wifiUtil;
    /**
     * The same list instance is handed to DeviceAdapter in bindView, so every add, remove or clear
     * must be followed by notifyDataSetChanged for the list on screen to match.
     */
    private final List<DeviceInfo> onLineDevices = new ArrayList<>();
    /**
     * handler
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arrive on the thread that created the handler; the countdown itself is the
            // runnable posted here, not the message.
            switch (msg.what) {
                case KEY_START_TIME:
                    // The null check means repeated KEY_START_TIME messages never start a second
                    // countdown; hideControl and the zero branch of TimeRunnable reset runnable to
                    // null so the next scan can start one.
                    if (runnable == null) {
                        runnable = new TimeRunnable();
                        handler.post(runnable);
                    }
                    break;

                case KEY_CANCEL_REFRESH:
                    // Sent 50 ms after a pull-to-refresh; the spinner is stopped and a fresh scan
                    // begins, which discoverAnimPeers ignores if a scan is already running.
                    refreshLayout.setRefreshing(false);
                    discoverAnimPeers();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 时间
     */
    private long connectTimeStamp = -1;
    /**
     * 对话框
     */
    private HintDialog disconnectDialog;

    /**
     * State 1 means a connection is under way and starts polling for the mirror link, -1 means
     * failure, and 0 means a disconnect. A disconnect with no IP always resets to the search
     * screen; one with an IP resets only if it matches the device picked in onItemClick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyConnectState(EventFunc.NotifyRefreshConnect action) {
        if (action.getConnectState() == 1) {
            startCheckMirrorTimer();
        } else if (action.getConnectState() == -1) {
            connectFailure();
        } else if (action.getConnectState() == 0) {
            if (TextUtils.isEmpty(action.getDeviceIp())) {
                prepareSearch();
            } else {
                // An explicit iterator is used so the matched entry can be removed from the shared
                // ConnectConfig.connectDevices list while looping; only the first match is
                // removed.
                Iterator<DeviceInfo> iterator = ConnectConfig.connectDevices.iterator();
                while (iterator.hasNext()) {
                    DeviceInfo it = iterator.next();
                    if (it.getT().equals(this.targetDeviceId) && it.getIp().equals(action.getDeviceIp())) {
                        iterator.remove();
                        prepareSearch();
                        activity.hwHintShow();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Set in onItemClick from the tapped row and compared against getT() of each connectDevices
     * entry when a disconnect event names an IP.
     */
    private String targetDeviceId;

    /**
     * Instance Method
     */
    public static NearbyFragment newInstance() {
        return new NearbyFragment();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_nearby;
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    @Override
    protected void create() {
        // The cast assumes the fragment is only ever hosted by WifiConnectActivity; its methods
        // such as releaseConnectState and fragmentHeight are used throughout.
        activity = (WifiConnectActivity) getActivity();
    }

    private WifiConnectActivity activity;

    @Override
    protected void bindView(View v) {
        wifiUtil = new WifiUtil(requireActivity());
        Glide.with(this).asGif().load(R.drawable.loading).into(iv_loading);
        // The disconnect confirmation only resets the screen when isCanChangeType is false, which
        // is the case while connecting or connected.
        disconnectDialog = new HintDialog(activity);
        disconnectDialog.setTitle(getResources().getString(R.string.str_disconnect));
        disconnectDialog.setMessage(getResources().getString(R.string.disconnect_msg));
        disconnectDialog.setOnClickActionListener(new HintDialog.OnClickActionListener() {
            @Override
            public void ClickRightButton() {
                if (!AppConfig.isCanChangeType) {
                    prepareSearch();
                }
            }

            @Override
            public void ClickLeftButton() {
            }
        });
        // The scan circle is a quarter of the screen width and its centre icon a third of that; on
        // a 1080 px wide screen that gives 270 px and 90 px.
        int bgWidth = ScreenUtil.screenWidth() / 4;
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(bgWidth, bgWidth);
        bgParams.gravity = Gravity.CENTER_HORIZONTAL;
        iv_scaning_bg.setLayoutParams(bgParams);
        iv_scaning.setLayoutParams(bgParams);

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(bgWidth / 3, bgWidth / 3);
        topParams.gravity = Gravity.CENTER;
        iv_scan_top.setLayoutParams(topParams);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        rlvDevice.setLayoutManager(linearLayoutManager);
        RecyclerItemDecoration decoration = new RecyclerItemDecoration(20, 20, 20, 20);
        rlvDevice.addItemDecoration(decoration);
        adapter = new DeviceAdapter(activity, onLineDevices);
        rlvDevice.setAdapter(adapter);
        // Clicks report the adapter position, which onItemClick uses as an index into
        // onLineDevices.
        adapter.setOnItemListener(this::onItemClick);
        // Pull-to-refresh stays disabled until a scan's countdown finishes; TimeRunnable enables
        // it.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_main));
        refreshLayout.setOnRefreshListener(() -> handler.sendEmptyMessageDelayed(KEY_CANCEL_REFRESH, 50));

    }

    /**
     * Returns the screen to its idle search panel and stops any scan, timer or LAN session. Used
     * after a retry, a confirmed disconnect, a disconnect event and when the fragment is hidden.
     */
    public void prepareSearch() {
        if (!isAlive) {
            return;
        }
        // If the search panel already shows the start view there is nothing to reset, so the call
        // ends early and the activity's connect state is left alone.
        if (scroll_search.getVisibility() == View.VISIBLE) {
            if (ll_start.getVisibility() == View.VISIBLE) {
                return;
            }
            ll_result.setVisibility(View.GONE);
            ll_scan_failure.setVisibility(View.GONE);
            ll_start.setVisibility(View.VISIBLE);
        }
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        scroll_search.setVisibility(View.VISIBLE);
        // initAttrs resets the countdown state, hideControl empties the list and stops the
        // animation, timer and LAN listener, and only then is the activity told to drop its
        // connection state.
        initAttrs();
        hideControl();
        activity.releaseConnectState();
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
    }

    /**
     * Shows only the connecting panel and blocks switching connect type until success or failure.
     */
    public void connectIng() {
        if (!isAlive) {
            return;
        }
        AppConfig.isCanChangeType = false;
        scroll_search.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the failure panel with the retry button and the recommended alternatives, closes the
     * LAN session and allows the connect type to change again.
     */
    public void connectFailure() {
        if (!isAlive) {
            return;
        }
        AppConfig.isCanChangeType = true;
        scroll_search.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.GONE);
        btnTry.setVisibility(View.VISIBLE);
        scroll_connect_failure.setVisibility(View.VISIBLE);
        LanTool.getInstance().close();
        ll_recommend.setVisibility(View.VISIBLE);
        llScanRecommend.setVisibility(View.GONE);
    }

    /**
     * The flag is set before the visibility check, so a repeated success from the polling timer
     * keeps it false without redrawing the panels.
     */
    public void connectSuccess() {
        if (!isAlive) {
            return;
        }
        AppConfig.isCanChangeType = false;
        if (scroll_connect_success.getVisibility() == View.VISIBLE) {
            return;
        }
        scroll_search.setVisibility(View.GONE);
        scroll_connect_ing.setVisibility(View.GONE);
        scroll_connect_failure.setVisibility(View.GONE);
        scroll_connect_success.setVisibility(View.VISIBLE);
        activity.setTypeGone();

    }


    /**
     * Starts listening for peer announcements; without a network it only shows a message and the
     * countdown still runs out to an empty result.
     */
    private void startLan() {
        if (!wifiUtil.isNetworkConnected()) {
            ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_network));
            return;
        }
        // Any previous session is closed first so reopening on the same port does not leave two
        // listeners.
        LanTool.getInstance().close();
        LanTool.getInstance()
                .setLanPort(23458)
                .setLanType(false)
                .open(activity, arg -> {
                    // In the callback arg[0] is treated as the sender's IP and arg[1] as its JSON
                    // payload.
                    DeviceInfo deviceInfo = null;
                    if (!JsonUtil.isGoodJson(arg[1])) {
                        return;
                    }
                    // Gson is tried first; if it throws, the payload is read as a generic map and
                    // only the five known keys are copied, leaving other fields unset.
                    try {
                        Gson gson = new Gson();
                        deviceInfo = gson.fromJson(arg[1], DeviceInfo.class);
                    } catch (Exception e) {
                        Map<String, Object> map = JsonUtil.getMapForJson(arg[1]);
                        if (map == null) {
                            return;
                        }
                        deviceInfo = new DeviceInfo();
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            switch (entry.getKey()) {
                                case "deviceId":
                                    deviceInfo.setDeviceId((String) entry.getValue());
                                    break;
                                case "deviceName":
                                    deviceInfo.setDeviceName((String) entry.getValue());
                                    break;
                                case "online":
                                    deviceInfo.setOnline((String) entry.getValue());
                                    break;
                                case "platform":
                                    deviceInfo.setPlatform((String) entry.getValue());
                                    break;
                                case "protocolVersion":
                                    deviceInfo.setProtocolVersion((int) entry.getValue());
                                    break;
                            }
                        }
                    }
                    if (deviceInfo == null) {
                        return;
                    }
                    // The list behind the adapter is changed only on the UI thread, where it is
                    // also redrawn and cleared; this callback runs on the LAN receiver's thread.
                    DeviceInfo peer = deviceInfo;
                    // An online value of "-1" is a leave notice: the first entry with that
                    // deviceId is removed and the list redrawn, and once no scan is running the
                    // empty or result panel is updated too.
                    if (deviceInfo.getOnline() != null && deviceInfo.getOnline().equals("-1")) {
                        activity.runOnUiThread(() -> {
                            for (DeviceInfo it : onLineDevices) {
                                if (it.getDeviceId().equals(peer.getDeviceId())) {
                                    onLineDevices.remove(it);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (!isScaning) {
                                refreshOnLineDevicesUI();
                            }
                        });
                        return;
                    }
                    //check ip
                    if (!FormatUtil.isIP(activity, arg[0])) {
                        return;
                    }
                    deviceInfo.setIp(arg[0]);
                    // Replies with no deviceId, from this phone's own UUID or from any platform
                    // other than PC are ignored, so only PCs are listed.
                    if (TextUtils.isEmpty(deviceInfo.getDeviceId()) || deviceInfo.getDeviceId().equals(ConnectConfig.OWNER_DEVICE_UUID) || !deviceInfo.getPlatform().equalsIgnoreCase("PC")) {
                        //自己或移动端
                        return;
                    }
                    // Finds an existing entry with the same deviceId; a repeated announcement
                    // leaves the list unchanged, so each PC appears once even if it announces many
                    // times.
                    activity.runOnUiThread(() -> {
                        int index = -1;
                        for (int i = 0; i < onLineDevices.size(); i++) {
                            DeviceInfo temp = onLineDevices.get(i);
                            if (temp != null && temp.getDeviceId().equals(peer.getDeviceId())) {
                                index = i;
                                break;
                            }
                        }
                        if (index == -1 && peer.getPlatform().equalsIgnoreCase("PC")) {
                            onLineDevices.add(peer);
                            adapter.notifyDataSetChanged();
                        }
                    });

                });

    }

    /**
     * One handler for all buttons; the paired ids are the same action in the start panel and in
     * the failure panel's alternatives.
     */
    @OnClick({R.id.btn_try, R.id.tv_scan, R.id.ll_qr, R.id.ll_other_qr, R.id.ll_other_code, R.id.ll_other_usb, R.id.ll_usb, R.id.ll_code, R.id.btn_disconnect,R.id.btn_nearby_start})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_try:
                prepareSearch();
                break;
            case R.id.tv_scan:
            case R.id.btn_nearby_start:
                discoverAnimPeers();
                break;
            case R.id.ll_qr:
            case R.id.ll_other_qr:
                activity.changeWifiConnectType(TypeEnum.WIFI_QR_TYPE);
                break;
            case R.id.ll_usb:
            case R.id.ll_other_usb:
                activity.changeConnectStateToUSB();
                break;
            case R.id.ll_code:
            case R.id.ll_other_code:
                activity.changeWifiConnectType(TypeEnum.WIFI_CODE_TYPE);
                break;
            case R.id.btn_disconnect:
                // The dialog is shown only while the fragment is alive and not already showing it,
                // so repeated taps do not stack dialogs.
                if (isAlive && disconnectDialog != null && !disconnectDialog.isShowing()) {
                    disconnectDialog.show();
                }
                break;
            default:
                break;

        }
    }


    /**
     * Hiding the fragment, for example when the activity switches connect type, always resets it
     * so a scan or LAN session does not keep running in the background.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            prepareSearch();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs only when the activity has no saved state, so a teardown that will be
        // restored keeps its dialog.
        if (activity != null && activity.getSavedInstanceState() == null) {
            //恢复正常
            hideControl();
            if (disconnectDialog != null) {
                if (disconnectDialog.isShowing()) {
                    disconnectDialog.dismiss();
                }
                disconnectDialog = null;
            }
        }
    }

    private void onItemClick(int pos) {
        if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_IP) || ConnectConfig.OWNER_DEVICE_IP.equals("0.0.0.0")) {
            ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
            return;
        }

        if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_UUID)) {
            ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
            return;
        }

        FoneService.startService(activity, ConnectConfig.FONE_PORT);
        connectIng();
        // The timestamp lets the delayed check below ignore stale timeouts: if the user taps at 0
        // s and again at 20 s, the first check fires at 30 s, sees only 10 000 ms elapsed and does
        // nothing. It fails the attempt only if the connecting panel is still up.
        connectTimeStamp = System.currentTimeMillis();
        //30秒超时机制
        handler.postDelayed(() -> {
            if (isAlive) {
                if (scroll_connect_ing.getVisibility() == View.VISIBLE && !AppConfig.isCanChangeType) {
                    if (System.currentTimeMillis() - connectTimeStamp >= 30000L) {
                        connectFailure();
                    }
                }
            }
        }, 30000L);

        //send local info to target device
        DeviceInfo pcDevice = onLineDevices.get(pos);
        // Remembered so a later disconnect event can be matched to this device in
        // notifyConnectState.
        this.targetDeviceId = pcDevice.getDeviceId();
        // The scan listener is closed and LanTool is reopened on the same port as a sender
        // carrying this phone's IP, ports, UUID and platform, with no reply callback.
        LanTool.getInstance().close();
        DeviceInfo deviceInfo = new DeviceInfo(
                targetDeviceId,
                ConnectConfig.OWNER_DEVICE_IP,
                ConnectConfig.WS_PORT,
                ConnectConfig.FONE_PORT,
                ConnectConfig.SOCKET_PORT,
                ConnectConfig.OWNER_DEVICE_UUID,
                "Android",
                3);
        LanTool.getInstance()
                .setLanPort(23458)
                .setLanData(JsonUtil.toJsonStr(deviceInfo))
                .setLanType(false)
                .open(activity, null);
        // The target is added to ConnectConfig.connectDevices, the list notifyConnectState later
        // searches and removes from on disconnect.
        DeviceInfo device = new DeviceInfo(targetDeviceId);
        ConnectConfig.connectDevices.add(device);
    }

    /**
     * Restores the countdown to 40 half-second ticks and shows the start view; the fields are
     * reset even if the views are gone.
     */
    private void initAttrs() {
        isScaning = false;
        time = 40;
        if (isAlive) {
            ll_start.setVisibility(View.VISIBLE);
            ll_scan_failure.setVisibility(View.GONE);
            ll_result.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the device list, stops the countdown, the scan rotation, the mirror-check timer and
     * the LAN session; safe to call when none of them are running.
     */
    private void hideControl() {
        onLineDevices.clear();
        adapter.notifyDataSetChanged();
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        if (isAlive) {
            if (iv_scaning.getAnimation() != null) {
                iv_scaning.clearAnimation();
            }
        }
        releaseTimer();
        LanTool.getInstance().close();
    }

    /**
     * Polls ATcpServer.isConnect every 500 ms starting at once, and does nothing if a timer
     * already exists or the success or failure panel is already shown.
     */
    private void startCheckMirrorTimer() {
        LanTool.getInstance().close();
        boolean isDone = false;
        if (scroll_connect_success.getVisibility() == View.VISIBLE
                || scroll_connect_failure.getVisibility() == View.VISIBLE) {
            isDone = true;
        }
        if (checkTimer == null && !isDone) {
            checkTimer = new Timer();
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The panel check is repeated on each tick because the state can change after
                    // scheduling; reaching success or failure by any path cancels the timer.
                    boolean isDone = false;
                    if (scroll_connect_success.getVisibility() == View.VISIBLE
                            || scroll_connect_failure.getVisibility() == View.VISIBLE) {
                        isDone = true;
                    }
                    if (!isDone) {
                        if (ATcpServer.isConnect) {
                            // The panel switch is posted to the UI thread, while the timer is
                            // cancelled from the timer's own thread.
                            activity.runOnUiThread(() -> connectSuccess());
                            releaseTimer();
                        }
                    } else {
                        releaseTimer();
                    }
                }
            }, 0, 500);

        }
    }

    /**
     * Cancelling and nulling lets startCheckMirrorTimer create a new timer next time.
     */
    private synchronized void releaseTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * Starts one scan: flips to the result panel, shows the rotating scan circle and a 20-second
     * hint, starts the countdown, then opens the LAN listener. A second call while scanning is
     * ignored.
     */
    private void discoverAnimPeers() {
        if (isAlive) {
            if (isScaning) {
                return;
            }
            isScaning = true;
            AppConfig.isCanChangeType = false;
            if (ll_start.getVisibility() != View.GONE) {
                ll_start.setVisibility(View.GONE);
            }
            if (ll_result.getVisibility() != View.VISIBLE) {
                ll_result.setVisibility(View.VISIBLE);
            }
            if (ll_scan_failure.getVisibility() != View.GONE) {
                ll_scan_failure.setVisibility(View.GONE);
            }
            AnimationUtil.showAnimation(fl_scaning);
            // The hint starts at 20 because the countdown's 40 ticks of 500 ms each are shown as
            // time / 2 seconds.
            String scanText = getResources().getString(R.string.str_scaning) + " ( 20 )…";
            tv_scaning_hint.setText(scanText);
            tv_scaning_hint.setVisibility(View.VISIBLE);
            // isScaning is already true here, so the refresh area is sized for the scanning
            // layout.
            updateRefreshLayoutAttr();
            refreshLayout.setEnabled(false);
            handler.sendEmptyMessage(KEY_START_TIME);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.anim_rotate);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            iv_scaning.startAnimation(animation);
            startLan();
        }
    }

    /**
     * After a scan, an empty list shows the scan-failure panel and a non-empty one shows the
     * results.
     */
    private void refreshOnLineDevicesUI() {
        if (!isAlive) {
            return;
        }
        ll_start.setVisibility(View.GONE);
        if (onLineDevices.size() == 0) {
            ll_result.setVisibility(View.GONE);
            ll_scan_failure.setVisibility(View.VISIBLE);
        } else {
            ll_result.setVisibility(View.VISIBLE);
            ll_scan_failure.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the refresh area to the height left by the activity. Before that height is known it
     * uses a third of the screen width; while scanning it also subtracts the scan circle (a
     * quarter of the width) plus 60 dp, otherwise only 50 dp.
     */
    private void updateRefreshLayoutAttr() {
        LinearLayout.LayoutParams layoutParams;
        int width = ScreenUtil.screenWidth();
        if (activity.fragmentHeight <= 0) {
            layoutParams = new LinearLayout.LayoutParams(width, ScreenUtil.screenWidth() / 3);
        } else {
            if (isScaning) {
                layoutParams = new LinearLayout.LayoutParams(width, activity.fragmentHeight - (ScreenUtil.screenWidth() / 4 + ScreenUtil.dp2px(activity, 60)));
            } else {
                layoutParams = new LinearLayout.LayoutParams(width, activity.fragmentHeight - ScreenUtil.dp2px(activity, 50));
            }
        }
        refreshLayout.setLayoutParams(layoutParams);
    }

    /**
     * Each run is one 500 ms tick of the scan countdown and reposts itself until time reaches
     * zero.
     */
    private class TimeRunnable implements Runnable {
        @Override
        public void run() {
            // The first run is posted with no delay, so time drops to 39 at once and zero is
            // reached after 39 further delays, about 19.5 seconds.
            time--;
            handler.postDelayed(this, 500);
            // Only even values update the text, so the hint changes once a second: 38 shows 19, 2
            // shows 1.
            if (time % 2 == 0) {
                String str = getResources().getString(R.string.str_scaning) + " ( " + time / 2 + " )…";
                tv_scaning_hint.setText(str);
            }
            if (isAlive) {
                if (fl_scaning.getVisibility() != View.VISIBLE) {
                    AnimationUtil.showAnimation(fl_scaning);
                }
                if (tv_scaning_hint.getVisibility() != View.VISIBLE) {
                    tv_scaning_hint.setVisibility(View.VISIBLE);
                }
            }
            // At zero the repost just made is removed and the state is reset for the next scan;
            // the connect type may change again only if the search panel is still shown.
            if (time == 0) {
                handler.removeCallbacks(runnable);
                runnable = null;
                time = 40;
                isScaning = false;
                if (isAlive) {
                    if (scroll_search.getVisibility() == View.VISIBLE) {
                        AppConfig.isCanChangeType = true;
                    }
                }

                if (isAlive) {
                    // isScaning is false by now, so updateRefreshLayoutAttr picks the idle height,
                    // and pull-to-refresh is enabled for a rescan.
                    activity.runOnUiThread(() -> {
                        if (iv_scaning.getAnimation() != null) {
                            iv_scaning.clearAnimation();
                        }
                        AnimationUtil.hideAnimation(fl_scaning);
                        String str = getResources().getString(R.string.str_scaning) + " ( 20 )…";
                        tv_scaning_hint.setText(str);
                        tv_scaning_hint.setVisibility(View.GONE);
                        updateRefreshLayoutAttr();
                        refreshLayout.setEnabled(true);
                        refreshOnLineDevicesUI();
                    });
                }
            }
        }
    }


}
