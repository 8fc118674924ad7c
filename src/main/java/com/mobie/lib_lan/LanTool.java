package com.mobie.lib_lan;

import android.content.Context;
import android.text.TextUtils;

/**
 * Process-wide entry point. Set port, payload and mode, then call open(). close() stops
 * everything.
 */
public class LanTool {

    private static LanTool instance;
    /**
     * Static, so at most one thread of each kind exists until close().
     */
    private static DeviceSearchGroupCastController.DeviceSenderThread groupSenderThread;
    private static DeviceSearchGroupCastController.DeviceReceiverThread groupReceiverThread;
    private static DeviceSearchBroadCastController.DeviceSenderThread senderThread;
    private static DeviceSearchBroadCastController.DeviceReceiverThread receiverThread;
    private String lanData;
    private int lanPort;
    private boolean isUseGroup;

    public static LanTool getInstance() {
        if (instance == null) {
            synchronized (LanTool.class) {
                if (instance == null) {
                    instance = new LanTool();
                }
            }
        }
        return instance;
    }

    public LanTool setLanPort(int lanPort) {
        this.lanPort = lanPort;
        return this;
    }

    public LanTool setLanData(String lanData) {
        this.lanData = lanData;
        return this;
    }

    /**
     * true selects multicast and false selects broadcast. It is read only in open(), so set it
     * before opening.
     */
    public LanTool setLanType(boolean isUseGroup) {
        this.isUseGroup = isUseGroup;
        return this;
    }

    /**
     * 开启发送和接收
     *
     * @param context
     * @param listener 接收的回调
     */
    public void open(Context context, OnSearchListener listener) {
        // Port 0 means unset, so nothing starts.
        if (lanPort == 0) return;
        // With no payload, only the receiver starts.
        if (!TextUtils.isEmpty(lanData)) {
            if (isUseGroup) {
                // A running sender is kept as it is, so a new port or new data only takes effect
                // after close().
                if (groupSenderThread == null) {
                    groupSenderThread = new DeviceSearchGroupCastController.DeviceSenderThread(lanPort, lanData);
                    groupSenderThread.start();
                }
            } else {
                if (senderThread == null) {
                    senderThread = new DeviceSearchBroadCastController.DeviceSenderThread(context, lanPort, lanData);
                    senderThread.start();
                }
            }
        }
        // With no listener, nothing is received.
        if (listener != null) {
            if (isUseGroup) {
                if (groupReceiverThread == null) {
                    groupReceiverThread = new DeviceSearchGroupCastController.DeviceReceiverThread(context, lanPort, listener);
                    groupReceiverThread.start();
                }
            } else {
                if (receiverThread == null) {
                    receiverThread = new DeviceSearchBroadCastController.DeviceReceiverThread(context, lanPort, listener);
                    receiverThread.start();
                }
            }
        }
    }

    /**
     * 关闭服务
     */
    public void close() {
        // Releases all four threads, whichever mode opened them.
        if (receiverThread != null) {
            receiverThread.release();
            receiverThread = null;
        }
        if (senderThread != null) {
            senderThread.release();
            senderThread = null;
        }
        if (groupReceiverThread != null) {
            groupReceiverThread.release();
            groupReceiverThread = null;
        }
        if (groupSenderThread != null) {
            groupSenderThread.release();
            groupSenderThread = null;
        }
        // The payload must be set again before the next open() for sending to resume. Port and
        // mode are kept.
        if (!TextUtils.isEmpty(lanData)) {
            lanData = null;
        }
    }
}
