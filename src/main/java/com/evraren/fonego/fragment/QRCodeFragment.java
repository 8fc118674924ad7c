/*
 * Drives the QR-code connection screen: after a scan hands in a token, it starts the phone-side
 * service, shows the connecting view and posts the device's details with that token to a server on
 * a background thread. Four overlapping scroll views act as a state machine (start, connecting,
 * failure, success). Each state method shows one of them, hides the others and sets
 * AppConfig.isCanChangeType to say whether the user may switch connection type. EventBus
 * connection events and a 500 ms poll of ATcpServer.isConnect move the screen forward. A 30-second
 * delayed check fails a stalled attempt, and disconnecting or hiding the fragment returns it to
 * the start view.
 */
package com.evraren.fonego.fragment;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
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
import com.mobie.lib_tool.base.BaseFragment;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.TypeEnum;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.LogcatUtil;
import com.mobie.lib_tool.util.SystemUtil;
import com.mobie.lib_tool.util.ToastUtil;
import com.mobie.lib_tool.util.okhttp.OkHttpManager;
import com.mobie.lib_tool.util.wifi.WifiUtil;
import com.mobie.lib_tool.widget.HintDialog;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCodeFragment extends BaseFragment {
	@BindView(R.id.scroll_qr_start)
	NestedScrollView scrollStart;
	@BindView(R.id.scroll_state_ing)
	NestedScrollView scroll_connect_ing;
	@BindView(R.id.scroll_state_failure)
	NestedScrollView scroll_connect_failure;
	@BindView(R.id.scroll_state_success)
	NestedScrollView scroll_state_success;
	@BindView(R.id.btn_try)
	Button btnTry;
	@BindView(R.id.iv_loading)
	ImageView iv_loading;
	@BindView(R.id.wifi_recommend)
	LinearLayout ll_recommend;
	@BindView(R.id.ll_other_qr)
	LinearLayout llQRRecommend;

	/**
	 * Non-null only while a poll is scheduled; releaseTimer cancels it and sets it back to null.
	 */
	private Timer checkTimer;

	private WifiUtil wifiUtil;
	private OkHttpClient client;
	private Handler handler;

	private String token;
	/**
	 * Set on each requestConnect call and compared against by the delayed timeout. If a second
	 * request comes 10 s after the first, the first check fires with only 20 s elapsed and does
	 * nothing.
	 */
	private long connectTimeStamp = -1L;

	private HintDialog disconnectDialog;

	@Override
	protected int getContentView() {
		return R.layout.fragment_qr;
	}

	@Override
	protected boolean isUseEventBus() {
		return true;
	}

	/**
	 * State 1 starts polling, -1 shows failure and 0 means disconnected; any other value is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void notifyConnectState(EventFunc.NotifyRefreshConnect event) {
		//连接中
		if (event.getConnectState() == 1) {
			startCheckConnectTimer();
		} //连接失败
		else if (event.getConnectState() == -1) {
			connectFailure();
		} //已断开
		else if (event.getConnectState() == 0) {
			// An empty ip means no connection had been made yet, so the screen simply returns to
			// scanning.
			if (TextUtils.isEmpty(event.getDeviceIp())) {
				//未建立成功连接的，直接回到初始的扫码状态
				prepareCapture();
			} //已连接的，点击断开连接
			else {
				// Removes at most one entry, the one matching both this fragment's token and the
				// reported ip. An event for another device leaves this screen unchanged.
				Iterator<DeviceInfo> iterator = ConnectConfig.connectDevices.iterator();
				while (iterator.hasNext()) {
					DeviceInfo info = iterator.next();
					if (info.getT().equals(token) && info.getIp().equals(event.getDeviceIp())) {
						iterator.remove();
						prepareCapture();
						activity.hwHintShow();
						break;
					}
				}
			}
		}
	}

	private WifiConnectActivity activity;

	public QRCodeFragment() {
	}

	public static QRCodeFragment newInstance() {
		return new QRCodeFragment();
	}

	@Override
	protected void create() {
		// The cast throws ClassCastException if the hosting activity is of any other type. Most
		// methods rely on this field.
		activity = (WifiConnectActivity) getActivity();
	}

	@Override
	protected void bindView(View view) {
		// The Handler uses the calling thread's looper; requestConnect posts its timeout to it.
		handler = new Handler();
		wifiUtil = new WifiUtil(activity);
		client = OkHttpManager.getInstance();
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
				// Confirming a disconnect resets the screen only while type changes are locked, as
				// in the connecting or success state. In the failure state the flag is already
				// true, so nothing happens.
				if (!AppConfig.isCanChangeType) {
					prepareCapture();
				}
			}
		});
	}


	/**
	 * The order matters: connectIng locks type changes and shows the connecting view before
	 * requestConnect arms its timeout, and that timeout only fails an attempt while that view is
	 * showing.
	 */
	public void setmToken(String mToken) {
		this.token = mToken;
		//手机作为服务端，启动服务
		FoneService.startService(activity, ConnectConfig.FONE_PORT);
		//手机启动 连接的loading页面
		connectIng();
		requestConnect(mToken);
	}

	//恢复到可以扫码的状态：初始化，连接失败，和断开连接
	public void prepareCapture() {
		// isAlive stops calls that arrive after the views are gone, such as from the delayed
		// timeout or the dialog. The early return when the start view is already visible keeps a
		// repeated reset from releasing the activity's connection state twice.
		if (!isAlive) return;
		if (scrollStart.getVisibility() == View.VISIBLE) return;
		scroll_connect_ing.setVisibility(View.GONE);
		scroll_connect_failure.setVisibility(View.GONE);
		scroll_state_success.setVisibility(View.GONE);
		scrollStart.setVisibility(View.VISIBLE);
		releaseTimer();
		activity.releaseConnectState();
		if (disconnectDialog != null && disconnectDialog.isShowing()) {
			disconnectDialog.dismiss();
		}
	}

	//连接中..
	public void connectIng() {
		if (!isAlive) return;
		// Switching stays locked for the whole attempt; both the timeout and the disconnect dialog
		// read this flag.
		AppConfig.isCanChangeType = false;
		scrollStart.setVisibility(View.GONE);
		scroll_connect_failure.setVisibility(View.GONE);
		scroll_state_success.setVisibility(View.GONE);
		scroll_connect_ing.setVisibility(View.VISIBLE);
	}

	//连接失败
	public void connectFailure() {
		if (!isAlive) return;
		// Failure unlocks switching and shows the recommendation list without the QR entry, which
		// is this screen's own method.
		AppConfig.isCanChangeType = true;
		scrollStart.setVisibility(View.GONE);
		scroll_connect_ing.setVisibility(View.GONE);
		scroll_state_success.setVisibility(View.GONE);
		btnTry.setVisibility(View.VISIBLE);
		scroll_connect_failure.setVisibility(View.VISIBLE);
		ll_recommend.setVisibility(View.VISIBLE);
		llQRRecommend.setVisibility(View.GONE);
	}

	//连接成功
	public void connectSuccess() {
		if (!isAlive) return;
		AppConfig.isCanChangeType = false;
		// The flag is set before this check, so a repeated success keeps switching locked while
		// skipping the view changes and setTypeGone.
		if (scroll_state_success.getVisibility() == View.VISIBLE) {
			return;
		}
		scrollStart.setVisibility(View.GONE);
		scroll_connect_ing.setVisibility(View.GONE);
		scroll_connect_failure.setVisibility(View.GONE);
		scroll_state_success.setVisibility(View.VISIBLE);
		activity.setTypeGone();
	}


	//上报至后台，30秒内未连接成功则视为失败
	private void requestConnect(String token) {
		connectTimeStamp = System.currentTimeMillis();
		// The timeout is posted before the checks below, so it runs even when they return early.
		// It fails the attempt only if the connecting view still shows, switching is still locked
		// and no newer request has reset connectTimeStamp.
		handler.postDelayed(() -> {
			if (isAlive) {
				if (scroll_connect_ing.getVisibility() == View.VISIBLE && !AppConfig.isCanChangeType) {
					if (System.currentTimeMillis() - connectTimeStamp >= 30 * 1000) {
						connectFailure();
					}
				}
			}
		}, 30 * 1000);
		// Each early return leaves the connecting view up, with a snackbar for the checks below.
		// The screen then changes only when the timeout above fires.
		if (client == null) return;
		//网络未连接
		if (!wifiUtil.isNetworkConnected()) {
			ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_network));
			return;
		}
		//token为空
		if (TextUtils.isEmpty(token)) {
			ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
			return;
		}
		//ip,name,UUID不能为空
		if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_IP) || ConnectConfig.OWNER_DEVICE_IP.equals("0.0.0.0")) {
			ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
			return;
		}
		if (TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_NAME) || TextUtils.isEmpty(ConnectConfig.OWNER_DEVICE_UUID)) {
			ToastUtil.showSnackMsg(getView(), getResources().getString(R.string.error_device));
			return;
		}
		//上报设备信息给服务器（设备IP，WS端口，TCP端口，应用版本，UUID，设备名）
		new Thread(() -> {
			// The network call runs off the main thread, so any UI change from here goes through
			// runOnUiThread.
			try {
				//构建设备信息 json
				DeviceInfo info = new DeviceInfo(token, ConnectConfig.FONE_PORT, ConnectConfig.OWNER_DEVICE_IP,
								ConnectConfig.WS_PORT, ConnectConfig.SOCKET_PORT, ConnectConfig.OWNER_DEVICE_UUID,
								ConnectConfig.OWNER_DEVICE_NAME, "Android", SystemUtil.getAppVersion(), 3);
				MediaType JSON = MediaType.parse("text/x-markdown; charset=utf-8");
				String jsonStr = JsonUtil.toJsonStr(info);
				//向服务器提交json串（验证码，手机端手机信息）
				Request request = new Request.Builder()
								.url(System.getProperty("fonego.qr.base", "https://api.service.example") + "/qrc/v1/?p=w&t=" + token)
								.post(RequestBody.create(JSON, jsonStr))
								.build();
				// execute blocks this worker thread until the server answers or the call throws. A
				// non-2xx status and any exception both end in connectFailure.
				Response response = client.newCall(request).execute();
				//成功
				if (response.isSuccessful()) {
					//记录已上报的验证码
					// Records the token in the shared connectDevices list, where
					// notifyConnectState later looks entries up by token and ip.
					ConnectConfig.connectDevices.add(new DeviceInfo(token));
					LogcatUtil.logMsg("上报成功");
				} else {   //失败
					activity.runOnUiThread(this::connectFailure);
					LogcatUtil.logMsg("上报失败");
				}
				response.close();
			} catch (Exception e) {
				LogcatUtil.logMsg("上报失败:" + e);
				activity.runOnUiThread(this::connectFailure);
			}
		}).start();
	}

	@OnClick({R.id.btn_qr_start, R.id.btn_disconnect, R.id.btn_try, R.id.ll_other_search, R.id.ll_other_code, R.id.ll_other_usb})
	public void onViewClicked(View view) {
		// btn_qr_start and btn_try both open the scanner, so a retry after failure starts the same
		// flow as the first scan.
		switch (view.getId()) {
			case R.id.btn_qr_start:
			case R.id.btn_try:
				activity.toCodeScan();
				break;
			case R.id.ll_other_search:
				activity.changeWifiConnectType(TypeEnum.WIFI_NEARBY_TYPE);
				break;
			case R.id.btn_disconnect:
				// The dialog is shown only if it is not already open; its right button performs
				// the actual reset.
				if (isAlive) {
					if (disconnectDialog != null && !disconnectDialog.isShowing()){
						disconnectDialog.show();
					}
				}
				break;
			case R.id.ll_other_code:
				activity.changeWifiConnectType(TypeEnum.WIFI_CODE_TYPE);
				break;
			case R.id.ll_other_usb:
				activity.changeConnectStateToUSB();
				break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden){
			// Hiding always resets to the start view, so the fragment shows scanning again when it
			// next becomes visible.
			prepareCapture();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs only when the activity reports no saved instance state; otherwise the
		// dialog and timer are left as they are.
		if (activity != null && activity.getSavedInstanceState() == null) {
			if (disconnectDialog != null) {
				if (disconnectDialog.isShowing()) {
					disconnectDialog.dismiss();
				}
				disconnectDialog = null;
			}
			releaseTimer();
		}
	}

	/**
	 * 启动循环，监听是否连接成功
	 * 成功则切换到连接成功状态
	 */
	private void startCheckConnectTimer() {
		// Polling starts only once, and not at all if success or failure is already showing, so
		// repeated "connecting" events do not stack timers.
		boolean isDone = scroll_state_success.getVisibility() == View.VISIBLE ||
						scroll_connect_failure.getVisibility() == View.VISIBLE;
		if (checkTimer == null && !isDone) {
			checkTimer = new Timer();
			checkTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// This runs every 500 ms on the Timer's own thread. It stops once success or
					// failure is showing, and on a live connection it hands connectSuccess to the
					// UI thread before stopping.
					boolean isDone = scroll_state_success.getVisibility() == View.VISIBLE ||
									scroll_connect_failure.getVisibility() == View.VISIBLE;
					if (!isDone) {
						if (ATcpServer.isConnect) {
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
	 * Can be called repeatedly. Once the field is cleared, a later startCheckConnectTimer may
	 * create a new timer.
	 */
	private synchronized void releaseTimer() {
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer = null;
		}
	}
}
