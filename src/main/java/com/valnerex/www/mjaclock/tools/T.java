/*
 * Shows a toast from any thread: directly on the main thread, otherwise posted to the main looper,
 * since a toast is shown from a thread with a looper.
 */
package com.valnerex.www.mjaclock.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

//提示信息
public class T {
    public static void showText(Context ctx, String text)
    {
        // The one-argument form always uses the short duration.
        showText(ctx, text, false);
    }

    public static void showText(final Context ctx, final String text, final boolean longTime)
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        //非主线程时转到主线程显示
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
