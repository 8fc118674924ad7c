package com.evraren.fonego;

import com.mobie.lib_tool.util.LogcatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Presence link: the desktop holds a TCP connection to this port while it is paired.
 * isConnect is true while such a connection is open.
 */
public class ATcpServer implements Runnable {
    public static volatile boolean isConnect = false;

    private final int port;
    private ServerSocket serverSocket;
    private Socket socket;
    private boolean isRunning = false;

    public ATcpServer(int port) {
        this.port = port;
    }

    /**
     * Listens on its own thread.
     */
    public synchronized void start() {
        isRunning = true;
        new Thread(this, "ATcpServer").start();
    }

    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            synchronized (this) {
                // stop() may have come before the bind
                if (!isRunning) {
                    server.close();
                    return;
                }
                serverSocket = server;
            }
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    if (!isRunning) {
                        client.close();
                        break;
                    }
                    socket = client;
                    isConnect = true;
                }
                try {
                    // The desktop sends nothing we need; end of stream means it has left.
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[1024];
                    while (in.read(buffer) != -1) {
                    }
                } catch (IOException e) {
                    LogcatUtil.logMsg("ATcpServer read: " + e);
                }
                synchronized (this) {
                    isConnect = false;
                    socket = null;
                }
                closeQuietly(client);
            }
        } catch (IOException e) {
            LogcatUtil.logMsg("ATcpServer: " + e);
        } finally {
            stop();
        }
    }

    /**
     * Closes the server socket and the open link.
     */
    public synchronized void stop() {
        isRunning = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
        isConnect = false;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
