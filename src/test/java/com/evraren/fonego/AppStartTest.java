/*
 * Walks the start screen through both connection paths by tapping views by id, as a user would,
 * with Host starting and finishing each activity the app asks for, and checks which activity is on
 * top after every step. The Wi-Fi screen's three tabs are switched in turn, each known by its own
 * scroll view.
 */
package com.evraren.fonego;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evraren.fonego.activity.DeveloperGuidanceActivity;
import com.evraren.fonego.activity.MTPGuidanceActivity;
import com.evraren.fonego.activity.USBConnectActivity;
import com.evraren.fonego.activity.WifiConnectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Destroys every screen and service left open so the next test starts with an empty stack.
        host.close();
    }

    @Test
    public void startScreenOpensEveryScreenThroughItsOwnClicks() throws Exception {
        host.wifiOnLoopback().start(AppStart.class);
        assertTrue(host.texts().toString(), host.texts().contains("FoneGo"));

        host.tap("ll_wifi");
        assertTrue(host.top() instanceof WifiConnectActivity);
        assertNotNull(host.find("scroll_nearby_start"));
        host.tap("tv_code");
        assertNotNull(host.find("scroll_code_start"));
        host.tap("tv_qr");
        assertNotNull(host.find("scroll_qr_start"));
        host.tap("tv_nearby");
        assertNotNull(host.find("scroll_nearby_start"));
        // Going back finishes the Wi-Fi activity; Host's pump pops it and resumes AppStart beneath
        // it.
        host.tap("fl_back");
        assertTrue(host.top() instanceof AppStart);

        // Lets 1100 ms of real time pass, pumping the main looper, before the USB entry is tapped.
        host.run(1100);
        host.tap("ll_usb");
        assertTrue(host.top() instanceof USBConnectActivity);
        assertNotNull(host.find("scroll_guidance"));
        host.tap("tv_guidance_1");
        assertTrue(host.top() instanceof MTPGuidanceActivity);
        host.tap("fl_back");
        assertTrue(host.top() instanceof USBConnectActivity);
        host.tap("tv_guidance_2");
        assertTrue(host.top() instanceof DeveloperGuidanceActivity);
        host.tap("tv_back");
        assertTrue(host.top() instanceof USBConnectActivity);
    }
}
