/*
 * Writes debug messages to logcat when AppConfig.isLogDebug is set. When AppConfig.isDebug is set,
 * it also copies the output of a logcat process into a timestamped file under the external storage
 * root. The copy runs on a new background thread that owns the process and its stream for as long
 * as they last. The two flags are checked separately, so messages can be logged without being
 * saved, or saved without being logged here.
 */
package com.mobie.lib_tool.util;

import android.os.Environment;
import android.util.Log;

import com.mobie.lib_tool.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Title: 日志輸出相關
 */
public class LogcatUtil {

    /**
     * This is the default tag for the one-argument logMsg. Both overloads also prefix every
     * message with "logMsg: ".
     */
    private static final String TAG = "LogUtil";

    public static void logMsg(String msg) {
        if(AppConfig.isLogDebug)
            Log.i(TAG,"logMsg: " + msg);
    }

    public static void logMsg(String tag,String msg) {
        if(AppConfig.isLogDebug)
            Log.i(tag,"logMsg: " + msg);
    }


    /**
     * Each call starts its own logcat process and copy thread and writes a file named to the
     * second. The folder is made with mkdir, which creates only the last path level.
     */
    public static void saveLogToFile() {
        if(!AppConfig.isDebug)
            return;
        final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            Process logcatProcess;
            // logcat without -d keeps streaming, so the copy thread below runs until the process
            // ends or the stream fails, and then ends the process.
            logcatProcess = Runtime.getRuntime().exec("logcat");
            final InputStream logInStream = logcatProcess.getInputStream();
            new Thread() {
                public void run() {
                    final String LOG_PATH_DIR = sdcardPath + File.separator +  "BDT"  + "-Logcat";//log日志存放路径

                    File fileFolder = new File(LOG_PATH_DIR);
                    if (!fileFolder.exists() || !fileFolder.isDirectory())
                        fileFolder.mkdir();
                    // Hyphens stand in for colons in the time, so the name stays a valid file
                    // name.
                    String logPath = fileFolder.getPath() + "/" + getCurrentTime("yyyy-MM-dd HH-mm-ss") + ".log";
                    FileOutputStream logOutStream = null;
                    try {//生成本地文件
                        logOutStream = new FileOutputStream(logPath);
                        byte[] data = new byte[1024];
                        int len = 0;
                        while (-1 != (len = logInStream.read(data))) {
                            logOutStream.write(data, 0, len);
                            // Flushing after each chunk keeps the file current while logcat is
                            // still streaming.
                            logOutStream.flush();
                        }
                    } catch (Exception error) {
                        logMsg("read logcat process failed. message: " + error.getMessage());
                    } finally {
                        if (logOutStream != null) {
                            try {
                                logOutStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Ends logcat, which would otherwise stream on, and closes its output
                        logcatProcess.destroy();
                    }
                }
            }.start();
        } catch (Exception error) {
            logMsg("open logcat process failed. message: " + error.getMessage());
        }
    }

    /**
     * The pattern comes from the caller, and the time is shown in the device's default zone.
     */
    public static String getCurrentTime(String formatString) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        return  sdf.format(new Date(System.currentTimeMillis()));
    }


}
