/*
 * Keeps one command WebSocket server in a lazily created singleton on ConnectConfig.WS_PORT. Each
 * text message and each closed connection goes to the listener given to open. open does nothing
 * while a server is held, so close must run before a reopen can take effect. The first connection
 * starts a shared heartbeat timer, and any connection that closes cancels it. A server-level error
 * waits a second, closes the server and reopens it one port lower.
 */
package com.evraren.fonego.socket.websocket;

import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.LogcatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * webSocket服务端
 * 命令服务
 */
public class WsServer {
    private static WsServer sInstance;
    /**
     * Null until open creates it and again after close; open checks it so that a second server is
     * never started.
     */
    private WebSocketServer server;
    private Timer heartTimer;

    private WsServer() {

    }

    public static WsServer getInstance() {
        if (sInstance == null) {
            synchronized (WsServer.class) {
                if (sInstance == null) {
                    sInstance = new WsServer();
                }
            }
        }
        return sInstance;
    }

    /**
     * 打开服务，出错时换下一个端口重试
     */
    public void open(CommandListener listener) {
        try {
            // A second open while running keeps the existing server and its original listener; the
            // new listener is dropped.
            if (server == null) {
                server = new WebSocketServer(new InetSocketAddress(ConnectConfig.WS_PORT)) {
                    @Override
                    public void onOpen(WebSocket conn, ClientHandshake handshake) {
                        LogcatUtil.logMsg("Ws 通讯服务器被连接");
                        WsServer.this.startHeartTimer(conn);
                    }

                    @Override
                    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                        LogcatUtil.logMsg("Ws 通讯服务器关闭");
                        if (listener != null) {
                            // The listener is told which connection closed, and unlike the scan
                            // server no shared connection is closed here.
                            listener.onClosed(conn);
                        }
                        WsServer.this.releaseTimer();
                    }

                    @Override
                    public void onMessage(WebSocket conn, String message) {
                        // isGoodJson only feeds the log; the message reaches the listener
                        // unchanged whether or not it parses.
                        LogcatUtil.logMsg("Ws 通讯服务器接收消息:" + message + "，是否为Json：" + JsonUtil.isGoodJson(message));
                        if (listener != null) {
                            listener.onCmdMessage(conn, message);
                        }
                    }

                    @Override
                    public void onError(WebSocket conn, Exception error) {
                        LogcatUtil.logMsg("Ws 通讯服务器错误:" + error.toString());
                        // An error on one connection leaves the server to its other clients; only
                        // an error of the server itself, such as a port in use, moves it.
                        if (conn != null) {
                            return;
                        }
                        try {
                            // The one-second pause runs on the failing server's thread; an
                            // interrupt there is rethrown unchecked, and the retry below does not
                            // happen.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        // close nulls server first; otherwise the null check in open would skip
                        // the reopen.
                        WsServer.this.close();
                        // Same downward walk as the scan server: a failing port p is followed by
                        // p-1, and the value stays in ConnectConfig.
                        ConnectConfig.WS_PORT--;
                        WsServer.this.open(listener);
                    }

                    @Override
                    public void onStart() {
                        LogcatUtil.logMsg("Ws 通讯服务器开启:" + ConnectConfig.WS_PORT);
                    }
                };
                server.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启定时器，每10秒向连接发送心跳"0"
     */
    private void startHeartTimer(WebSocket conn) {
        if (heartTimer != null) {
            return;
        }
        // Fires at once and then every 10,000 ms; only a connection that arrives while no timer
        // exists gets this heartbeat.
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (conn != null && conn.isOpen() && conn.getReadyState().equals(ReadyState.OPEN)) {
                    // The connection may close between the check and the send, which then throws
                    // on this timer's thread; onClose releases the timer.
                    try {
                        conn.send("0");
                    } catch (WebsocketNotConnectedException e) {
                        cancel();
                    }
                }
            }
        }, 0, 10 * 1000);
    }


    /**
     * Reached from onClose and close; nulling the field lets the next connection start a fresh
     * timer.
     */
    private void releaseTimer() {
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }

    }

    /**
     * 关闭服务
     */
    public void close() {
        try {
            if (server != null) {
                // If stop throws, server stays set and releaseTimer is skipped, so open keeps
                // treating the server as running.
                server.stop();
                server = null;
            }
            releaseTimer();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface CommandListener {
        void onCmdMessage(WebSocket conn, String message);

        void onClosed(WebSocket conn);
    }
}
