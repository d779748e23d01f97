/*
 * Checks runtime permissions and opens the system screens where the user can grant them.
 * CheckPermisionAndJump records in the sp_mjaclock preferences that it has asked for a permission.
 * It uses that flag with the rationale check to tell a first request from a permanent refusal. The
 * jump methods build intents and send them through startIntent, which reports whether anything
 * started so that callers can fall back to the app-details screen.
 */
package com.valnerex.www.mjaclock.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valnerex.www.mjaclock.AppContext;

import java.util.ArrayList;
import java.util.List;

//权限检查及跳转到权限设置界面
public class PermissionCheck {
    /**
     * Every request made here shares this code, so their results can't be told apart by code.
     */
    private static final int REQUEST_CODE = 1;

    //检查全局需要的权限，缺少的一次申请
    public static boolean CheckAllPermisions(Activity a)
    {
        String[] all = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        List<String> need = new ArrayList<String>();
        for (String p : all) {
            if (!hassPermission(a, p))
                need.add(p);
        }
        // Nothing is requested when all three are already granted.
        if (need.size() == 0)
            return true;
        // The answer arrives later in the activity's onRequestPermissionsResult; false here only
        // means a request was made.
        ActivityCompat.requestPermissions(a, need.toArray(new String[need.size()]), REQUEST_CODE);
        return false;
    }

    public static boolean hassPermission(Context ctx, String permission)
    {
        if (ctx == null)
            ctx = AppContext.getContext();
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //有权限返回true；否则提示并申请，已被永久拒绝时打开应用详情，返回false
    public static boolean CheckPermisionAndJump(final Activity a, final String permission, String tip)
    {
        // Without an activity nothing can be shown or requested, so only the current state is
        // returned.
        if (a == null)
            return hassPermission(AppContext.getContext(), permission);
        if (hassPermission(a, permission))
            return true;

        T.showText(AppContext.getContext(), tip);
        // Posted to the main looper so that the request and the jump run on the UI thread even
        // when the caller is a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pers = a.getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
                // The flag is kept per permission, under "perm_asked_" plus the permission's name.
                boolean bAsked = pers.getBoolean("perm_asked_" + permission, false);
                //申请过且系统不再弹出说明，即被永久拒绝
                if (bAsked && !ActivityCompat.shouldShowRequestPermissionRationale(a, permission)) {
                    jumpToDef(a);
                } else {
                    // commit writes at once, before the request, so the next call already sees the
                    // flag.
                    pers.edit().putBoolean("perm_asked_" + permission, true).commit();
                    ActivityCompat.requestPermissions(a, new String[]{permission}, REQUEST_CODE);
                }
            }
        });
        return false;
    }

    //MIUI的权限编辑界面，其它系统为应用详情
    public static void jumpToPermissionsEditorActivity(Activity a)
    {
        if (SystemInfoUtils.isMIUI()) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", AppContext.getContext().getPackageName());
            // If the editor can't be started, this falls through to the details screen.
            if (startIntent(a, intent))
                return;
        }
        jumpToDef(a);
    }

    //应用详情
    public static void jumpToDef(Activity a)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + AppContext.getContext().getPackageName()));
        startIntent(a, intent);
    }

    //a为空时从AppContext启动
    static boolean startIntent(Activity a, Intent intent)
    {
        try {
            if (a != null) {
                a.startActivity(intent);
            } else {
                // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Reached only after one of the two caught exceptions; any other exception propagates to
        // the caller.
        return false;
    }
}
