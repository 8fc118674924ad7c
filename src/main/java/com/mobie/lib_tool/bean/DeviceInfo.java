/*
 * Plain data holder for one peer device: network endpoints, identity fields and pending transfer
 * orders, each with a getter and setter and no checks. TransServerRunnable walks a copy of
 * ConnectConfig.connectDevices, selects the entries whose ip equals the transfer socket's peer
 * address, and compares the received order id with each order ID field in turn to pick the
 * matching path.
 */
package com.mobie.lib_tool.bean;

import org.java_websocket.WebSocket;

import java.util.Vector;

/**
 * A paired or announced device. JSON names are the field names; the sockets are left out of JSON.
 * The order fields hold the last PULL/PUSH/MMSP/special order the device sent, matched by id when
 * the transfer socket connects.
 */
public class DeviceInfo {
    private String t;
    /**
     * Compared by string equality with the transfer socket's peer host address, so it must be in
     * the same textual form.
     */
    private String ip;
    private int wsPort;
    private int fonePort;
    private int socketPort;
    private String deviceId;
    private String deviceName;
    private String platform;
    private String version;
    private int protocolVersion;
    private String online;
    /**
     * Not serialized, and null until setSockets is called, so callers must check it before use.
     */
    private transient Vector<WebSocket> sockets;
    /**
     * Pull: the matching transfer streams the file at orderPullPath to the desktop.
     */
    private String orderPullID;
    private String orderPullPath;
    private String orderPushID;
    private String orderPushPath;
    /**
     * Push: the matching transfer writes the rest of its stream to this path, creating or
     * replacing the file.
     */
    private String orderPushSavePath;
    /**
     * MMS part: the path is parsed as a content Uri and opened through the app's ContentResolver.
     */
    private String orderMmspID;
    private String orderMmspPath;
    private String orderSpecialID;
    /**
     * The path is split at its last two colons, so the file part may itself contain colons; e.g.
     * "/a/b.bin:100:50" sends bytes 100 to 149 of /a/b.bin.
     */
    private String orderSpecialPath;

    /**
     * Leaves every field null or 0, for filling through the setters.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String t) {
        this.t = t;
    }

    /**
     * Leaves deviceName, version, online, sockets and all order fields unset.
     */
    public DeviceInfo(String t, String ip, int wsPort, int fonePort, int socketPort, String deviceId,
                      String platform, int protocolVersion) {
        this.t = t;
        this.ip = ip;
        this.wsPort = wsPort;
        this.fonePort = fonePort;
        this.socketPort = socketPort;
        this.deviceId = deviceId;
        this.platform = platform;
        this.protocolVersion = protocolVersion;
    }

    /**
     * The argument order differs from the shorter constructor: fonePort comes first, before ip.
     */
    public DeviceInfo(String t, int fonePort, String ip, int wsPort, int socketPort, String deviceId,
                      String deviceName, String platform, String version, int protocolVersion) {
        // Delegates in the shorter constructor's order, then adds the two extra fields.
        this(t, ip, wsPort, fonePort, socketPort, deviceId, platform, protocolVersion);
        this.deviceName = deviceName;
        this.version = version;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getWsPort() {
        return wsPort;
    }

    public void setWsPort(int wsPort) {
        this.wsPort = wsPort;
    }

    public int getFonePort() {
        return fonePort;
    }

    public void setFonePort(int fonePort) {
        this.fonePort = fonePort;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public Vector<WebSocket> getSockets() {
        return sockets;
    }

    public void setSockets(Vector<WebSocket> sockets) {
        this.sockets = sockets;
    }

    /**
     * A null id never matches a received order, because the comparison calls equals on the
     * received string.
     */
    public String getOrderPullID() {
        return orderPullID;
    }

    public void setOrderPullID(String orderPullID) {
        this.orderPullID = orderPullID;
    }

    public String getOrderPullPath() {
        return orderPullPath;
    }

    public void setOrderPullPath(String orderPullPath) {
        this.orderPullPath = orderPullPath;
    }

    public String getOrderPushID() {
        return orderPushID;
    }

    public void setOrderPushID(String orderPushID) {
        this.orderPushID = orderPushID;
    }

    public String getOrderPushPath() {
        return orderPushPath;
    }

    public void setOrderPushPath(String orderPushPath) {
        this.orderPushPath = orderPushPath;
    }

    public String getOrderPushSavePath() {
        return orderPushSavePath;
    }

    public void setOrderPushSavePath(String orderPushSavePath) {
        this.orderPushSavePath = orderPushSavePath;
    }

    public String getOrderMmspID() {
        return orderMmspID;
    }

    public void setOrderMmspID(String orderMmspID) {
        this.orderMmspID = orderMmspID;
    }

    public String getOrderMmspPath() {
        return orderMmspPath;
    }

    public void setOrderMmspPath(String orderMmspPath) {
        this.orderMmspPath = orderMmspPath;
    }

    public String getOrderSpecialID() {
        return orderSpecialID;
    }

    public void setOrderSpecialID(String orderSpecialID) {
        this.orderSpecialID = orderSpecialID;
    }

    public String getOrderSpecialPath() {
        return orderSpecialPath;
    }

    public void setOrderSpecialPath(String orderSpecialPath) {
        this.orderSpecialPath = orderSpecialPath;
    }
}
