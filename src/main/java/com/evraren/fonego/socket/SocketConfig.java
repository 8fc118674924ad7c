/*
 * Shared list of live transfer handlers, added by ServerRunnable and removed by the handlers
 * themselves.
 */
package com.evraren.fonego.socket;

import com.evraren.fonego.socket.socket.TransServerRunnable;

import java.util.Vector;

public class SocketConfig {
    //正在服务的传输连接
    public static Vector<TransServerRunnable> serverRunnables = new Vector<>();
}
