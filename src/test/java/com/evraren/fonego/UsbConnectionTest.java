/*
 * Exercises the USB path by sending the broadcasts the desktop and the system would send, then
 * talking to the phone's ports over real loopback sockets. connecting starts AppStart, reports USB
 * attached and sends the start broadcast, which must open USBConnectActivity on its connecting
 * panel. link then opens the presence socket on ConnectConfig.FONE_PORT and waits for the
 * connected panel. The tests check the 30 s timeout, the WebSocket SCAN and CONN exchange on the
 * broadcast's port, and link drops on stop and on power loss. They also check the dialogs shown on
 * back and on a start broadcast over the Wi-Fi screen. The main looper is paused, so time moves
 * only through host calls.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.evraren.fonego.activity.USBConnectActivity;
import com.evraren.fonego.activity.WifiConnectActivity;
import com.mobie.lib_tool.config.ConnectConfig;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The desktop's USB start/stop broadcasts, the USB screen's panels, the scan over the USB port. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UsbConnectionTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        host.ports(33500, 33600, 33700, 33800);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Picks the putExtra overload by the value's runtime type. A null value adds no extra, which
     * the stop and power broadcasts rely on. Types other than Boolean, Integer and String are
     * dropped.
     */
    private void broadcast(String action, String key, Object value) {
        Intent intent = new Intent(action);
        if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        if (value instanceof String) intent.putExtra(key, (String) value);
        host.broadcast(intent);
    }

    /** AppStart on top, USB reported connected, then the desktop's start broadcast with scan port p. */
    private void connecting(int p) throws Exception {
        host.wifiOnLoopback().start(AppStart.class);
        broadcast("android.hardware.usb.action.USB_STATE", "connected", true);
        broadcast("com.evraren.fonego.start", "port", p);
        assertTrue(host.top() instanceof USBConnectActivity);
        assertNotNull(host.texts().toString(), host.find("scroll_state_ing"));
    }

    /** A TCP connection to a phone port, retried while the server is still starting. */
    private Socket open(int port) throws Exception {
        // Up to 102 attempts. A failure with i above 100 rethrows, and each earlier failure
        // advances the host 50 ms, about 5 s in all. Any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i > 100) throw e;
                host.run(50);
            }
        }
    }

    /** The desktop's presence link to FONE_PORT, held until the connected panel shows. */
    private Socket link() throws Exception {
        // Returned still open: the caller either closes it or checks that it gets dropped.
        Socket link = open(ConnectConfig.FONE_PORT);
        assertTrue(host.until(() -> host.find("scroll_state_success") != null, 5000));
        return link;
    }

    private static void assertDropped(Socket link) throws Exception {
        // read returns -1 at end of stream once the phone closes its side. The timeout turns a
        // link that stays up into a SocketTimeoutException instead of a hang.
        link.setSoTimeout(5000);
        assertEquals(-1, link.getInputStream().read());
    }

    @Test
    public void startBroadcastOpensUsbScreenThatShowsTheLink() throws Exception {
        connecting(33650);
        // Connecting and closing at once only shows that the scan port from the broadcast is
        // listening.
        open(33650).close();
        link().close();
    }

    @Test
    public void noLinkWithin30SecondsShowsFailureAndTryAgainReturnsToGuidance() throws Exception {
        connecting(33651);
        // Still connecting after 29 s and failed by 32 s, so the failure panel appears around the
        // 30 s mark.
        host.run(29000);
        assertNotNull(host.find("scroll_state_ing"));
        assertTrue(host.until(() -> host.find("scroll_state_failure") != null, 3000));
        host.tap("btn_try");
        assertNotNull(host.find("scroll_guidance"));
    }

    @Test
    public void scanOverUsbPortAnswersTokenAndUploadsOnlyForThatToken() throws Exception {
        connecting(33652);
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:33652")) {
            @Override public void onOpen(ServerHandshake h) { }
            // Messages equal to "0" are skipped, so the queue holds only the replies the test
            // polls for.
            @Override public void onMessage(String m) { if (!"0".equals(m)) in.add(m); }
            // A closed connection is queued as the marker "closed", so the close can be awaited
            // with poll like any reply.
            @Override public void onClose(int code, String reason, boolean remote) { in.add("closed"); }
            @Override public void onError(Exception e) { }
        };
        assertTrue(ws.connectBlocking(5, TimeUnit.SECONDS));
        ws.send("{\"cmd\":\"CONN\",\"request\":\"wifi\"}"); // unreadable: fails alone
        // An empty types list still gets a start reply carrying the port and the token that a
        // later CONN must match.
        ws.send("{\"cmd\":\"SCAN\",\"request\":{\"subcmd\":\"start\",\"types\":[]}}");
        Map<String, Object> scan = body(in.poll(5, TimeUnit.SECONDS));
        assertEquals("start", scan.get("subcmd"));
        assertEquals(33652, ((Number) scan.get("port")).intValue());

        // A wrong token is accepted, but nothing follows within 500 ms and no data sender is set.
        ws.send("{\"cmd\":\"CONN\",\"request\":{\"subcmd\":\"wifi\",\"token\":\"wrong\"}}");
        assertEquals("accept", body(in.poll(5, TimeUnit.SECONDS)).get("subcmd"));
        assertNull(in.poll(500, TimeUnit.MILLISECONDS));
        assertNull(ConnectConfig.dataSender);

        // With the token from the scan reply, the phone answers accept then end, and sets
        // ConnectConfig.dataSender.
        ws.send("{\"cmd\":\"CONN\",\"request\":{\"subcmd\":\"wifi\",\"token\":\"" + scan.get("token") + "\"}}");
        assertEquals("accept", body(in.poll(5, TimeUnit.SECONDS)).get("subcmd"));
        assertEquals("end", body(in.poll(5, TimeUnit.SECONDS)).get("subcmd"));
        assertNotNull(ConnectConfig.dataSender);

        ws.send("{\"cmd\":\"CONN\",\"request\":{\"subcmd\":\"close\"}}");
        assertEquals("closed", in.poll(5, TimeUnit.SECONDS));
        // The phone closes the socket, then clears the sender on its own thread
        assertTrue(host.until(() -> ConnectConfig.dataSender == null, 2000));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(String json) {
        return (Map<String, Object>) desktop.Desktop.body(desktop.Desktop.parse(json));
    }

    @Test
    public void stopOrPowerLossDropsTheLinkAndUnpluggingShowsGuidance() throws Exception {
        connecting(33653);
        Socket link = link();
        // The stop broadcast carries no extra. It must drop the presence link and leave
        // FoneService stopped.
        broadcast("com.evraren.fonego.stop", null, null);
        assertDropped(link);
        assertNull(host.service(FoneService.class));
        // Unplugging afterwards brings back the guidance panel.
        broadcast("android.hardware.usb.action.USB_STATE", "connected", false);
        assertNotNull(host.find("scroll_guidance"));

        // A second start on the same port works after the stop, and this time losing power drops
        // the link.
        broadcast("com.evraren.fonego.start", "port", 33653);
        link = link();
        broadcast(Intent.ACTION_POWER_DISCONNECTED, null, null);
        assertDropped(link);
    }

    @Test
    public void switchToWifiOpensTheWifiScreen() throws Exception {
        host.wifiOnLoopback().start(AppStart.class);
        host.tap("ll_usb");
        host.tap("tv_usb_2_wifi");
        assertTrue(host.top() instanceof WifiConnectActivity);
    }

    @Test
    public void backWhileConnectedAsksInsteadOfLeaving() throws Exception {
        connecting(33654);
        Socket link = link();
        // With the link up, back leaves the USB screen in place and shows the connect_from_usb
        // message instead.
        host.top().onBackPressed();
        host.pump();
        assertTrue(host.top() instanceof USBConnectActivity);
        assertEquals(host.app.getString(R.string.connect_from_usb), ((TextView) host.find("tv_message")).getText().toString());
        // The link is closed by the test itself, since nothing in this test drops it.
        link.close();
    }

    @Test
    public void startBroadcastOverWifiScreenOffersUsbAndSwitches() throws Exception {
        host.wifiOnLoopback().start(AppStart.class);
        host.tap("ll_wifi");
        broadcast("com.evraren.fonego.start", "port", 33655);
        // A start broadcast while the Wi-Fi screen is up asks first rather than switching.
        // tv_right accepts and opens the USB screen on its connecting panel.
        assertEquals(host.app.getString(R.string.dialog_enter_msg), ((TextView) host.find("tv_message")).getText().toString());
        host.tap("tv_right");
        assertTrue(host.top() instanceof USBConnectActivity);
        assertNotNull(host.find("scroll_state_ing"));
    }

    @Test
    public void batteryLevelIsKeptAndNotifyShowsItsMessage() throws Exception {
        host.start(AppStart.class);
        host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The level is kept as a percentage: 21 on a scale of 50 gives 42.
        assertEquals(42, BatteryReceiver.nBatteryLevel);
        // A notify broadcast's msg extra must show up as the text of a posted notification.
        broadcast("com.aoko.notify", "msg", "Backup finished");
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Backup finished".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }
}
