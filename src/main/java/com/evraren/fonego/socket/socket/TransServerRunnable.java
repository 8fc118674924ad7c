package com.evraren.fonego.socket.socket;

import android.net.Uri;

import com.evraren.fonego.socket.SocketConfig;
import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.LogcatUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Serves one transfer: the desktop sends an order id and '\n', then the order of that id
 * (of the device with the peer's IP) is carried out: push, pull, mms part or file slice.
 */
public class TransServerRunnable implements Runnable {
    private final Socket socket;
    private volatile boolean isExit = false;

    public TransServerRunnable(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String orderId = readLine(in);
            String ip = socket.getInetAddress().getHostAddress();
            // A copy, since other threads add and clear devices meanwhile
            for (DeviceInfo device : new ArrayList<>(ConnectConfig.connectDevices)) {
                if (!ip.equals(device.getIp())) {
                    continue;
                }
                if (orderId.equals(device.getOrderPushID())) {
                    receivePush(in, device.getOrderPushSavePath());
                    break;
                } else if (orderId.equals(device.getOrderPullID())) {
                    try (InputStream file = new FileInputStream(device.getOrderPullPath())) {
                        copy(file, out);
                    }
                    break;
                } else if (orderId.equals(device.getOrderMmspID())) {
                    try (InputStream part = MobieTool.getContext().getContentResolver()
                            .openInputStream(Uri.parse(device.getOrderMmspPath()))) {
                        if (part != null) {
                            copy(part, out);
                        }
                    }
                    break;
                } else if (orderId.equals(device.getOrderSpecialID())) {
                    sendSlice(device.getOrderSpecialPath(), out);
                    break;
                }
            }
        } catch (IOException e) {
            LogcatUtil.logMsg("TransServerRunnable: " + e);
        } finally {
            closeSocket();
            // After exit() the caller clears the list itself while iterating it
            if (!isExit) {
                SocketConfig.serverRunnables.remove(this);
            }
        }
    }

    /**
     * Reads the order id byte by byte up to '\n', so nothing after it is consumed.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /**
     * PUSH: the rest of the stream is the file.
     */
    private static void receivePush(InputStream in, String savePath) throws IOException {
        try (OutputStream file = new FileOutputStream(savePath)) {
            copy(in, file);
        }
    }

    /**
     * Special order, path "<file>:<offset>:<length>": sends that slice of the file.
     */
    private static void sendSlice(String path, OutputStream out) throws IOException {
        int lengthAt = path.lastIndexOf(':');
        int offsetAt = path.lastIndexOf(':', lengthAt - 1);
        String filePath = path.substring(0, offsetAt);
        long offset = Long.parseLong(path.substring(offsetAt + 1, lengthAt).trim());
        long length = Long.parseLong(path.substring(lengthAt + 1).trim());
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            file.seek(offset);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int len = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
                left -= len;
            }
            out.flush();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the transfer by closing its socket.
     */
    public void exit() {
        isExit = true;
        closeSocket();
    }
}
