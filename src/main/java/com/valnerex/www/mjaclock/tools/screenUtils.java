/*
 * Returns the display size in pixels from the resources' metrics, width as x and height as y.
 */
package com.valnerex.www.mjaclock.tools;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class screenUtils {
    //屏幕宽高(像素)
    public static Point getScreenSize(Context ctx)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
