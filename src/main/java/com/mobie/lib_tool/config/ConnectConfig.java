package com.mobie.lib_tool.config;

import com.mobie.lib_tool.bean.DeviceInfo;

import org.java_websocket.WebSocket;

import java.util.Vector;

/**
 * Connection state and ports. The WebSocket ports are lowered by the servers when busy, so they
 * are not final.
 */
public class ConnectConfig {
    /**
     * Devices paired or being paired. Read and cleared from several threads, hence a Vector.
     */
    public static Vector<DeviceInfo> connectDevices = new Vector<>();
    public static int WS_PORT = 23500;
    public static int WS_SCAN_PORT = 23600;
    public static int FONE_PORT = 23700;
    public static int SOCKET_PORT = 23800;
    public static String OWNER_DEVICE_IP;
    public static String OWNER_DEVICE_UUID;
    public static String OWNER_DEVICE_NAME;
    /**
     * The socket that scan data is uploaded on.
     */
    public static WebSocket dataSender;
}
