/*
 * Drives the Wi-Fi connect screen from AppStart under Robolectric with a paused looper. The tests
 * check three things: the foreground TransService and its transfer server on
 * ConnectConfig.SOCKET_PORT, the one-time Huawei settings hint, and the owner device values in
 * ConnectConfig that a desktop peer receives after pairing by code. Every test opens the screen by
 * tapping ll_wifi on the shared host. Build.BRAND and the fonego.lan.broadcast property are
 * global, so tearDown puts back the values captured when the instance was built.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.evraren.fonego.activity.WifiConnectActivity;
import com.evraren.fonego.socket.socket.service.TransService;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.SharedPrefencedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import desktop.Desktop;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WifiScreenTest {
    private final Host host = new Host();
    /**
     * Captured per instance so tearDown can undo changes; a null broadcast means the property was
     * unset, and it must be cleared again rather than set.
     */
    private final String brand = Build.BRAND, broadcast = System.getProperty("fonego.lan.broadcast");

    @Before
    public void setUp() throws Exception {
        host.ports(35500, 35600, 35700, 35800);
        host.wifiOnLoopback().start(AppStart.class);
    }

    @After
    public void tearDown() {
        host.close();
        ShadowBuild.setBrand(brand);
        if (broadcast == null) System.clearProperty("fonego.lan.broadcast");
        else System.setProperty("fonego.lan.broadcast", broadcast);
    }

    /**
     * A successful loopback connect means something accepts on SOCKET_PORT. Any IOException, such
     * as a refused connection, counts as down. The probe socket is closed at once by
     * try-with-resources.
     */
    private static boolean transferServerUp() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), ConnectConfig.SOCKET_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void wifiScreenRunsTransServiceInForegroundUntilItCloses() throws Exception {
        host.tap("ll_wifi");
        Service trans = host.service(TransService.class);
        Notification notification = shadowOf(trans).getLastForegroundNotification();
        assertEquals(R.layout.view_notify_background, notification.contentView.getLayoutId());
        View view = notification.contentView.apply(host.app, null);
        assertEquals("FoneGo", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(host.app.getString(R.string.str_notify_service), ((TextView) view.findViewById(R.id.tv_msg)).getText().toString());
        // The server may come up after the service starts, so the test allows up to 3000 ms for it
        // to accept.
        assertTrue(host.until(WifiScreenTest::transferServerUp, 3000));
        // The service must not stop itself within 500 ms while the screen is still open.
        assertFalse(host.until(() -> shadowOf(trans).isStoppedBySelf(), 500));

        // Leaving the screen must unbind the service, drop its foreground state and free the port.
        host.tap("fl_back");
        assertNull(host.service(TransService.class));
        assertTrue(shadowOf(trans).isForegroundStopped());
        assertFalse(transferServerUp());
    }

    @Test
    public void huaweiHintShowsUntilItsButtonOpensTheAppSettings() throws Exception {
        // Forces the Huawei branch; tearDown restores the real brand.
        ShadowBuild.setBrand("HUAWEI");
        host.tap("ll_wifi");
        WifiConnectActivity wifi = (WifiConnectActivity) host.top();
        wifi.hwHintShow();
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.hw_hint_title)));
        host.tap("tv_right");
        assertNull(host.find("tv_right"));
        // Tapping the hint's button stores KEY_HW_ALREADY_SHOW and opens this package's app
        // details settings.
        assertTrue(SharedPrefencedUtil.getBoolean(host.app, "KEY_HW_ALREADY_SHOW", false));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.systemScreens.get(0).getAction());
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), host.systemScreens.get(0).getData());

        // With the flag stored, a second call must not show the hint again.
        wifi.hwHintShow();
        assertNull(host.find("tv_right"));
    }

    @Test
    public void deviceAttrsComeFromWifiStayAcrossLaunchesAndTheCodeCarriesThem() throws Exception {
        host.tap("ll_wifi");
        assertEquals("127.0.0.1", ConnectConfig.OWNER_DEVICE_IP);
        assertEquals(Build.MODEL, ConnectConfig.OWNER_DEVICE_NAME);
        String uuid = ConnectConfig.OWNER_DEVICE_UUID;
        assertNotNull(uuid);
        host.tap("fl_back");
        // Clearing the static field mimics a new process, so the equal UUID that comes back must
        // be kept outside that field.
        ConnectConfig.OWNER_DEVICE_UUID = null; // as in a new launch
        host.tap("ll_wifi");
        assertEquals(uuid, ConnectConfig.OWNER_DEVICE_UUID);

        System.setProperty("fonego.lan.broadcast", "127.0.0.2");
        Desktop desktop = new Desktop();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // awaitPhone blocks on its UDP socket, so it runs on another thread while this thread
            // types the code. It returns only a reply whose t is "4817".
            Future<Map<String, Object>> phone = executor.submit(() -> desktop.awaitPhone("4817", 15000));
            host.tap("tv_code");
            ((TextView) host.find("view_code")).setText("4817");
            host.pump();
            assertTrue(host.until(phone::isDone, 15000));
            // The reply carries the loopback IP and the UUID kept across launches.
            assertEquals("127.0.0.1", phone.get().get("ip"));
            assertEquals(uuid, phone.get().get("deviceId"));
        } finally {
            // Closing frees the desktop's UDP port, and shutdownNow interrupts the wait if it is
            // still running.
            desktop.close();
            executor.shutdownNow();
        }
    }
}
