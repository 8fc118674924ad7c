package com.mobie.lib_tool.util.scan;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.mobie.lib_tool.MobieTool;
import com.mobie.lib_tool.R;
import com.mobie.lib_tool.bean.CmdInfo;
import com.mobie.lib_tool.config.ConnectConfig;
import com.mobie.lib_tool.config.PermissionConfig;
import com.mobie.lib_tool.util.EventBusUtil;
import com.mobie.lib_tool.util.EventFunc;
import com.mobie.lib_tool.util.FileResUtil;
import com.mobie.lib_tool.util.JsonUtil;
import com.mobie.lib_tool.util.LogcatUtil;
import com.mobie.lib_tool.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;

/**
 * 扫描数据上传: one DATA message per requested type over ConnectConfig.dataSender, then SCAN end.
 */
public class ScanDataManager {
    // 1 照片 2 音乐 3 视频 4 文档 5 联系人 6 短信 7 通话记录
    private static final int TYPE_PHOTO = 1, TYPE_MUSIC = 2, TYPE_VIDEO = 3, TYPE_DOC = 4,
            TYPE_CONTACT = 5, TYPE_SMS = 6, TYPE_CALL_LOG = 7;

    public enum ScanState {
        SCAN_START, SCAN_END
    }

    private static ScanDataManager sInstance;
    private Integer[] scanTypes;
    private volatile ScanState scanState = ScanState.SCAN_END;

    private ScanDataManager() {

    }

    public static ScanDataManager getInstance() {
        if (sInstance == null) {
            synchronized (ScanDataManager.class) {
                if (sInstance == null) {
                    sInstance = new ScanDataManager();
                }
            }
        }
        return sInstance;
    }

    public void setScanTypes(Integer[] scanTypes) {
        this.scanTypes = scanTypes;
    }

    /**
     * SCAN_END stops a running upload between types and while it waits for a permission.
     */
    public void refreshScanState(ScanState scanState) {
        this.scanState = scanState;
    }

    /**
     * 开始上传: the requested types one after another on a background thread, then the end message.
     */
    public void startUpload() {
        final Integer[] types = scanTypes;
        scanState = ScanState.SCAN_START;
        new Thread(() -> {
            Context context = MobieTool.getContext();
            if (types != null) {
                for (Integer type : types) {
                    if (scanState == ScanState.SCAN_END)
                        break;
                    List<Map<String, Object>> list = readType(context, type);
                    if (list == null || scanState == ScanState.SCAN_END)
                        continue;
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("type", type);
                    data.put("list", list);
                    send("DATA", data);
                    LogcatUtil.logMsg("扫描数据已上传 type=" + type + " size=" + list.size());
                }
            }
            if (scanState != ScanState.SCAN_END) {
                Map<String, Object> end = new LinkedHashMap<>();
                end.put("subcmd", "end");
                send("SCAN", end);
                scanState = ScanState.SCAN_END;
            }
        }).start();
    }

    private void send(String cmd, Object response) {
        WebSocket sender = ConnectConfig.dataSender;
        if (sender != null && sender.isOpen()) {
            CmdInfo cmdInfo = new CmdInfo();
            cmdInfo.setCmd(cmd);
            cmdInfo.setResponse(response);
            sender.send(JsonUtil.toJsonStr(cmdInfo));
        }
    }

