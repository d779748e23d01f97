/*
 * Wraps the system vibrator; every call is skipped when the service is unavailable.
 */
package com.valnerex.www.mjaclock.tools;

import android.content.Context;
import android.os.Vibrator;

//震动
public class VibratorUtil {
    private Vibrator mVibrator = null;

    public VibratorUtil(Context ctx)
    {
        mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    //pattern:停、震交替的毫秒数  repeat:是否循环
    public void Vibrate(long[] pattern, boolean repeat)
    {
        if (mVibrator == null)
            return;
        // A repeat index of 0 loops the whole pattern from its start until stop; -1 plays it once.
        mVibrator.vibrate(pattern, repeat ? 0 : -1);
    }

    public void stop()
    {
        if (mVibrator != null)
            mVibrator.cancel();
    }
}
