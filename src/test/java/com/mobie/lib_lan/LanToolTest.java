/*
 * Tests the LanTool singleton over loopback in both modes. Broadcast mode sends to the address in
 * fonego.lan.broadcast, and multicast mode sends to the group in fonego.lan.group. The callback
 * gets a String array of sender address and payload. The singleton and the properties outlive each
 * test, so tearDown closes the tool, resets port and type, and restores both properties.
 */
package com.mobie.lib_lan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanToolTest {
    static final int PORT = 36420;
    /** Interface-local scope: the kernel loops it back and never puts it on a wire. */
    static final String GROUP = "ff01::1:8";
    /**
     * The same instance in every test, which is why tearDown has to reset it.
     */
    final LanTool lan = LanTool.getInstance();
    final String broadcast = System.getProperty("fonego.lan.broadcast"), group = System.getProperty("fonego.lan.group");

    @After
    public void tearDown() {
        lan.close();
        lan.setLanPort(0).setLanType(false);
        restore("fonego.lan.broadcast", broadcast);
        restore("fonego.lan.group", group);
    }

    @Test
    public void broadcastSendsEverySecondReportsEachSideAndAfterCloseOnlyListens() throws Exception {
        System.setProperty("fonego.lan.broadcast", "127.0.0.1");
        BlockingQueue<String> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        lan.setLanPort(0).setLanData("phone").setLanType(false).open(RuntimeEnvironment.getApplication(), i -> first.add(i[0] + " " + i[1]));
        lan.setLanPort(PORT).open(RuntimeEnvironment.getApplication(), i -> first.add(i[0] + " " + i[1]));
        // The phone hears its own send because the broadcast target is loopback.
        assertEquals("127.0.0.1 phone", first.poll(3, SECONDS));
        long start = System.currentTimeMillis();
        try (DatagramSocket desk = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            // The receiver binds a new socket after each datagram: send between the phone's ticks.
            Thread.sleep(300);
            send(desk, "desk");
            assertEquals("127.0.0.2 desk", first.poll(3, SECONDS));
            assertEquals("127.0.0.1 phone", first.poll(3, SECONDS));
            // The next phone report comes only after more than 800 ms, one tick later.
            assertTrue(System.currentTimeMillis() - start > 800);
            Thread.sleep(300);
            lan.close();
            // Sent while closed; it must never reach the first callback.
            send(desk, "late");
            lan.open(RuntimeEnvironment.getApplication(), i -> second.add(i[0] + " " + i[1]));
            for (int n = 0; n < 30 && second.isEmpty(); n++, Thread.sleep(100)) send(desk, "again");
            // Leaves time for any further report to land before checking that the second callback
            // got only the desk's "again", with no phone sends.
            Thread.sleep(1500);
            assertFalse(first.toString(), first.toString().contains("late"));
            assertTrue(second.toString(), !second.isEmpty() && second.stream().allMatch("127.0.0.2 again"::equals));
        }
    }

    @Test
    public void multicastSendsToTheGroupSettingUntilCloseEndsItsThreads() throws Exception {
        System.setProperty("fonego.lan.group", GROUP);
        try (MulticastSocket desk = new MulticastSocket(PORT + 1)) {
            desk.joinGroup(InetAddress.getByName(GROUP));
            lan.setLanPort(PORT + 1).setLanData("phone").setLanType(true).open(RuntimeEnvironment.getApplication(), i -> { });
            assertEquals("phone", receive(desk, 3000));
            // The receiver thread is alive while the tool is open.
            assertTrue(receiving());
            lan.close();
            // Allows up to 3 s for close to end the receiver thread.
            for (int n = 0; n < 30 && receiving(); n++) Thread.sleep(100);
            assertFalse(receiving());
            // Drains datagrams already queued using 1 ms timeouts, then expects 1.5 s of silence,
            // proving the sender stopped.
            while (receive(desk, 1) != null) { }
            assertNull(receive(desk, 1500));
        }
    }

    static boolean receiving() {
        // Scans every live thread in the JVM for the tool's receiver thread class.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t instanceof DeviceSearchGroupCastController.DeviceReceiverThread);
    }

    static void send(DatagramSocket s, String data) throws Exception {
        s.send(new DatagramPacket(data.getBytes(), data.length(), InetAddress.getByName("127.0.0.1"), PORT));
    }

    /**
     * Returns null on timeout. The 200-byte buffer truncates any longer datagram.
     */
    static String receive(DatagramSocket s, int ms) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[200], 200);
        s.setSoTimeout(ms);
        try {
            s.receive(p);
            return new String(p.getData(), 0, p.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
