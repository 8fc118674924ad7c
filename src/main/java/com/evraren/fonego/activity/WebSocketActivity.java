/*
 * Base activity that starts a WebSocket command server on each resume and routes incoming JSON
 * messages by their cmd field to CONN, SCAN, PUSH, PULL and MMSP handlers. Devices live in the
 * shared ConnectConfig.connectDevices list. A SCAN start opens a second scan server and adds a
 * device with a fresh token, and a later CONN wifi carrying that token attaches the sender's IP
 * and socket. PUSH, PULL and MMSP then find the device by remote IP and record pending transfer
 * IDs and paths on it. Connection state goes out as NotifyRefreshConnect events: 1 accepted, -1
 * rejected, 0 closed.
 */
package com.evraren.fonego.activity;

import android.os.Environment;
import android.text.TextUtils;

import com.evraren.fonego.R;
import com.evraren.fonego.socket.websocket.WsScanServer;
import com.evraren.fonego.socket.websocket.WsServer;
import com.google.gson.Gson;
import com.mobie.lib_tool.base.RootBaseActivity;
import com.mobie.lib_tool.bean.CmdInfo;
import com.mobie.lib_tool.bean.CmdResponseInfo;
import com.mobie.lib_tool.bean.DeviceInfo;
import com.mobie.lib_tool.bean.SubCmdConnectInfo;
import com.mobie.lib_tool.bean.SubCmdScanInfo;
import com.mobie.lib_tool.bean.SubCmdWifiInfo;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.util.EventBusUtil;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.FileResUtil;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.LogcatUtil;
import com.mobie.lib_tool.util.ToastUtil;
import com.mobie.lib_tool.util.TokenUtil;
import com.mobie.lib_tool.util.scan.ScanDataManager;
import com.mobie.lib_tool.widget.HintDialog;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.java_websocket.WebSocket;

public abstract class WebSocketActivity  extends RootBaseActivity {


    /**
     * Created on the first resume and dismissed and released in onDestroy; subclasses show it.
     */
    protected HintDialog settingsDialog;

    //初始化对话框
    private void initConnectDialog() {
        settingsDialog = new HintDialog(WebSocketActivity.this);
        settingsDialog.setTitle(getResources().getString(R.string.dialog_title));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Built once: a dialog still showing from before a pause stays the one the field holds
        if (settingsDialog == null)
            initConnectDialog();//初始化设置对话框
        // Runs on every resume, each time passing a new listener to WsServer.
        initWsSocket();//初始化WebSocket
    }

    private void initWsSocket() {
        //开启服务
        WsServer.getInstance().open(new WsServer.CommandListener() {
            /**
             * 接受命令
             *
             * @param socket
             * @param content
             */
            @Override
            public void onCmdMessage(WebSocket socket, String content) {
                // Malformed JSON and sockets without a remote address are dropped without any
                // reply.
                if (JsonUtil.isGoodJson(content)) {
                    if (socket.getRemoteSocketAddress() != null) {
                        Map map = JsonUtil.getMapForJson(content);
                        if (map != null) {
                            // The payload comes from the request key, falling back to the response
                            // key. If both are missing, subStr becomes the text "null", which Gson
                            // parses to null, so the handlers below skip it.
                            Object subContent = map.get(CmdInfo.KEY_REQUEST);
                            if (subContent == null)
                                subContent = map.get(CmdInfo.KEY_RESPONSE);
                            // A missing cmd becomes "null" and, like any unknown command, matches
                            // no case and is ignored.
                            String cmd = String.valueOf(map.get(CmdInfo.KEY_CMD));
                            String subStr = String.valueOf(subContent);
                            switch (cmd) {
                                case "CONN"://连接命令
                                    // scan=false: the outcome is reported to the UI through
                                    // EventBus rather than by starting an upload.
                                    onConnCmdMessage(socket, subStr,false);
                                    break;
                                case "SCAN"://同步命令
                                    SubCmdScanInfo info = new Gson().fromJson(subStr, SubCmdScanInfo.class);
                                    if (info == null || TextUtils.isEmpty(info.getSubcmd()))
                                        break;
                                    switch (info.getSubcmd()) {
                                        case "start":
                                            // Opens the scan server; the reply and device
                                            // registration happen later in its onStart callback.
                                            openScanServer(socket,info.getTypes());
                                            break;
                                        case "stop":
                                            // Ends the scan state without closing the scan server.
                                            ScanDataManager.getInstance().refreshScanState(ScanDataManager.ScanState.SCAN_END);
                                            break;
                                    }
                                    break;
                                case "PUSH":
                                    SubCmdWifiInfo info_push = new Gson().fromJson(subStr, SubCmdWifiInfo.class);
                                    if (info_push != null)
                                        onWifiPushCmdMessage(socket,info_push);
                                    break;
                                case "PULL":
                                    SubCmdWifiInfo info_pull = new Gson().fromJson(subStr, SubCmdWifiInfo.class);
                                    if (info_pull != null)
                                        onWifiPullCmdMessage(socket,info_pull);
                                    break;
                                case "MMSP":
                                    SubCmdWifiInfo info_mmsp = new Gson().fromJson(subStr, SubCmdWifiInfo.class);
                                    if (info_mmsp != null)
                                        onWifiMMSPCmdMessage(socket,info_mmsp);
                                    break;
                            }
                        }
                    }
                }
            }

            /**
             * 关闭WebSocket
             *
             * @param socket
             */
            @Override
            public void onClosed(WebSocket socket) {
                //更新连接状态文本
                EventBusUtil.post(new EventFunc.NotifyRefreshConnect(0, null));
                // Clearing every device invalidates all tokens, so a later CONN on either server
                // is rejected until a new SCAN start.
                ConnectConfig.connectDevices.clear();//清空设备列表
            }
        });
    }

