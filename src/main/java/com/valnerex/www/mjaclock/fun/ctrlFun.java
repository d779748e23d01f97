/*
 * Converts between dp and px using the display density, and restyles a NumberPicker. From API 29
 * the styling uses the picker's public setters, and otherwise it uses reflection on the picker's
 * private divider and wheel-paint fields. Any exception in the styling methods is caught and
 * printed, and the picker stays as it was.
 */
package com.valnerex.www.mjaclock.fun;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

//控件相关的公共函数
public class ctrlFun {
    public static int px2dp(Context ctx, int px)
    {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // At density 2.75, 100 px gives round(36.36) = 36 dp.
        return Math.round(px / scale);
    }

    public static int dp2px(Context ctx, int dp)
    {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // At density 2.75, 480 dp gives 1320 px.
        return Math.round(dp * scale);
    }

    //设置NumberPicker分割线颜色
    public static void setNumberPickerDividerColor(NumberPicker picker, int color)
    {
        try {
            //API 29起不能反射，透明时去掉分割线
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Color.alpha(color) == 0) {
                picker.setSelectionDividerHeight(0);
                return;
            }
            // Below API 29, and also on API 29 and later for a colour that is not fully
            // transparent, the private divider field is replaced with a plain colour drawable.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置NumberPicker文字颜色、大小(sp)
    public static void setNumberPickerTextColor(NumberPicker picker, int color, int size)
    {
        try {
            // The size is converted from sp once, so both paths apply the same pixel size.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, picker.getResources().getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.setTextColor(color);
                picker.setTextSize(px);
                return;
            }
            Field field = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            field.setAccessible(true);
            Paint paint = (Paint) field.get(picker);
            paint.setColor(color);
            paint.setTextSize(px);
            // The wheel paint draws the rows around the selection; the selected row is the
            // picker's EditText child, so it gets the same colour and size, given in px so it is
            // not scaled again.
            for (int i = 0; i < picker.getChildCount(); i++) {
                View child = picker.getChildAt(i);
                if (child instanceof EditText) {
                    ((EditText) child).setTextColor(color);
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                }
            }
            picker.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