    /**
     * The items of one type, or null when the type is unknown or its permission was not granted.
     */
    private List<Map<String, Object>> readType(Context context, int type) {
        switch (type) {
            case TYPE_PHOTO:
            case TYPE_MUSIC:
            case TYPE_VIDEO:
            case TYPE_DOC:
                if (!waitPermission(context, type))
                    return null;
                List<Map<String, Object>> files = new ArrayList<>();
                walkFiles(Environment.getExternalStorageDirectory(), type, files);
                return files;
            case TYPE_CONTACT:
                return waitPermission(context, type) ? queryRows(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        new String[]{"name", "number"}) : null;
            case TYPE_SMS:
                return waitPermission(context, type) ? queryRows(context, Telephony.Sms.CONTENT_URI,
                        new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE},
                        new String[]{"address", "body", "date", "type"}) : null;
            case TYPE_CALL_LOG:
                return waitPermission(context, type) ? queryRows(context, CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                        new String[]{"number", "date", "duration", "type"}) : null;
            default:
                return null;
        }
    }

    // 递归遍历存储目录
    private void walkFiles(File dir, int type, List<Map<String, Object>> list) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (scanState == ScanState.SCAN_END)
                return;
            if (file.isDirectory()) {
                walkFiles(file, type, list);
            } else if (isFileOfType(file.getName(), type)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("path", file.getAbsolutePath());
                item.put("size", file.length());
                item.put("time", file.lastModified());
                list.add(item);
            }
        }
    }

    private boolean isFileOfType(String name, int type) {
        switch (type) {
            case TYPE_PHOTO:
                return FileResUtil.isNormalJpgFile(name);
            case TYPE_MUSIC:
                return FileResUtil.isNormalMp3File(name);
            case TYPE_VIDEO:
                return FileResUtil.isNormalMp4File(name);
            default:
                return FileResUtil.isDocFile(name);
        }
    }

    /**
     * One item per row, keyed by names; integer columns stay numbers, the others are text.
     */
    private List<Map<String, Object>> queryRows(Context context, Uri uri, String[] columns, String[] names) {
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor == null)
            return list;
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> item = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    int index = cursor.getColumnIndex(columns[i]);
                    item.put(names[i], cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER
                            ? (Object) cursor.getLong(index) : cursor.getString(index));
                }
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private boolean hasPermission(Context context, int type) {
        switch (type) {
            case TYPE_CONTACT:
                return PermissionUtil.checkPermission(context, Manifest.permission.READ_CONTACTS);
            case TYPE_SMS:
                return PermissionUtil.checkPermission(context, Manifest.permission.READ_SMS);
            case TYPE_CALL_LOG:
                return PermissionUtil.checkPermission(context, Manifest.permission.READ_CALL_LOG);
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    return Environment.isExternalStorageManager();
                return PermissionUtil.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private boolean isLoading(int type) {
        switch (type) {
            case TYPE_CONTACT:
                return PermissionConfig.isContactLoading;
            case TYPE_SMS:
                return PermissionConfig.isSmsLoading;
            case TYPE_CALL_LOG:
                return PermissionConfig.isPhoneLoading;
            default:
                return PermissionConfig.isFileLoading;
        }
    }

    /**
     * A missing permission: asks the screen for it (the loading flag is set first, the screen's
     * dialog or settings return clears it), then waits until it is granted, the request is
     * dismissed or the scan ends.
     */
    private boolean waitPermission(Context context, int type) {
        if (hasPermission(context, type))
            return true;
        switch (type) {
            case TYPE_CONTACT:
                PermissionConfig.isContactLoading = true;
                EventBusUtil.post(new EventFunc.NotifyShowPermissionDialog(context.getString(R.string.permission_contact)));
                break;
            case TYPE_SMS:
                PermissionConfig.isSmsLoading = true;
                EventBusUtil.post(new EventFunc.NotifyShowPermissionDialog(context.getString(R.string.permission_sms)));
                break;
            case TYPE_CALL_LOG:
                PermissionConfig.isPhoneLoading = true;
                EventBusUtil.post(new EventFunc.NotifyShowPermissionDialog(context.getString(R.string.permission_phone_state)));
                break;
            default:
                PermissionConfig.isFileLoading = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    EventBusUtil.post(new EventFunc.NotifyRequestManageFile());
                else
                    EventBusUtil.post(new EventFunc.NotifyShowPermissionDialog(context.getString(R.string.permission_storage)));
                break;
        }
        while (isLoading(type) && !hasPermission(context, type) && scanState != ScanState.SCAN_END) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                break;
            }
        }
        return hasPermission(context, type);
    }
}
