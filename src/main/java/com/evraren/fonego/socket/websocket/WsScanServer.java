/*
 * Runs one WebSocket server at a time through a lazily created singleton and forwards each text
 * message to the supplied listener. The server uses either the Wi-Fi scan port from ConnectConfig
 * or a port given for USB. Every connection that opens calls startHeartTimer, which keeps one
 * shared timer sending a heartbeat. The Wi-Fi server also publishes the connection as
 * ConnectConfig.dataSender. A closing connection calls release, which cancels the timer and closes
 * dataSender. On a server-level error the Wi-Fi server closes and reopens one port lower, while
 * close stops whichever server is held and releases the same state.
 */
package com.evraren.fonego.socket.websocket;

import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.LogcatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * webSocket服务端
 */
public class WsScanServer {
    private static WsScanServer sInstance;
    private Timer heartTimer;
    /**
     * Holds the server from whichever open method ran last; opening again replaces the reference
     * without stopping an earlier server.
     */
    private WebSocketServer scanServer;//扫描服务

    private WsScanServer() {

    }

    /**
     * Creates the instance on first use under the class lock; the inner null check keeps two
     * racing callers from building one each.
     */
    public static WsScanServer getInstance() {
        if (sInstance == null) {
            synchronized (WsScanServer.class) {
                if (sInstance == null) {
                    sInstance = new WsScanServer();
                }
            }
        }
        return sInstance;
    }

    /**
     * 打开服务，出错时换下一个端口重试
     */
    public void openForWifi(CommandListener listener) {
        try {
            // The socket binds in the server thread that start launches, so a port already in use
            // arrives at onError with a null conn, not at the catch below.
            scanServer = new WebSocketServer(new InetSocketAddress(ConnectConfig.WS_SCAN_PORT)) {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    LogcatUtil.logMsg("Ws 扫描服务器被连接");
                    WsScanServer.this.startHeartTimer(conn);
                    // Each new connection overwrites dataSender, so it always holds the most
                    // recent client.
                    ConnectConfig.dataSender = conn;
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    LogcatUtil.logMsg("Ws 扫描服务器关闭");
                    // The listener may be null; every callback checks it before use.
                    if (listener != null) {
                        listener.onClosed();
                    }
                    // release clears the shared timer and closes whichever connection dataSender
                    // holds at this moment.
                    WsScanServer.this.release();
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    LogcatUtil.logMsg("Ws 扫描服务器接收消息:" + message);
                    if (listener != null) {
                        listener.onCmdMessage(conn, message);
                    }
                }

                @Override
                public void onError(WebSocket conn, Exception error) {
                    LogcatUtil.logMsg("Ws 扫描服务器错误:" + error.toString());
                    // An error on one connection leaves the server to its other clients; only an
                    // error of the server itself, such as a port in use, moves it to the next port.
                    if (conn != null) {
                        return;
                    }
                    WsScanServer.this.close();
                    // The retry walks downward: a failing port p is followed by p-1, and the new
                    // value stays in ConnectConfig for later opens and for the onStart log.
                    ConnectConfig.WS_SCAN_PORT--;
                    // The reopen runs inside the old server's error callback, on that server's
                    // thread, with the same listener.
                    WsScanServer.this.openForWifi(listener);
                }

                @Override
                public void onStart() {
                    // Reads the port at start time, which is the one this server bound after any
                    // retries.
                    LogcatUtil.logMsg("Ws 扫描服务器开启:" + ConnectConfig.WS_SCAN_PORT);
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            };
            scanServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as openForWifi on a fixed port, except that a server error only closes it with no
     * retry, dataSender is left untouched, and the listener gets no start callback.
     */
    public void openForUsb(int port, UsbCommandListener listener) {
        try {
            scanServer = new WebSocketServer(new InetSocketAddress(port)) {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    LogcatUtil.logMsg("Ws 扫描服务器被连接");
                    WsScanServer.this.startHeartTimer(conn);
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    LogcatUtil.logMsg("Ws 扫描服务器关闭");
                    if (listener != null) {
                        listener.onClosed();
                    }
                    WsScanServer.this.release();
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    LogcatUtil.logMsg("Ws 扫描服务器接收消息:" + message);
                    if (listener != null) {
                        listener.onCmdMessage(conn, message);
                    }
                }

                @Override
                public void onError(WebSocket conn, Exception error) {
                    LogcatUtil.logMsg("Ws 扫描服务器错误:" + error.toString());
                    if (conn != null) {
                        return;
                    }
                    WsScanServer.this.close();
                }

                @Override
                public void onStart() {
                    LogcatUtil.logMsg("Ws 扫描服务器开启:" + port);
                }
            };
            scanServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启定时器，每10秒向连接发送心跳"0"
     */
    private void startHeartTimer(WebSocket conn) {
        // Only one timer exists at a time, so a connection that opens while the timer runs is
        // never pinged by it; the timer keeps its first connection until release clears it.
        if (heartTimer != null) {
            return;
        }
        try {
            heartTimer = new Timer();
            // Runs at once (delay 0) and then every 10,000 ms on the Timer's own thread.
            heartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (conn != null && conn.isOpen()) {
                        // The connection may close between the check and the send, which then
                        // throws here on the timer's thread, out of reach of the catch around schedule().
                        try {
                            conn.send("0");
                        } catch (WebsocketNotConnectedException e) {
                            // cancel stops only this task; the Timer stays in heartTimer, so
                            // startHeartTimer keeps returning early until release or close nulls
                            // it.
                            cancel();
                        }
                    }
                }
            }, 0, 10 * 1000);
        } catch (WebsocketNotConnectedException e) {
            if (heartTimer != null) {
                heartTimer.cancel();
                heartTimer = null;
            }
        }
    }


    /**
     * Shared by onClose and close; each step nulls what it clears, so a second call does nothing.
     */
    private void release() {
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }
        if (ConnectConfig.dataSender != null) {
            ConnectConfig.dataSender.close();
            ConnectConfig.dataSender = null;
        }
    }

    /**
     * 关闭服务
     */
    public void close() {
        try {
            if (scanServer != null) {
                // If stop throws, scanServer stays set and release is skipped.
                scanServer.stop();
                scanServer = null;
            }
            release();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wi-Fi callbacks; onStart fires once the server is listening.
     */
    public interface CommandListener {
        void onCmdMessage(WebSocket conn, String message);

        void onClosed();

        void onStart();
    }

    /**
     * USB callbacks, without onStart because openForUsb never reports a start.
     */
    public interface UsbCommandListener {
        void onCmdMessage(WebSocket conn, String message);

        void onClosed();
    }
}
