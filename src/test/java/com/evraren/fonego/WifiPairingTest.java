/*
 * Pairs the app over Wi-Fi with desktop.Desktop acting as the PC on loopback. The paths covered
 * are the Nearby list, the four-digit code, a scanned QR code reported to a relay, and the
 * rejected-token, timeout and disconnect cases. Each setUp gives the app a fresh command port,
 * sets the LAN broadcast property, starts AppStart and opens the Wi-Fi screen. The desktop's
 * blocking calls run on bg through answer, which waits for the phone's DeviceInfo, sends CONN with
 * the token and optionally holds the presence link. Meanwhile the test thread drives the UI and
 * later collects the future with done. tearDown closes the app, every Desktop and the pool, and
 * restores both system properties.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobie.lib_tool.config.AppConfig;
import com.mobie.lib_tool.config.ConnectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import desktop.Desktop;

/** Wi-Fi pairing: the app under Robolectric, stubs/desktop playing the desktop over loopback. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(instrumentedPackages = "com.evraren.fonego.fragment") // so their System.currentTimeMillis() follows Robolectric's clock
public class WifiPairingTest {
    /** A closed command server leaves its port in TIME_WAIT, where WsServer cannot bind again: each test takes its own. */
    private static int wsPort = 31599;
    private final Host host = new Host();
    /**
     * Runs the desktop side's blocking calls so the test thread stays free to advance the paused
     * looper. shutdownNow in tearDown interrupts any call still waiting.
     */
    private final ExecutorService bg = Executors.newCachedThreadPool();
    /**
     * Every Desktop made by desktop() is kept here so tearDown can close it.
     */
    private final List<Desktop> desktops = new ArrayList<>();
    private final String broadcast = System.getProperty("fonego.lan.broadcast"), qrBase = System.getProperty("fonego.qr.base");

    @Before
    public void setUp() throws Exception {
        // wsPort is static and drops by 3 per test: 31596 for the first test run, 31593 for the
        // second, and so on. That way no test reuses a port a previous test left behind.
        host.ports(wsPort -= 3, 31600, 31700, 31800);
        // Set before AppStart starts. tearDown puts back the value read at construction.
        System.setProperty("fonego.lan.broadcast", "127.0.0.2");
        host.wifiOnLoopback().start(AppStart.class);
        host.tap("ll_wifi");
    }

    @After
    public void tearDown() {
        host.close();
        desktops.forEach(Desktop::close);
        bg.shutdownNow();
        restore("fonego.lan.broadcast", broadcast);
        restore("fonego.qr.base", qrBase);
    }

    @Test
    public void nearbyListsEachPcOnceAndPairsWithTheTappedOne() throws Exception {
        host.tap("btn_nearby_start");
        assertNotNull(host.find("tv_scaning_hint"));
        Desktop d = desktop();
        d.startAnnouncing();
        // The announced PC shows as a row carrying the desktop's name.
        assertTrue(host.until(() -> host.find("tv_device_name") != null, 10000));
        assertEquals(d.name, ((TextView) host.find("tv_device_name")).getText().toString());
        d.stopAnnouncing();
        // Datagrams the list must not take: one carrying the phone's own device id, and one from
        // an Android device.
        udp("{\"deviceId\":\"" + ConnectConfig.OWNER_DEVICE_UUID + "\",\"deviceName\":\"me\",\"platform\":\"PC\"}");
        udp("{\"deviceId\":\"M-1\",\"deviceName\":\"a phone\",\"platform\":\"Android\"}");
        d.announce(false);
        host.run(200);
        d.announce(true);
        // With announcements stopped, the list must drain to no rows. Any row left came from the
        // datagrams or announcements sent in between.
        assertTrue("the phone itself, a non-PC or a repeat was listed", host.until(() -> rows() == 0, 5000));

        d.startAnnouncing();
        assertTrue(host.until(() -> host.find("tv_device_name") != null, 10000));
        // Set up before the tap so the desktop is already waiting when the phone reports itself.
        // No presence link is held yet.
        Future<Map<String, Object>> info = answer(d, () -> d.awaitPhone(d.id, 20000), d.id, false);
        host.tap("tv_device_name");
        d.stopAnnouncing();
        assertEquals(ConnectConfig.OWNER_DEVICE_UUID, done(info).get("deviceId"));
        host.run(1000);
        assertNotNull("CONN alone shows no connected panel", host.find("scroll_state_ing"));
        // The connected panel shows only once the desktop holds the presence link on FONE_PORT.
        d.holdPresence("127.0.0.1", ConnectConfig.FONE_PORT);
        connected();
    }

    @Test
    public void aTokenNotPendingIsRejectedAndTryAgainReturnsToStart() throws Exception {
        Desktop d = desktop();
        // A token the phone never set pending is refused with code 1, which the parsed reply holds
        // as the Double 1.0.
        Map<String, Object> r = Desktop.body(Desktop.parse(done(bg.submit(() -> d.connect("127.0.0.1", ConnectConfig.WS_PORT, "nope")))));
        assertEquals("reject", r.get("subcmd"));
        assertEquals(1.0, r.get("code"));
        assertTrue(host.until(() -> host.find("scroll_state_failure") != null, 5000));
        host.tap("btn_try");
        assertNotNull(host.find("ll_start"));
    }

    @Test
    public void aFourDigitCodeIsAnnouncedAndPairs() throws Exception {
        host.tap("tv_code");
        // Two digits are too few for a code, so Start shows the format hint.
        type("12");
        host.tap("btn_code_start");
        // the start panel's own line, and the snackbar
        assertEquals(2, Collections.frequency(host.texts(), host.app.getString(R.string.code_format_hint)));
        pairByCode(desktop(), "1234");
    }

    @Test
    public void aScannedQrIsReportedToTheRelayAndPairs() throws Exception {
        Desktop d = desktop();
        // The relay listens on the port startRelay returns, and the phone reports QR scans to that
        // base URL.
        System.setProperty("fonego.qr.base", "http://127.0.0.1:" + d.startRelay(0, 200));
        Future<Map<String, Object>> report = answer(d, () -> d.awaitReport("tok", 20000), "tok", true);
        scan(d.qrText("tok"));
        connected();
        assertEquals(ConnectConfig.OWNER_DEVICE_UUID, done(report).get("deviceId"));
    }

    @Test
    public void aRefusedReportFailsAndAForeignQrIsNotTaken() throws Exception {
        Desktop d = desktop();
        // The same relay setup with 500 in place of 200 makes the report fail, and the phone shows
        // the failure panel.
        System.setProperty("fonego.qr.base", "http://127.0.0.1:" + d.startRelay(0, 500));
        scan(d.qrText("tok"));
        assertTrue(host.until(() -> host.find("scroll_state_failure") != null, 20000));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the scanner opens at most once in 1.5 s
        // A URL outside the relay base is refused with the parse-failure hint. scan goes through
        // Try again here, because the failure panel is showing.
        scan("http://127.0.0.1/other?t=tok");
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.hint_parse_failure)));
    }

    @Test
    public void disconnectReturnsTheTabToItsStartAndClosesTheLinks() throws Exception {
        host.tap("tv_code");
        Desktop d = desktop();
        pairByCode(d, "1234");
        // Disconnect asks first and tv_right confirms. The tab then returns to its start with the
        // desktop's link closed and the connection type free to change again.
        host.tap("btn_disconnect");
        host.tap("tv_right");
        backAtStart(d);
        assertTrue(AppConfig.isCanChangeType);

        pairByCode(d, "5678");
        // This time the desktop drops the connection itself.
        d.disconnect();
        backAtStart(d);

        // Connected without a presence link, the phone is still connecting when the QR tab is
        // tapped, so it asks with the connect_from_wifi message. Confirming moves to the QR start
        // panel and drops the desktop's link.
        Future<Map<String, Object>> info = answer(d, () -> d.awaitPhone("4321", 20000), "4321", false);
        type("4321");
        done(info);
        host.tap("tv_qr");
        assertTrue(host.texts().contains(host.app.getString(R.string.connect_from_wifi)));
        assertNotNull(host.find("scroll_state_ing"));
        host.tap("tv_right");
        assertNotNull(host.find("scroll_qr_start"));
        assertTrue(host.until(() -> !d.linked(), 5000));

        host.tap("tv_code");
        pairByCode(d, "2468");
        // Losing the active network returns the tab to its start, and the command server stops
        // listening on WS_PORT.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        backAtStart(d);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", ConnectConfig.WS_PORT).close());
    }

    @Test
    public void noConnWithinThirtySecondsShowsTheFailurePanel() throws Exception {
        host.tap("tv_code");
        type("1234");
        // Still connecting after 29 s of looper time, and failed after one more second.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNotNull(host.find("scroll_state_ing"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(host.find("scroll_state_failure"));
    }

    private Desktop desktop() throws Exception {
        // Gives the desktop's waits a 20 s limit.
        Desktop d = new Desktop().timeout(20000);
        desktops.add(d);
        return d;
    }

    /** The desktop, once the phone has told it its DeviceInfo: CONN wifi with t, then the presence link if asked. */
    private Future<Map<String, Object>> answer(Desktop d, Callable<Map<String, Object>> phoneInfo, String t, boolean presence) {
        return bg.submit(() -> {
            Map<String, Object> info = phoneInfo.call();
            // Connects to the address and WebSocket port the phone put in its DeviceInfo, sending
            // t as the token.
            String ip = (String) info.get("ip"), answer = d.connect(ip, Desktop.num(info, "wsPort"), t);
            // The raw answer is the assertion message, so a reject shows its full reply.
            assertEquals(answer, "accept", Desktop.body(Desktop.parse(answer)).get("subcmd"));
            if (presence) d.holdPresence(ip, Desktop.num(info, "fonePort"));
            return info;
        });
    }

    private void pairByCode(Desktop d, String code) throws Exception {
        Future<Map<String, Object>> info = answer(d, () -> d.awaitPhone(code, 20000), code, true);
        type(code);
        assertNotNull(host.find("scroll_state_ing"));
        connected();
        assertEquals(ConnectConfig.OWNER_DEVICE_UUID, done(info).get("deviceId"));
    }

    private void backAtStart(Desktop d) throws Exception {
        assertTrue(host.texts().toString(), host.until(() -> host.find("scroll_code_start") != null, 5000));
        assertTrue(host.until(() -> !d.linked(), 5000));
    }

    private <T> T done(Future<T> f) throws Exception {
        // Waits up to 25 s while letting the app run. get with 1 ms then throws TimeoutException
        // for a stuck future instead of blocking, and an ExecutionException carries any assertion
        // that failed inside answer.
        host.until(f::isDone, 25000);
        return f.get(1, TimeUnit.MILLISECONDS);
    }

    private void connected() throws InterruptedException {
        assertTrue(host.texts().toString(), host.until(() -> host.find("scroll_state_success") != null, 20000));
    }

    private void type(String code) {
        ((TextView) host.find("view_code")).setText(code);
        host.pump();
    }

    private int rows() {
        return ((RecyclerView) host.find("rlv_device")).getAdapter().getItemCount();
    }

    /** Opens the QR tab's scanner (or Try again's) and shows the camera a QR code of text. */
    private void scan(String text) throws Exception {
        host.grant(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A visible Try again means the failure panel is up, and its button opens the scanner.
        // Otherwise the QR tab's Scan button does.
        if (host.find("btn_try") != null) {
            host.tap("btn_try");
        } else {
            host.tap("tv_qr");
            host.tap("btn_qr_start");
        }
        host.showCamera(text);
    }

    /** A discovery datagram as another host on the LAN would send it. */
    private static void udp(String json) throws Exception {
        byte[] data = json.getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), Desktop.LAN_PORT));
        }
        Thread.sleep(200);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
