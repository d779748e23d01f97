/*
 * Opens a system power-saving screen for this app when isMIUI reports true, passing the package
 * name and app label as extras. checkCansetShenYin resolves the same intent before the option is
 * offered. jumpShenYin falls back to the app-details screen if the start fails.
 */
package com.valnerex.www.mjaclock.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;

//MIUI神隐模式(省电策略)
public class ShenYin {
    private static Intent getIntent()
    {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", ctx.getPackageName());
        intent.putExtra("package_label", ctx.getString(R.string.app_name));
        return intent;
    }

    public static boolean checkCansetShenYin(Context ctx)
    {
        if (!SystemInfoUtils.isMIUI())
            return false;
        // resolveActivity returns null when that screen isn't installed on this device.
        return ctx.getPackageManager().resolveActivity(getIntent(), 0) != null;
    }

    public static void jumpShenYin(Activity a)
    {
        if (!PermissionCheck.startIntent(a, getIntent()))
            PermissionCheck.jumpToDef(a);
    }
}
