/*
 * Exercises the phone side of the desktop protocol with the app running under Robolectric and a
 * Desktop client driving it over loopback sockets. Each test starts from the Wi-Fi screen with one
 * desktop already paired by token, then issues its commands on a pool thread while the main thread
 * keeps pumping the app, since in paused looper mode nothing the app posts runs otherwise. Files
 * the commands read or write live in Robolectric's external storage directory.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.PermissionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import desktop.Desktop;

/** The desktop's commands after pairing: SCAN upload, PULL, PUSH, MMSP, played over loopback. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DesktopCommandsTest {
    private final Host host = new Host();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Desktop desktop;
    private File sd;

    /** Wi-Fi screen open, the desktop paired with a token the code tab would have recorded. */
    @Before
    public void pair() throws Exception {
        // Fixed ports for this class; Host.close() in tearDown puts the previous values back.
        host.ports(32500, 32600, 32700, 32800);
        sd = Environment.getExternalStorageDirectory();
        host.wifiOnLoopback().sampleData().start(AppStart.class);
        host.tap("ll_wifi");
        // The command server moves one port down while the last test's port is still held
        assertTrue(host.until(() -> listening(ConnectConfig.WS_PORT), 10000));
        // The token 4321 that the connect call below presents; the pairing step that would record
        // it is skipped.
        ConnectConfig.connectDevices.add(new DeviceInfo("4321"));
        desktop = new Desktop().timeout(10000);
        assertTrue(desk(() -> desktop.connect("127.0.0.1", ConnectConfig.WS_PORT, "4321")).contains("accept"));
    }

    @After
    public void tearDown() {
        if (desktop != null) desktop.close();
        host.close();
        pool.shutdownNow();
        // A static flag, reset so a permission wait left over from one test does not reach the
        // next.
        PermissionConfig.isContactLoading = false;
    }

    /** Runs a desktop call on another thread while the app keeps running. */
    private <T> T desk(Callable<T> call) throws Exception {
        Future<T> f = pool.submit(call);
        // The main thread keeps pumping for up to 20 seconds; if the call has not finished the
        // assertion fails, and get() rethrows a failure of the call wrapped in ExecutionException.
        assertTrue(host.until(f::isDone, 20000));
        return f.get();
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File write(String path, String text) throws Exception {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void scanUploadsPicturesAndContactsThenEnds() throws Exception {
        write("Pictures/a.jpg", "1");
        write("Pictures/b.png", "2");
        write("Pictures/song.mp3", "3");
        // Asks for types 1 and 5; the reply must hold one entry per type, photos first, and
        // song.mp3 must be left out of the photos.
        List<String> data = desk(() -> desktop.scan(1, 5));
        assertEquals(2, data.size());
        String photos = data.get(0), contacts = data.get(1);
        assertTrue(photos, photos.contains("\"type\":1") && photos.contains("a.jpg") && photos.contains("b.png") && !photos.contains("song"));
        // 555-0102 is Bob's number from Host's sample contacts, so both rows are expected.
        assertTrue(contacts, contacts.contains("\"type\":5") && contacts.contains("Ann") && contacts.contains("555-0102"));
    }

    /** Robolectric's package manager holds every permission of the manifest; this takes contacts out or back. */
    private void holdContacts(boolean held) {
        String[] p = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).requestedPermissions;
        for (int i = 0; i < p.length; i++) {
            // endsWith matches both the manifest's name and the renamed not.READ_CONTACTS, so the
            // same loop takes the permission away and gives it back.
            if (p[i].endsWith("READ_CONTACTS")) p[i] = held ? Manifest.permission.READ_CONTACTS : "not.READ_CONTACTS";
        }
    }

    @Test
    public void missingContactsPermissionAsksThenSkipsOrSends() throws Exception {
        holdContacts(false);
        // Submitted directly rather than through desk, so the main thread stays free to wait for
        // the permission dialog and tap it.
        Future<List<String>> scan = pool.submit(() -> desktop.scan(5));
        assertTrue(host.until(() -> host.find("tv_left") != null, 10000));
        assertTrue(host.texts().toString(), host.texts().toString().contains(host.app.getString(R.string.permission_contact)));
        host.tap("tv_left");
        assertTrue(host.until(scan::isDone, 10000));
        assertEquals(0, scan.get().size());

        scan = pool.submit(() -> desktop.scan(5));
        assertTrue(host.until(() -> host.find("tv_left") != null, 10000));
        // Here the permission comes back while the dialog is still open and nothing is tapped; the
        // scan is expected to send the contacts.
        holdContacts(true);
        assertTrue(host.until(scan::isDone, 10000));
        assertTrue(scan.get().toString(), scan.get().size() == 1 && scan.get().get(0).contains("Ann"));
    }

    @Test
    public void pullSendsTheFileAndASpecialPathItsSlice() throws Exception {
        File f = write(".thumbdata3", "first line\nsecond line\n");
        assertArrayEquals(Files.readAllBytes(f.toPath()), desk(() -> desktop.pull("1", f.getPath(), ConnectConfig.SOCKET_PORT)));
        // The suffix :2:5 asks for five bytes from offset 2, so from first line the phone returns
        // rst l.
        assertEquals("rst l", new String(desk(() -> desktop.pull("2", f.getPath() + ":2:5", ConnectConfig.SOCKET_PORT))));
    }

    @Test
    public void pushTwiceToTheSamePathKeepsBothFiles() throws Exception {
        String path = sd + "/Pictures/a";
        desk(() -> { desktop.push("3", path, "one".getBytes(), ConnectConfig.SOCKET_PORT); return null; });
        desk(() -> { desktop.push("4", path, "two".getBytes(), ConnectConfig.SOCKET_PORT); return null; });
        assertEquals("one", new String(Files.readAllBytes(new File(sd, "Pictures/a.jpg").toPath())));
        // The first push lands as a.jpg; the second, finding that name taken, is expected as a
        // (1).jpg with its own bytes.
        assertEquals("two", new String(Files.readAllBytes(new File(sd, "Pictures/a (1).jpg").toPath())));
    }

    @Test
    public void mmspSendsThePartBytes() throws Exception {
        assertEquals("part 1", new String(desk(() -> desktop.mmsp("5", "1", ConnectConfig.SOCKET_PORT))));
    }

    /** A command the phone cannot read fails alone: its link stays open and neither server moves. */
    @Test
    public void unreadableCommandLeavesTheLinksAndPorts() throws Exception {
        int port = ConnectConfig.WS_PORT;
        String unreadable = "{\"cmd\":\"CONN\",\"request\":\"wifi\"}";
        // CONN with a string request is the command the phone cannot read; the mmsp call after it
        // proves the link still answers.
        desktop.send(unreadable);
        assertEquals("part 1", new String(desk(() -> desktop.mmsp("5", "1", ConnectConfig.SOCKET_PORT))));
        desktop.send("{\"cmd\":\"SCAN\",\"request\":{\"subcmd\":\"start\",\"types\":[]}}");
        // The scan server records the scan's token once it listens
        assertTrue(host.until(() -> ConnectConfig.connectDevices.size() == 2, 10000));
        int scanPort = ConnectConfig.WS_SCAN_PORT;
        Desktop other = new Desktop().timeout(10000);
        try {
            // A connect with token none is rejected before and after the unreadable message, so
            // the scan server keeps listening on the same port.
            assertTrue(desk(() -> other.connect("127.0.0.1", scanPort, "none")).contains("reject"));
            other.send(unreadable);
            assertTrue(desk(() -> other.connect("127.0.0.1", scanPort, "none")).contains("reject"));
        } finally {
            other.close();
        }
        assertEquals(port, ConnectConfig.WS_PORT);
        assertEquals(scanPort, ConnectConfig.WS_SCAN_PORT);
    }

    @Test
    public void unpairedAddressIsRejectedAndItsOrdersRecordNothing() throws Exception {
        File mine = write("mine.txt", "mine"), notes = write("notes.txt", "secret");
        assertEquals("mine", new String(desk(() -> desktop.pull("6", mine.getPath(), ConnectConfig.SOCKET_PORT))));
        Desktop other = new Desktop("PC-other", "Other", "127.0.0.3", "127.0.0.1").timeout(10000);
        try {
            assertTrue(desk(() -> other.connect("127.0.0.1", ConnectConfig.WS_PORT, "9999")).contains("reject"));
            assertEquals(0, desk(() -> other.pull("6", notes.getPath(), ConnectConfig.SOCKET_PORT)).length);
            // The rejected pull must leave the paired device's recorded pull path at mine.txt.
            assertEquals(mine.getPath(), ConnectConfig.connectDevices.get(0).getOrderPullPath());
        } finally {
            other.close();
        }
    }
}
