/*
 * Checks AppStart's first launch and its shutdown, and how a recreated USB screen routes back to
 * AppStart. The first test strips the notification permission and answers the permission screen.
 * It then checks the keep-alive foreground service and its single notification, and that the USB
 * entry is ignored while AppConfig.isCanChangeType is false. Finishing AppStart with a paired
 * device and a live transfer socket must empty the ConnectConfig and SocketConfig lists, stop the
 * service and remove the notification. The second test recreates USBConnectActivity from saved
 * state, with and without MobieTool.launchClass set. Static fields the tests change are captured
 * per test instance and reset in tearDown.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.evraren.fonego.activity.USBConnectActivity;
import com.evraren.fonego.socket.SocketConfig;
import com.evraren.fonego.socket.socket.TransServerRunnable;
import com.github.dfqin.grantor.PermissionActivity;
import com.mobie.keep.alive.AliveService;
import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartScreenTest {
    private final Host host = new Host();
    /**
     * JUnit builds a new instance for each test, so these hold the static values as they were
     * before that test changes them.
     */
    private final Class<?> launchClass = MobieTool.launchClass;
    private final boolean debug = AppConfig.isDebug;

    @Before
    public void setUp() {
        host.ports(35500, 35600, 35700, 35800);
    }

    @After
    public void tearDown() {
        host.close();
        AppConfig.isDebug = debug;
        // Reset to true whatever the test left, since the first test sets it false and then true
        // again.
        AppConfig.isCanChangeType = true;
        MobieTool.launchClass = launchClass;
    }

    @Test
    public void startScreenKeepsAliveAsksForNotificationsAndCleansUpOnClose() throws Exception {
        AppConfig.isDebug = true;
        // A new user has not allowed notifications yet; Robolectric's package manager grants the app whatever it requests
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !p.equals(Manifest.permission.POST_NOTIFICATIONS)).toArray(String[]::new);
        AppStart start = host.wifiOnLoopback().start(AppStart.class);
        assertEquals("FoneGo (1.0.0-Beta)", ((TextView) start.findViewById(R.id.tv_name)).getText().toString());

        // With POST_NOTIFICATIONS no longer requested, starting AppStart leaves the permission
        // library's activity on top, asking for that one permission.
        Activity ask = host.top();
        assertTrue(ask instanceof PermissionActivity);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // The grant comes before the result so the app's follow-up check sees notifications
        // allowed.
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        // After the answer, the same AppStart instance is back on top, not a new one.
        assertSame(start, host.top());

        Service alive = host.service(AliveService.class);
        Notification notification = shadowOf(alive).getLastForegroundNotification();
        assertEquals("FoneGo is running", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Only the keep-alive service's notification is posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // No USB screen while a connection holds the type
        AppConfig.isCanChangeType = false;
        // While isCanChangeType is false the USB entry does nothing, and AppStart stays on top.
        host.tap("ll_usb");
        assertSame(start, host.top());
        host.run(1100);
        AppConfig.isCanChangeType = true;
        host.tap("ll_usb");
        assertTrue(host.top() instanceof USBConnectActivity);
        host.tap("fl_back");

        // Closing with a paired device and a transfer running
        ConnectConfig.connectDevices.add(new DeviceInfo("PC-1"));
        // A real loopback connection: the server accepts one pending connection on a free port.
        // The client socket plays the desktop, and the accepted socket is the phone's end handed
        // to TransServerRunnable.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket desktop = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket phone = server.accept()) {
            SocketConfig.serverRunnables.add(new TransServerRunnable(phone));
            // Finishing AppStart starts the cleanup, and pump runs the work it posts. After that
            // the phone's socket must be closed.
            start.finish();
            host.pump();
            assertTrue(phone.isClosed());
        }
        // Checked after try-with-resources has closed the sockets: both static lists are emptied,
        // and the service is gone along with its foreground notification.
        assertTrue(SocketConfig.serverRunnables.isEmpty());
        assertTrue(ConnectConfig.connectDevices.isEmpty());
        assertNull(host.service(AliveService.class));
        assertTrue(shadowOf(alive).isForegroundStopped());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void recreatedScreenRestartsFromLaunchClassOrLaunchIntent() {
        // A non-null saved-state bundle makes this a recreated activity. It finishes itself and
        // starts AppStart, with launchClass as the test found it.
        ActivityController<USBConnectActivity> first = Robolectric.buildActivity(USBConnectActivity.class).setup(new Bundle());
        // getNextStartedActivity consumes the intent, so the later call sees only the second
        // activity's start.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppStart.class.getName(), next.getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        // With no launch class, the activity falls back to a MAIN intent for AppStart that carries
        // FLAG_ACTIVITY_CLEAR_TOP.
        MobieTool.launchClass = null;
        ActivityController<USBConnectActivity> second = Robolectric.buildActivity(USBConnectActivity.class).setup(new Bundle());
        next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals(AppStart.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(second.get().isFinishing());
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }
}
