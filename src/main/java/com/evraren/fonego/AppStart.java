/*
 * Serves as the launch screen where the user picks a USB or Wi-Fi connection, and it holds
 * app-wide receivers, a keep-alive service and screen metrics for the activity's lifetime.
 * bindView registers five broadcast receivers, writes the display size into static fields and, on
 * Android 13 and later, asks for notification permission. onResume starts AliveService once. A USB
 * tile tap, or a NotifyUSBConnecting event on some screens, leads into toUSB, which allows one
 * launch per second and is gated by AppConfig.isCanChangeType. onDestroy undoes the registrations,
 * empties the shared device and socket-server lists and stops the service.
 */
package com.evraren.fonego;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.evraren.fonego.activity.USBConnectActivity;
import com.evraren.fonego.activity.WifiConnectActivity;
import com.evraren.fonego.socket.SocketConfig;
import com.evraren.fonego.socket.socket.TransServerRunnable;
import com.mobie.keep.alive.Actions;
import com.mobie.keep.alive.AliveService;
import com.mobie.lib_tool.base.RootBaseActivity;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.EventBusUtil;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.PermissionUtil;
import com.mobie.lib_tool.util.SystemUtil;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppStart extends RootBaseActivity {
    @BindView(R.id.tv_name)
    TextView tvName;
    /**
     * Each receiver handle stays null until bindView assigns it, which is why onDestroy checks
     * each one before unregistering.
     */
    private ServiceStart startReceiver;
    private ServiceStop stopReceiver;
    private BatteryReceiver batteryReceiver;
    private NotificationReceiver receiver;
    private USBBroadCastReceiver usbDiskReceiver;
    /**
     * Holds the last connected flag from a USB_STATE broadcast and is false until one arrives;
     * only notifyStartConnecting reads it, to decide whether to open the USB screen on its own.
     */
    private boolean isUSBConnect = false;
    /**
     * fetchSysInfo fills these during bindView, and they are static so other classes can read them
     * without this activity; they stay zero until then.
     */
    public static int nScreenWidth;//打开屏幕的宽度
    public static int nScreenHeight;//打开屏幕的高度
    public static double fScreenInch;//屏幕对角线尺寸
    /**
     * The handler is created on the main thread along with the activity, so the one-second reset
     * that toUSB posts also runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Guards onResume so the keep-alive service starts once per activity instance, not on every
     * return to the foreground.
     */
    private boolean isStartAlive = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_start;
    }

    @Override
    protected boolean isUseEventBus() {
        return true;
    }

    /**
     * Reacts on the main thread to a USB connection attempt announced through EventBus. The scan
     * port is stored first, so USBConnectActivity has it whichever branch follows. On the Wi-Fi
     * screen the handler only forwards NotifyUSBConnectEnter, and only when switching type is
     * allowed. On the USB screen it does nothing further. On any other screen it opens the USB
     * screen only if the last USB_STATE broadcast reported connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyStartConnecting(EventFunc.NotifyUSBConnecting info) {
        USBConnectActivity.scanServerPort = info.getScanPort();
        if (AppConfig.mTopActivityName.equals("WifiConnectActivity")) {
            if (AppConfig.isCanChangeType)
                EventBusUtil.post(new EventFunc.NotifyUSBConnectEnter());
        } else if (!AppConfig.mTopActivityName.equals("USBConnectActivity")) {
            if (isUSBConnect) {
                toUSB();
            }
        }
    }

    /**
     * Uses tvName, so the view binding must already be in place. The title shows the app name,
     * followed by the version and -Beta when AppConfig.isDebug is set.
     */
    @Override
    protected void bindView() {
        tvName.setText(getResources().getString(R.string.app_name) + (AppConfig.isDebug ? " (" + SystemUtil.getAppVersion() + "-Beta)" : ""));

        // Battery and USB actions come from the system, so they use plain registration; the custom
        // actions below go through registerExported.
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, batteryFilter);

        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction("com.aoko.notify");
        receiver = new NotificationReceiver();
        registerExported(receiver, notifyFilter);

        IntentFilter startFilter = new IntentFilter();
        startFilter.addAction("com.evraren.fonego.start");
        startReceiver = new ServiceStart();
        registerExported(startReceiver, startFilter);

        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction("com.evraren.fonego.stop");
        // Unplugging power reaches the same receiver as the explicit stop action.
        stopFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        stopReceiver = new ServiceStop();
        registerExported(stopReceiver, stopFilter);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // hidden UsbManager.ACTION_USB_STATE
        usbFilter.addAction("android.hardware.usb.action.USB_STATE");
        // Attach and detach actions are also delivered, but USBBroadCastReceiver acts only on
        // USB_STATE.
        usbDiskReceiver = new USBBroadCastReceiver();
        registerReceiver(usbDiskReceiver, usbFilter);
        // Fills the static screen fields once each time this activity is created.
        fetchSysInfo();

        // Only API 33 and later treat POST_NOTIFICATIONS as a runtime permission, so the check is
        // skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtil.checkPermission(AppStart.this, Manifest.permission.POST_NOTIFICATIONS))
            PermissionUtil.requestPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, null);
    }

    /**
     * The desktop sends its own actions over adb, from another app's uid: Android 13 and later must
     * be told that these receivers are exported, and from 14 refuse them unflagged.
     */
    private void registerExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isStartAlive) {
            isStartAlive = true;
            toAlive();
        }
    }

    /**
     * From Android 8, starting the service this way requires startForegroundService, which obliges
     * AliveService to call startForeground soon after; older versions use startService. The START
     * action name tells the service which command it is receiving.
     */
    private void toAlive() {
        Intent service = new Intent(this, AliveService.class);
        service.setAction(Actions.START.name());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    /**
     * A missing connected extra reads as false through getBoolean, so isUSBConnect then becomes
     * false.
     */
    private class USBBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("android.hardware.usb.action.USB_STATE")) {
                isUSBConnect = Objects.requireNonNull(intent.getExtras()).getBoolean("connected");
            }
        }
    }

    /**
     * Derives the diagonal in inches from pixel size divided by densityDpi. For example, 1080x2340
     * px at 440 dpi gives 1080/440 ≈ 2.455 and 2340/440 ≈ 5.318. Their squares are 6.025 and
     * 28.283, which sum to 34.308, and the square root is about 5.86 inches.
     */
    private void fetchSysInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        double x = Math.pow((double) nScreenWidth / dm.densityDpi, 2);
        double y = Math.pow((double) nScreenHeight / dm.densityDpi, 2);
        fScreenInch = Math.sqrt(x + y);
    }

    /**
     * Returns the license and privacy text as one string, built by joining three constant parts in
     * order, so every call gives the same result.
     */
    public static String license() {
        String pre = "End-User License Agreement (EULA)\n\n" +
                "LICENSES: Shareware\n\n" +
                "IMPORTANT--READ CAREFULLY\n" +
                "This is a legal agreement between you, the end user, and Brightline Labs, the developer of the program (\"Brightline\"), " +
                "regarding your use of Brightline products (\"Software\"). By installing the Software, you agree to be bound by the terms of this agreement.\n\n" +
                "SOFTWARE PRODUCT LICENSE\n" +
                "The SOFTWARE PRODUCT is protected by copyright laws and international copyright treaties, " +
                "as well as other intellectual property laws and treaties. The SOFTWARE PRODUCT is licensed, not sold.\n" +
                "1. GRANT OF LICENSE\n" +
                "This EULA grants you the following rights with respect to the SOFTWARE PRODUCT:\n" +
                "Once registered, you are granted a revocable, personal, non-exclusive and nontransferable " +
                "license to install and activate the Software on only one computer for your personal and non-commercial use. " +
                "You may not make the Software available on a network, or in any way provide the Software to multiple users, " +
                "unless you have first purchased at least a MULTI-USER license from Brightline Labs.\n" +
                "2. COPYRIGHT\n" +
                "All title and copyrights in and to the SOFTWARE PRODUCT (including but not limited to any images, photographs, animations, " +
                "video, audio, music, and text incorporated into the SOFTWARE PRODUCT), the accompanying printed materials, " +
                "and any copies of the SOFTWARE PRODUCT are owned by Brightline Labs or its suppliers. " +
                "The SOFTWARE PRODUCT is protected by copyright laws and international treaty provisions. " +
                "Therefore, you must treat the SOFTWARE PRODUCT like any other copyrighted material, " +
                "and may not remove or conceal any proprietary notices, labels or marks from the Software.\n" +
                "3. RESTRICTIONS\n" +
                "You may not, and you may not permit others to (a) reverse engineer, decompile, decode, decrypt, " +
                "disassemble, or in any way derive source code from the object code portions of the SOFTWARE PRODUCT, " +
                "except and only to the extent that such activity is expressly permitted by applicable law notwithstanding this limitation; " +
                "(b) modify, distribute, or create derivative works of the SOFTWARE PRODUCT; (c) copy (other than one back-up copy), " +
                "distribute, publicly display, transmit, sell, rent, lease or otherwise exploit the SOFTWARE PRODUCT.\n" +
                "4. DESCRIPTION OF OTHER RIGHTS AND LIMITATIONS.\n" +
                "- COVER CD.\n" +
                "The reproduction and distribution of Brightline Labs (evaluation copy only) in various Cover CDs published by associated magazines are allowed. However a copy of magazine with CD is required to be sent to Brightline Labs.\n" +
                "- TERM\n" +
                "This License is effective until terminated. You may terminate it at any time by destroying the SOFTWARE PRODUCT, together with all copies thereof. This License will also terminate if you fail to comply with any term or condition of this Agreement. Upon such termination, you agree to destroy the SOFTWARE PRODUCT, together with all copies thereof.\n\n";

        String middle = "LIMITED WARRANTY\n" +
                "NO WARRANTIES\n" +
                "Brightline Labs expressly disclaims any warranty for the SOFTWARE PRODUCT. The SOFTWARE PRODUCT and any related documentation is provided \"as is\" without warranty of any kind, either express or implied, including, without limitation, the implied warranties or merchantability, fitness for a particular purpose, or non-infringement. The entire risk arising out of use or performance of the SOFTWARE PRODUCT remains with you.\n" +
                "SEVERABILITY\n" +
                "In the event that any provision of this Agreement is declared invalid or void by statute or judicial decision, the parties agree that all other provisions not declared invalid or void shall remain in full force and effect. \n\n" +
                "NO LIABILITY FOR DAMAGES\n" +
                "In no event shall Brightline Labs or its suppliers be liable for any damages whatsoever (including, without limitation, damages for loss of business profits, business interruption, loss of business information, or any other pecuniary loss) arising out of the use of or inability to use this Brightline product, even if Brightline Labs has been advised of the possibility of such damages.\n";

        String end = "MISCELLANEOUS\n" +
                "1. Brightline Labs does not allow you to utilize our SOFTWARE PRODUCT to do anything that violates the local law. If you utilize our SOFTWARE PRODUCT to do the illegal activity, the consequent result shall be on your own responsibility. If you disagree with this item, please don't install and/or use the SOFTWARE PRODUCT.\n" +
                "2. The final interpretation is left to our discretion. Should you have any questions concerning this EULA, or if you desire to contact Brightline Labs for any reason, please write to support@brightline.example.\n\n" +
                "PRIVACY STATEMENT\n" +
                "Please note and agree as follows: \"users privacy\" is defined as User Name, Address, Phone Number and personal information, while privacy excludes the personal information (includes but not limits objective data generates from using and improving App).\n" +
                "Brightline Labs respects and protects users privacy, and will not share, sell, use or disclose your personal information to any third-parties, unless your written agreement under related law and regulation. \n" +
                "Under the following conditions, Brightline Labs will disclose users' personal information based on the user's will or the laws. Users themselves will be responsible for the resulting problems.\n" +
                "1. Obtain user's prior authorization;\n" +
                "2. Reveal the user's personal information to offer products and services requested by the user;\n" +
                "3. According to relevant laws, regulations or requirements of the relevant government agencies;\n" +
                "4. To protect Brightline Labs Legitimate rights and interests;\n" +
                "5. The user violates the provisions of Brightline Labs Terms of Service or any other products and services of use;\n" +
                "Adolescents may not use the services provided by Brightline Labs to browse the content of any illegal, obscene, pornographic and other violations of public order and morals.\n\n" +
                "OTHER TERMS\n" +
                "Brightline Labs holds right to modify this agreement without notification, according to the change of related law, regulation and business strategy. The modified version will be released on our site. If you disagree with any terms in this agreement, please terminate to use the SOFTWARE PRODUCT; your continued use is deemed to accept this agreement. \n" +
                "Brightline Labs has the power to make the final interpretation and revision of this agreement to the maximum extent permitted by law.\n";

        return pre + middle + end;
    }

    /**
     * Handles both entry tiles; these ids must match the ones wired up in AppStart_ViewBinding.
     */
    @OnClick({R.id.ll_usb, R.id.ll_wifi})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_usb:
                // A manual USB tap resets any port left by an earlier NotifyUSBConnecting event
                // before the USB screen opens.
                USBConnectActivity.scanServerPort = 0;
                toUSB();
                break;
            case R.id.ll_wifi:
                toWifi();
                break;
        }
    }

    /**
     * Throttle flag for toUSB; true means a launch may go ahead.
     */
    private boolean isCanSkip = true;

    /**
     * Lets at most one attempt through per second: the flag drops at once, and a delayed task
     * restores it after 1000 ms. The window starts even when isCanChangeType blocks the launch, so
     * a second call within that second is ignored either way.
     */
    private void toUSB() {
        if (isCanSkip) {
            isCanSkip = false;
            handler.postDelayed(() -> isCanSkip = true, 1000);
            if (!AppConfig.isCanChangeType) {
                return;
            }
            Intent intent = new Intent(this, USBConnectActivity.class);
            startActivity(intent);
        }
    }

    private void toWifi() {
        Intent intent = new Intent(this, WifiConnectActivity.class);
        startActivity(intent);
    }

    /**
     * Unregisters each receiver registered in bindView, empties the shared device list, calls exit
     * on the server runnables and clears their list, then stops AliveService before calling
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
        }
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (usbDiskReceiver != null) {
            unregisterReceiver(usbDiskReceiver);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (ConnectConfig.connectDevices != null && ConnectConfig.connectDevices.size() > 0) {
            ConnectConfig.connectDevices.clear();
        }
        if (SocketConfig.serverRunnables != null && SocketConfig.serverRunnables.size() > 0) {
            // exit is called on each non-null entry before the list is emptied; null entries are
            // skipped.
            for (TransServerRunnable s : SocketConfig.serverRunnables) {
                if (s != null) s.exit();
            }
            SocketConfig.serverRunnables.clear();
        }
        stopService(new Intent(AppStart.this, AliveService.class));
        super.onDestroy();
    }
}
