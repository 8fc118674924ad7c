/*
 * Small holders passed between components as event objects: a log line, a connection state with an
 * optional device IP, a permission dialog header and a USB scan port. Fields are package-private,
 * set by the constructors and read through getters. Two classes carry no data, so their type alone
 * is the signal.
 */
package com.mobie.lib_tool.util;

/**
 * @Title: 事件發送類
 */
public class EventFunc {

    public static class NotifyRefreshLog{
        String logMsg;

        public NotifyRefreshLog(String logMsg) {
            this.logMsg = logMsg;
        }

        public String getLogMsg() {
            return logMsg;
        }
    }


    public static class NotifyRefreshConnect{
        int connectState;
        String deviceIp;

        /**
         * deviceIp stays null with this constructor, so readers of getDeviceIp must handle null.
         */
        public NotifyRefreshConnect(int connectState) {
            this.connectState = connectState;
        }

        public NotifyRefreshConnect(int connectState, String deviceIp) {
            this.connectState = connectState;
            this.deviceIp = deviceIp;
        }

        public int getConnectState() {
            return connectState;
        }

        public String getDeviceIp() {
            return deviceIp;
        }
    }

    public static class NotifyShowPermissionDialog {
        String header;
        public NotifyShowPermissionDialog(String header) {
            this.header = header;
        }
        public String getHeader() { return header; }
    }

    /**
     * Carries no fields; receiving an instance is the whole message.
     */
    public static class NotifyUSBConnectEnter {
    }

    public static class NotifyUSBConnecting {
        int scanPort;
        public NotifyUSBConnecting(int scanPort) {
            this.scanPort = scanPort;
        }
        public int getScanPort() { return scanPort; }
    }

    public static class NotifyRequestManageFile {
    }
}
