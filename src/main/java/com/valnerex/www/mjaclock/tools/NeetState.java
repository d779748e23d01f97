/*
 * Reports whether the device has a connected active network; a null caller context falls back to
 * the application context.
 */
package com.valnerex.www.mjaclock.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnerex.www.mjaclock.AppContext;

//网络状态
public class NeetState {
    public static boolean isNetworkAvailable(Context ctx)
    {
        if (ctx == null)
            ctx = AppContext.getContext();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
