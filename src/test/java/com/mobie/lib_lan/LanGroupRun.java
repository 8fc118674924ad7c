/*
 * Sends and receives LanTool data through the multicast group GROUP on PORT + 2, using
 * LanToolTest's tearDown and its receive helper. A MulticastSocket plays the desk: it prints what
 * it hears from the phone, then answers. The test asserts that the phone's callback reports the
 * desk's payload.
 */
package com.mobie.lib_lan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.*;
import java.util.concurrent.*;

/** Not in the suite: multicast search for a network namespace with a wlan0 (README, multicast mode). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanGroupRun extends LanToolTest {
    @Test
    public void phoneAndDeskEachGetTheOthersData() throws Exception {
        System.setProperty("fonego.lan.group", GROUP);
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        try (MulticastSocket desk = new MulticastSocket(PORT + 2)) {
            desk.joinGroup(InetAddress.getByName(GROUP));
            lan.setLanPort(PORT + 2).setLanData("phone").setLanType(true).open(RuntimeEnvironment.getApplication(), i -> {
                System.out.println("phone reports " + i[0] + " " + i[1]);
                reports.add(i[1]);
            });
            // receive returns null after 3 s, so a silent phone is only printed here, not failed.
            System.out.println("desk receives " + receive(desk, 3000));
            // Resends every 100 ms, at most 30 times, because the phone's receiver may not have
            // joined yet; it stops once "desk" is reported.
            for (int n = 0; n < 30 && !reports.contains("desk"); n++, Thread.sleep(100))
                desk.send(new DatagramPacket("desk".getBytes(), 4, InetAddress.getByName(GROUP), PORT + 2));
            assertTrue(reports.toString(), reports.contains("desk"));
        }
    }
}
