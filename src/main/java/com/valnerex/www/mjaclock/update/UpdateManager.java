/*
 * Asks a web service for a newer app version and offers to open its download link. checkUpdate
 * checks for a network on the caller's thread, then sends the request from a new thread and parses
 * the reply. If compareVersion finds the server's version newer, it posts showUpdateDialog back to
 * the main looper. Toasts go through T, which works from any thread.
 */
package com.valnerex.www.mjaclock.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.NeetState;
import com.valnerex.www.mjaclock.tools.T;

import java.util.HashMap;
import java.util.Map;

//检查新版本：服务器应答为 版本号|下载地址|更新说明_loadok
public class UpdateManager {
    private static final String URL_VERSION = "http://www.clockapp.example/webService/clock/get_version.php";
    /**
     * Used for toasts, the network check and the dialog; the dialog is skipped if this is an
     * activity that is finishing.
     */
    private Context mContext = null;

    public UpdateManager(Context ctx)
    {
        mContext = ctx;
    }

    public String getVersionName(Context ctx)
    {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return (name == null) ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    //bManual:手动检查，提示已是最新版本及错误  bAuto:每天的自动检查，只在有新版本时提示
    public void checkUpdate(final boolean bManual, boolean bAuto)
    {
        if (!NeetState.isNetworkAvailable(mContext)) {
            if (bManual)
                T.showText(mContext, "请检查网络是否连接？");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ttttt", String.format("%d", timeFun.getNowUTC()));
                String strRet = baseFun.submitPostData(URL_VERSION, params, "utf-8");
                // A reply without the _loadok marker counts as a failure, which automatic checks
                // don't report.
                if (strRet.indexOf("_loadok") < 0) {
                    if (bManual)
                        T.showText(mContext, "检查更新失败，请稍后再试");
                    return;
                }
                // Only the last underscore is cut, so underscores in the URL or note survive, and
                // the split stops at three fields so a note may contain "|". E.g.
                // "1.2|u|fixes_loadok" gives 1.2, u and fixes.
                String[] arr = strRet.substring(0, strRet.lastIndexOf('_')).split("\\|", 3);
                if (arr.length < 2 || baseFun.isStringEmpty(arr[1])) {
                    if (bManual)
                        T.showText(mContext, "检查更新失败，请稍后再试");
                    return;
                }
                final String strVersion = arr[0];
                final String strUrl = arr[1];
                // The note is optional; a two-field reply shows an empty message.
                final String strNote = (arr.length > 2) ? arr[2] : "";
                // An unreadable installed version reads as "" and compares as 0, so any server
                // version with a non-zero part counts as newer.
                if (compareVersion(strVersion, getVersionName(mContext)) > 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(strVersion, strUrl, strNote);
                        }
                    });
                } else if (bManual) {
                    T.showText(mContext, "已是最新版本");
                }
            }
        }.start();
    }

    private void showUpdateDialog(String strVersion, final String strUrl, String strNote)
    {
        // The reply may arrive after the activity has closed; no dialog is shown on it then.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本 " + strVersion);
        builder.setMessage(strNote);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //用浏览器下载
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    T.showText(mContext, "无法打开下载地址");
                }
            }
        });
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }

    //比较点分版本号，如 1.10 > 1.9；返回正数表示v1较新
    private static int compareVersion(String v1, String v2)
    {
        // E.g. "1.10" against "1.9": 10 > 9 gives 1. For "1.2" against "1.2.0" the missing part
        // counts as 0, giving 0.
        String[] a1 = v1.trim().split("\\.");
        String[] a2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a1.length, a2.length); i++) {
            int n1 = (i < a1.length) ? toInt(a1[i]) : 0;
            int n2 = (i < a2.length) ? toInt(a2[i]) : 0;
            if (n1 != n2)
                return (n1 > n2) ? 1 : -1;
        }
        return 0;
    }

    //取开头的数字，如 "3beta" 为 3
    private static int toInt(String s)
    {
        int n = 0;
        // Stops at the first non-digit, so "" or "beta" give 0.
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
            n = n * 10 + (s.charAt(i) - '0');
        return n;
    }
}
