package com.mobie.lib_lan;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.mobie.lib_tool.util.LogcatUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Same search as the broadcast version, but over the multicast group below. Sender and receiver
 * must use the same group and port.
 */
public class DeviceSearchGroupCastController {

    private static String multicastIp() {
        return System.getProperty("fonego.lan.group", "236.250.250.250");
    }

    //发送线程
    static class DeviceSenderThread extends Thread {

        private final int lanPort;
        private final String lanData;
        private volatile boolean isExit = false;
        private volatile Timer sendTimer;

        public DeviceSenderThread(int lanPort, String lanData) {
            this.lanPort = lanPort;
            this.lanData = lanData;
        }

        public void release() {
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }
            isExit = true;
        }

        @Override
        public void run() {
            sendTimer = new Timer();
            // Sends now and then every second. The Timer thread keeps running after run() returns.
            sendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isExit) {
                        MulticastSocket socket = null;
                        try {
                            // A new socket for each tick, bound to lanPort and closed after the
                            // send.
                            socket = new MulticastSocket(lanPort);
                            InetAddress address = InetAddress.getByName(multicastIp());
                            socket.joinGroup(address);//加入多播组
                            socket.setTimeToLive(4);//设置TTL值，限制数据报经过的路由数
                            // Uses the platform default charset, matching the receiver's decoding.
                            byte[] data = lanData.getBytes();
                            DatagramPacket packet = new DatagramPacket(data, data.length, address, lanPort);
                            socket.send(packet);//发送数据包
                        } catch (Exception e) {
                            LogcatUtil.logMsg("组播发送异常：" + e);
                        } finally {
                            if (socket != null){
                                socket.close();
                            }
                        }
                    } else {
                        // Handles release() arriving before the timer existed, in which case the
                        // first tick cancels it.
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
         * Lets multicast packets through the Wi-Fi driver. Held from run() until release().
         */
        private WifiManager.MulticastLock lock;
        /**
         * The socket waiting in receive(). release() closes it, so the thread ends at once.
         */
        private volatile MulticastSocket socket;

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
                lock = wifiManager.createMulticastLock("multicast.test");
                lock.acquire();
            }
            while (!isExit) {
                socket = null;
                try {
                    // The socket is recreated and the group joined again for every datagram.
                    socket = new MulticastSocket(lanPort);
                    socket.joinGroup(InetAddress.getByName(multicastIp()));
                    // This only sets the outgoing interface. Reception relies on the group join
                    // above.
                    socket.setNetworkInterface(NetworkInterface.getByName("wlan0"));
                    // Datagrams longer than 200 bytes are truncated.
                    byte[] data = new byte[200];//接受数据包
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    // Blocks until a datagram arrives or release() closes the socket. The close may
                    // still let one datagram through, which is dropped.
                    socket.receive(packet);
                    if (isExit) break;
                    String result = new String(packet.getData(), 0, packet.getLength());
                    if (searchListener != null && packet.getAddress() != null) {
                        // Called on this thread for every datagram, in OnSearchListener's order:
                        // address, then payload.
                        searchListener.onSearchedNewOne(packet.getAddress().getHostAddress(), result);
                        LogcatUtil.logMsg("组播接收内容：" + result);
                    } else {
                        LogcatUtil.logMsg("组播接收异常");
                    }
                } catch (Exception e) {
                    LogcatUtil.logMsg("组播接收异常：" + e);
                } finally {
                    if (socket != null){
                        socket.close();
                    }
                }
            }
        }
    }
}
