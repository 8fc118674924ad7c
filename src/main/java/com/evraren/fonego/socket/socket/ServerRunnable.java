/*
 * Runs the transfer listener on whichever thread calls run(). It binds the fixed port, then loops
 * accepting connections, registering each handler in SocketConfig.serverRunnables before starting
 * its thread. releaseSocket() from another thread closes the server socket, which makes the
 * blocked accept() throw and ends run(); on the way out, run() calls releaseSocket() in its
 * finally block.
 */
package com.evraren.fonego.socket.socket;

import com.evraren.fonego.socket.SocketConfig;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.LogcatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Transfer server on ConnectConfig.SOCKET_PORT: each accepted connection is served by a
 * TransServerRunnable on its own thread.
 */
public class ServerRunnable implements Runnable {
    private ServerSocket serverSocket;
    private boolean isRunning = true;

    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket();
            // Reusing the address lets a restart bind the port while an old connection is still in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ConnectConfig.SOCKET_PORT));
            synchronized (this) {
                // releaseSocket() may have come before the bind
                if (!isRunning) {
                    server.close();
                    return;
                }
                serverSocket = server;
            }
            while (isRunning) {
                Socket socket = server.accept();
                TransServerRunnable runnable = new TransServerRunnable(socket);
                // Registered before its thread starts, so the handler's own removal at the end
                // finds it in the list.
                SocketConfig.serverRunnables.add(runnable);
                new Thread(runnable).start();
            }
        } catch (IOException e) {
            LogcatUtil.logMsg("ServerRunnable: " + e);
        } finally {
            releaseSocket();
        }
    }

    /**
     * Closes the server socket, which ends the accept loop.
     */
    public synchronized void releaseSocket() {
        isRunning = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }
}