    /**
     * scanSocket is the main-server socket that asked for the scan. The reply, carrying the scan
     * port and token, goes back on it, and the client is then expected to connect to the scan
     * server and send CONN wifi with that token.
     */
    private void openScanServer(WebSocket scanSocket,Integer[] types) {
        WsScanServer.getInstance().openForWifi(new WsScanServer.CommandListener() {
            @Override
            public void onStart() {
                //检测是否连接
                //若连接：开始上传
                if (scanSocket != null && scanSocket.isOpen()) {
                    //开始上传预处理,获取传输端口、秘钥Token
                    String t = TokenUtil.getToken();
                    // The token from TokenUtil becomes the key that a later CONN must present to
                    // be accepted.
                    SubCmdScanInfo scanInfo = new SubCmdScanInfo("start", ConnectConfig.WS_SCAN_PORT, t);
                    CmdInfo cmdInfo = new CmdInfo();
                    cmdInfo.setCmd("SCAN");
                    cmdInfo.setResponse(scanInfo);
                    //发送命令
                    scanSocket.send(JsonUtil.toJsonStr(cmdInfo));
                    //初始化数据
                    ScanDataManager.getInstance().setScanTypes(types);
                    DeviceInfo deviceInfo = new DeviceInfo(t);
                    ConnectConfig.connectDevices.add(deviceInfo);
                }
            }

            @Override
            public void onCmdMessage(WebSocket socket, String content) {
                if (JsonUtil.isGoodJson(content)) {
                    if (socket.getRemoteSocketAddress() != null) {
                        Map map = JsonUtil.getMapForJson(content);
                        if (map != null) {
                            Object subContent = map.get(CmdInfo.KEY_REQUEST);
                            if (subContent == null)
                                subContent = map.get(CmdInfo.KEY_RESPONSE);
                            String cmd = String.valueOf(map.get(CmdInfo.KEY_CMD));
                            String subStr = String.valueOf(subContent);
                            // Only CONN is handled on the scan server. With scan=true, an accept
                            // starts the upload and a close shuts the scan server down.
                            if ("CONN".equals(cmd)) {
                                //连接命令
                                onConnCmdMessage(socket, subStr,true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onClosed() {
                //结束上传信号
                ScanDataManager.getInstance().refreshScanState(ScanDataManager.ScanState.SCAN_END);

            }

        });
    }

    /**
     * 连接命令处理
     * @param socket
     */
    private void onConnCmdMessage(WebSocket socket,String sub,boolean scan) {
        // Only the wifi and close subcommands act; any other non-empty subcommand does nothing and
        // sends no reply.
        SubCmdConnectInfo connectInfo = new Gson().fromJson(sub, SubCmdConnectInfo.class);
        if (connectInfo != null && !TextUtils.isEmpty(connectInfo.getSubcmd())) {
            if (connectInfo.getSubcmd().equals("wifi")) {//wifi连接
                boolean isFind = false;
                for (DeviceInfo device : ConnectConfig.connectDevices) {
                    // The token is matched against each device's t, and the first match wins. A
                    // request with no token matches nothing and is rejected.
                    if(device.getT().equals(connectInfo.getToken())) {
                        // Recording the IP is what lets later PUSH, PULL and MMSP commands find
                        // this device by its remote address.
                        device.setIp(socket.getRemoteSocketAddress().getAddress().getHostAddress());//设置设备IP
                        if(device.getSockets()==null)
                            device.setSockets(new Vector<WebSocket>());
                        device.getSockets().add(socket);
                        isFind = true;
                        break;
                    }
                }
                if(isFind){//存在该设备，则回填连接信息
                    // The accept reply and the state event or upload are sent only if the socket
                    // is still open.
                    SubCmdConnectInfo acceptInfo = new SubCmdConnectInfo("accept");
                    CmdResponseInfo cmdResponseInfo = new CmdResponseInfo("CONN", acceptInfo);
                    if (socket.isOpen()) {
                        socket.send(JsonUtil.toJsonStr(cmdResponseInfo));
                        if(!scan) {
                            EventBusUtil.post(new EventFunc.NotifyRefreshConnect(1));
                        }else{//扫描，直接启动上传扫描数据服务
                            ScanDataManager.getInstance().startUpload();
                        }
                    }
                }
                else //不存在该设备，拒绝连接
                {
                    // Reject carries code 1. On the scan server no UI event is posted for a
                    // rejection.
                    SubCmdConnectInfo rejectInfo = new SubCmdConnectInfo("reject",1);
                    CmdResponseInfo cmdResponseInfo = new CmdResponseInfo("CONN", rejectInfo);
                    if (socket.isOpen()) {
                        socket.send(JsonUtil.toJsonStr(cmdResponseInfo));
                        if(!scan) {
                            EventBusUtil.post(new EventFunc.NotifyRefreshConnect(-1));
                        }
                    }
                }
            }else if (connectInfo.getSubcmd().equals("close")) {
                // The IP is passed with the 0 event so the UI can tell which device closed; on the
                // scan channel the whole scan server is closed instead.
                String ip = socket.getRemoteSocketAddress().getAddress().getHostAddress();
                if(!scan)
                    EventBusUtil.post(new EventFunc.NotifyRefreshConnect(0, ip));
                else
                    WsScanServer.getInstance().close();
            }
        } else {//命令错误，提示错误
            // Posted to the UI thread because WebSocket callbacks run on the library's own
            // threads; reached when the payload does not parse or has no subcommand.
            runOnUiThread(() -> ToastUtil.showSnackMsg(getWindow().findViewById(R.id.tv_title),
                    getResources().getString(R.string.hint_device_error)));
        }
    }

    /**
     * WiFi拉取文件处理
     */
    private void onWifiPullCmdMessage(WebSocket socket,SubCmdWifiInfo pullInfo){
        // Devices without an IP, meaning no accepted CONN yet, are skipped; the first IP match
        // also gets this socket added.
        DeviceInfo deviceInfo = null;
        //匹配设备
        for (DeviceInfo device : ConnectConfig.connectDevices) {
            if (TextUtils.isEmpty(device.getIp()))
                continue;
            if(device.getIp().equals(socket.getRemoteSocketAddress().getAddress().getHostAddress())) {
                if(device.getSockets()==null)
                    device.setSockets(new Vector<WebSocket>());
                device.getSockets().add(socket);
                deviceInfo = device;
                break;
            }
        }
        if(deviceInfo!=null){//填充拉取任务
            // A path containing ".thumbdata" or "Zip" and also ":" goes to the special slot. For
            // example, "x:/a.thumbdata" is special, while "/sdcard/a.Zip" with no colon is an
            // ordinary pull.
            if((pullInfo.getPath().contains(".thumbdata")||pullInfo.getPath().contains("Zip"))&&pullInfo.getPath().contains(":")){
                // Each device has one slot per kind, so a new PULL replaces any earlier pending ID
                // and path.
                deviceInfo.setOrderSpecialID(pullInfo.getId());
                deviceInfo.setOrderSpecialPath(pullInfo.getPath());
            }else {
                deviceInfo.setOrderPullID(pullInfo.getId());
                deviceInfo.setOrderPullPath(pullInfo.getPath());
            }
        }
    }

    /**
     * WiFi拉取MMS文件处理
     */
    private void onWifiMMSPCmdMessage(WebSocket socket,SubCmdWifiInfo mmspInfo){
        DeviceInfo deviceInfo = null;
        //匹配设备
        for (DeviceInfo device : ConnectConfig.connectDevices) {
            if (TextUtils.isEmpty(device.getIp()))
                continue;
            if(device.getIp().equals(socket.getRemoteSocketAddress().getAddress().getHostAddress())) {
                if(device.getSockets()==null)
                    device.setSockets(new Vector<WebSocket>());
                device.getSockets().add(socket);
                deviceInfo = device;
                break;
            }
        }
        if(deviceInfo!=null){//填充拉取任务
            deviceInfo.setOrderMmspID(mmspInfo.getId());
            deviceInfo.setOrderMmspPath("content://mms/part/"+mmspInfo.getPart());
        }
    }

    /**
     * WiFi推送文件接收
     */
    private void onWifiPushCmdMessage(WebSocket socket, SubCmdWifiInfo pushInfo) {
        //准备接收数据
        DeviceInfo deviceInfo = null;
        //匹配设备
        for (DeviceInfo device : ConnectConfig.connectDevices) {
            if (TextUtils.isEmpty(device.getIp()))
                continue;
            if(device.getIp().equals(socket.getRemoteSocketAddress().getAddress().getHostAddress())) {
                if(device.getSockets()==null)
                    device.setSockets(new Vector<WebSocket>());
                device.getSockets().add(socket);
                deviceInfo = device;
                break;
            }
        }
        // Nothing is recorded when no device matches this IP or the path is empty.
        if (deviceInfo == null || TextUtils.isEmpty(pushInfo.getPath()))
            return;
        //路径处理
        String path = pushInfo.getPath();
        // Under the external storage root, files in Pictures, Music or Movies get .jpg, .mp3 or
        // .mp4 appended when FileResUtil's check on the path returns false.
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path.startsWith(sdPath + "/Pictures/")) {//*.jpg
            if (!FileResUtil.isJpgFile(path, false))
                path = path + ".jpg";
        } else if (path.startsWith(sdPath + "/Music/")) {//*.mp3
            if (!FileResUtil.isNormalMp3File(path))
                path = path + ".mp3";
        } else if (path.startsWith(sdPath + "/Movies/")) {//*.mp4
            if (!FileResUtil.isNormalMp4File(path))
                path = path + ".mp4";
        }
        //目录处理
        File file = new File(path);
        // A path with no parent makes requireNonNull throw here, before the try block below.
        boolean exist = Objects.requireNonNull(file.getParentFile()).exists();
        if (!exist)
            exist = file.getParentFile().mkdirs();
        if (exist) {
            //重复名处理
            try {
                // If the last dot comes after the last slash it marks an extension. For example,
                // an existing "/a/b.jpg" becomes "/a/b (1).jpg", then "/a/b (2).jpg"; "/a/b"
                // becomes "/a/b (1)". Each try is built from the original path, so the suffixes do
                // not pile up.
                int index = path.lastIndexOf("/");
                int type = path.lastIndexOf(".");
                String name = path;
                int num = 1;
                while (true) {
                    File saveFile = new File(name);
                    if (!saveFile.exists()) {//不存在则创建并退出
                        // createNewFile claims the free name before the order is stored. The push
                        // path keeps the client's original path, while the save path is the final
                        // adjusted name.
                        boolean isCreate = saveFile.createNewFile();
                        if(isCreate&&deviceInfo!=null) {
                            deviceInfo.setOrderPushID(pushInfo.getId());
                            deviceInfo.setOrderPushPath(pushInfo.getPath());
                            deviceInfo.setOrderPushSavePath(name);
                        }
                        break;
                    } else {//存在则重命名
                        if (index < type) {
                            name = path.substring(0, type) + " (" + num + ")" + path.substring(type);
                        } else {
                            name = path + " (" + num + ")";
                        }
                        num++;
                    }
                }
            } catch (Exception e) {
                // An I/O failure leaves the device with no push order; the failure is only logged.
                LogcatUtil.logMsg("push文件路径创建失败："+e);
            }
        }

    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to the
        // finishing activity.
        if (settingsDialog != null) {
            if (settingsDialog.isShowing())
                settingsDialog.dismiss();
            settingsDialog = null;
        }
        super.onDestroy();
    }
}
