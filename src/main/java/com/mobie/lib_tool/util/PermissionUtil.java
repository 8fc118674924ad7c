/*
 * Requests runtime permissions through the grantor library's PermissionsUtil and reports the
 * outcome through the simpler PermissionRequestListener. It also checks granted state through the
 * package manager and remembers in shared preferences whether a permission was requested before.
 * checkPermission depends on getPackageName. isCanRequestSystemPermission writes its flag on the
 * first call, so the order of calls changes its answer.
 */
package com.mobie.lib_tool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PermissionUtil {

    /**
     * The permission arrays passed back by the library are dropped, so the listener cannot tell
     * which permissions were affected. A null listener is allowed.
     */
    public static void requestPermission(final Context context, String[] permissions, final PermissionRequestListener listener) {
        PermissionsUtil.requestPermission(context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permission) {
                if (listener != null) {
                    listener.permissionGranted();
                }
            }

            @Override
            public void permissionDenied(String[] permission) {
                if (listener != null) {
                    listener.permissionDenied();
                }
            }
        }, permissions, false, null);
    }

    /**
     * Returns null when the package lookup throws. checkPermission then fails in
     * Objects.requireNonNull with a NullPointerException.
     */
    private static String getPackageName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.packageName;
    }

    public static boolean checkPermission(Context context, String permission) {
        //通过核对包管理器来判断是否拥有权限 PackageManager.PERMISSION_GRANTED = 0; PackageManager.PERMISSION_DENIED = -1
        return context.getPackageManager().checkPermission(permission, Objects.requireNonNull(getPackageName(context))) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every permission is checked with no early exit. The result is true only when none is denied,
     * so an empty array gives true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        List<Boolean> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            permissionList.add(checkPermission(context, permission));
        }
        return !permissionList.contains(false);
    }

    public interface PermissionRequestListener {

        void permissionGranted();

        void permissionDenied();

    }

    /**
     * 第一次调用本方法返回true；之后返回 ActivityCompat.shouldShowRequestPermissionRationale 的结果
     */
    public static boolean isCanRequestSystemPermission(AppCompatActivity activity, String permission) {
        // 查看之前是否请求过权限
        boolean systemRequestPermission = SharedPrefencedUtil.getBoolean(activity, "KEY_PERMISSION_SYSTEM_REQUEST:" + permission, false);
        // The preference key includes the permission name, so each permission keeps its own
        // first-request flag.
        if(systemRequestPermission) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity,permission);
        } else {
            // 表示第一次请求权限，还没有请求过，不需要解释直接请求，保留一个flag
            SharedPrefencedUtil.putBoolean(activity, "KEY_PERMISSION_SYSTEM_REQUEST:" + permission, true);
            return true;
        }
    }
}
