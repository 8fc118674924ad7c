package com.mobie.lib_lan;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.mobie.lib_tool.util.LogcatUtil;
import com.mobie.lib_tool.util.wifi.WifiUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds LAN devices by UDP broadcast. One thread sends the payload every second, and another
 * listens on the same port and reports each sender's address and payload.
 */
public class DeviceSearchBroadCastController {

    /**
     * The broadcast address, a setting so that runs and tests can keep to this machine.
     */
    private static String broadcastIp() {
        return System.getProperty("fonego.lan.broadcast", "255.255.255.255");
    }

    //发送线程
    static class DeviceSenderThread extends Thread {

        private volatile boolean isExit = false;
        private volatile Timer sendTimer;
        private final int lanPort;
        private final String lanData;
        /**
         * Fixed when the object is built, so later Wi-Fi or hotspot changes are not picked up.
         */
        private String broadcastAddress;

        public DeviceSenderThread(Context context, int lanPort, String lanData) {
            this.lanPort = lanPort;
            this.lanData = lanData;
            WifiUtil wifiUtil = new WifiUtil(context);
            if (wifiUtil.isWifiEnabled() && wifiUtil.isWifi(context)) {
                broadcastAddress = broadcastIp();
            } else {
                //热点开启时（状态13）使用 wlan 网段的广播地址
                if (wifiUtil.getWifiApState(context) == 13) {
                    String[] nis = wifiUtil.getAllNetInterface();
                    for (String ni : nis) {
                        if (ni.contains("wlan")) {
                            String[] ips = wifiUtil.getIpAddress(ni).split("\\.");
                            if (ips.length == 4) {
                                broadcastAddress = "192.168." + ips[2] + ".255";
                                // Leaves the constructor so the fallback below does not overwrite
                                // the address just found.
                                return;
                            }
                        }
                    }
                    // No wlan interface had a four-part address.
                    broadcastAddress = broadcastIp();
                } else {
                    broadcastAddress = broadcastIp();
                }
            }
        }

        /**
         * A tick that is already running still finishes its send.
         */
        public void release() {
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }
            isExit = true;
        }

        @Override
        public void run() {
            // The Timer has its own thread, so run() returns right after scheduling and sending
            // goes on after this thread ends.
            sendTimer = new Timer();
            // Sends at once, then every second, each time on a new socket that is closed
            // afterwards.
            sendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isExit) {
                        DatagramSocket client = null;
                        try {
                            client = new DatagramSocket();
                            InetAddress address = InetAddress.getByName(broadcastAddress);
                            // Uses the platform default charset, the same one the receiver decodes
                            // with.
                            byte[] data = lanData.getBytes();
                            DatagramPacket packet = new DatagramPacket(data, data.length, address, lanPort);
                            client.send(packet);
                        } catch (Exception e) {
                            LogcatUtil.logMsg("广播发送异常：" + e);
                        } finally {
                            if (client != null){
                                client.disconnect();
                                client.close();
                            }
                        }
                    } else {
                        // Covers release() being called before run() created the timer. The first
                        // tick then cancels it.
                        if (sendTimer != null) {
                            sendTimer.cancel();
                            sendTimer = null;
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    //接收线程
    static class DeviceReceiverThread extends Thread {

        private final Context context;
        private final OnSearchListener searchListener;
        private final int lanPort;
        private volatile boolean isExit = false;
        /**
         * Held from run() until release(). Without it the Wi-Fi driver may drop broadcast packets.
         */
        private WifiManager.MulticastLock lock;
        /**
         * The socket waiting in receive(). release() closes it, so the thread ends at once.
         */
        private volatile DatagramSocket socket;

        public DeviceReceiverThread(Context context, int lanPort, OnSearchListener searchListener) {
            this.context = context;
            this.lanPort = lanPort;
            this.searchListener = searchListener;
        }

        public synchronized void release() {
            isExit = true;
            if (socket != null) {
                socket.close();
            }
            if (lock != null) {
                lock.release();
            }
        }

        @Override
        public void run() {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            synchronized (this) {
                // close() may come before this thread runs: then no lock is taken, as none would
                // be released.
                if (isExit) {
                    return;
                }
                lock = wifiManager.createMulticastLock("broadcast.test");
                lock.acquire();
            }
            while (!isExit) {
                socket = null;
                try {
                    // Created unbound so address reuse can be set before binding. The port is
                    // bound again on every loop.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(lanPort ));
                    // Datagrams longer than 200 bytes are cut to this size.
                    byte[] data = new byte[200];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    // Blocks until a datagram arrives or release() closes the socket. The close may
                    // still let one datagram through, which is dropped.
                    socket.receive(packet);
                    if (isExit) break;
                    String result = new String(packet.getData(), 0, packet.getLength());
                    if (searchListener != null && packet.getAddress() != null) {
                        // Runs on this thread once per datagram, so repeated packets from one
                        // device are reported each time.
                        searchListener.onSearchedNewOne(packet.getAddress().getHostAddress(), result);
                        LogcatUtil.logMsg("广播接收内容：" + result);
                    } else {
                        LogcatUtil.logMsg("广播接收异常");
                    }
                } catch (Exception e) {
                    LogcatUtil.logMsg("广播接收异常：" + e);
                } finally {
                    if (socket != null){
                        socket.disconnect();
                        socket.close();
                    }
                }
            }
        }
    }
}
