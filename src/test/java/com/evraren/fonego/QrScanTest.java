/*
 * Drives the Wi-Fi screen's QR tab under Robolectric with the main looper paused, so posted work
 * runs only when the test pumps, idles or waits through host. Each setUp registers camera 0,
 * starts AppStart with Wi-Fi on loopback and opens the QR tab. Each test then taps Scan, feeds the
 * scanner a frame with host.showCamera, and checks which activity ends on top and which texts
 * show. The relay test points the app at a desktop relay through the fonego.qr.base system
 * property, which tearDown puts back as it was.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.evraren.fonego.activity.WifiConnectActivity;
import com.github.dfqin.grantor.PermissionActivity;
import com.mobie.lib_qr.ScanCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The QR tab's Scan opens the scanner, the camera's frames are decoded, the text goes back to the tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QrScanTest {
    private final Host host = new Host();
    /**
     * Read when the test instance is made, before any test sets it. Null means the property was
     * unset, and tearDown then clears it instead of setting it.
     */
    private final String base = System.getProperty("fonego.qr.base");
    /**
     * Only the relay test creates one, so tearDown closes it only when it is non-null.
     */
    private desktop.Desktop desktop;

    @Before
    public void setUp() throws Exception {
        host.ports(34500, 34600, 34700, 34800);
        // Registers camera id 0 with Robolectric's camera shadow so the scanner has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        host.wifiOnLoopback().start(AppStart.class);
        // Each tap acts on the screen the previous step opened: first the Wi-Fi entry, then its QR
        // tab.
        host.tap("ll_wifi");
        host.tap("tv_qr");
    }

    @After
    public void tearDown() {
        host.close();
        if (desktop != null) desktop.close();
        if (base == null) System.clearProperty("fonego.qr.base");
        else System.setProperty("fonego.qr.base", base);
    }

    @Test
    public void scannedQrConnectsWithItsToken() throws Exception {
        desktop = new desktop.Desktop();
        // The returned port is where the relay listens. The QR text below is built on the same
        // host and port as the base URL.
        int port = desktop.startRelay(0, 200);
        System.setProperty("fonego.qr.base", "http://127.0.0.1:" + port);
        // awaitReport blocks for up to 20 s, so it runs on another thread while this thread drives
        // the app. supplyAsync's supplier cannot throw checked exceptions, so they are wrapped.
        CompletableFuture<Map<String, Object>> report = CompletableFuture.supplyAsync(() -> {
            try {
                return desktop.awaitReport("abc", 20000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Granted up front so that Scan opens the scanner directly rather than a permission
        // screen.
        host.grant(Manifest.permission.CAMERA);

        host.tap("btn_qr_start");
        assertTrue(host.top() instanceof ScanCodeActivity);
        host.showCamera("http://127.0.0.1:" + port + "/fonego?t=abc");

        assertTrue(host.top() instanceof WifiConnectActivity);
        assertNotNull(host.find("scroll_state_ing"));
        // The report map's t value must be the token carried in the scanned URL's query.
        assertTrue(host.until(report::isDone, 20000));
        assertEquals("abc", report.get().get("t"));
    }

    @Test
    public void emptyFrameKeepsScanningAndForeignQrIsRefused() throws Exception {
        host.grant(Manifest.permission.CAMERA);
        host.tap("btn_qr_start");

        // A null frame has nothing to decode, so the scanner stays on top.
        host.showCamera(null);
        assertTrue(host.top() instanceof ScanCodeActivity);

        host.showCamera("http://127.0.0.1/other?t=1324"); // its data area holds a look-alike finder pattern
        assertTrue(host.top() instanceof WifiConnectActivity);
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.hint_parse_failure)));
        assertNotNull(host.find("scroll_qr_start"));
    }

    @Test
    public void cameraPermissionIsAskedThenSentToSettings() throws Exception {
        // Robolectric's package manager grants the app what its manifest asks for: take the camera out
        PackageInfo app = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        app.requestedPermissions = Arrays.stream(app.requestedPermissions).filter(p -> !p.equals(Manifest.permission.CAMERA)).toArray(String[]::new);

        host.tap("btn_qr_start");
        // With the camera dropped from the requested permissions, Scan first opens the permission
        // library's activity.
        assertTrue(host.top() instanceof PermissionActivity);
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Granting before delivering the result lets the app's check after the result see the
        // camera allowed, as after a real system dialog.
        host.grant(Manifest.permission.CAMERA);
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertTrue(host.top() instanceof ScanCodeActivity);

        // Refused again, so the next Scan tap leads to the settings dialog instead of the scanner.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.top().onBackPressed();
        host.pump();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // Scan's repeat-tap guard
        host.tap("btn_qr_start");
        assertTrue(host.top() instanceof WifiConnectActivity);
        String msg = host.app.getString(R.string.dialog_settings_msg, host.app.getString(R.string.permission_camera));
        assertTrue(host.texts().toString(), host.texts().contains(msg));
        // Asked again after leaving and coming back: the dialog still showing is the one asked, not a second one
        host.leaveAndReturn();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        host.tap("btn_qr_start");
        // Exactly one copy of the settings message may be on screen.
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), msg));
    }
}
