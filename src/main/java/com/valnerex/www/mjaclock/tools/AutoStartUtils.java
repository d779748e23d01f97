/*
 * Finds a system screen where the user can let this app start on its own. getIntent walks
 * COMPONENTS and returns the first row whose maker matches this device and whose activity the
 * package manager resolves. checkCansetAutoStart only reports whether such a screen exists.
 * jumpStartInterface opens it, and falls back to the app-details screen when none resolves or the
 * start fails.
 */
package com.valnerex.www.mjaclock.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.valnerex.www.mjaclock.AppContext;

//各厂商的自启动管理界面
public class AutoStartUtils {
    //厂商(小写)及其自启动管理界面，同一厂商按顺序尝试
    private static final String[][] COMPONENTS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"oppo", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"meizu", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"samsung", "com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
    };

    //本机可用的自启动界面，没有时为null
    private static Intent getIntent()
    {
        // Lower-cased because the table's makers are lower case; a null MANUFACTURER becomes ""
        // and matches no row.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        for (String[] item : COMPONENTS) {
            // Several rows may share a maker; they are tried in table order, so an earlier row
            // wins when more than one resolves.
            if (!maker.equals(item[0]))
                continue;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(item[1], item[2]));
            // resolveActivity returns null when that component isn't installed, which moves on to
            // the next row.
            if (AppContext.getContext().getPackageManager().resolveActivity(intent, 0) != null)
                return intent;
        }
        return null;
    }

    public static boolean checkCansetAutoStart()
    {
        return getIntent() != null;
    }

    public static void jumpStartInterface(Activity a)
    {
        Intent intent = getIntent();
        if (intent == null || !PermissionCheck.startIntent(a, intent))
            PermissionCheck.jumpToDef(a);
    }
}
