/*
 * Holds one row of the background chooser: a left and a right slot, each with a name, an image
 * source path, a text color and a decoded drawable. loadImg fills each slot whose drawable is
 * still null, picking the source by the slot's name: a bundled raw image for the default, a local
 * file for names containing "custom_", or otherwise a download through fileFun into the alarm
 * background folder. A slot whose bitmap cannot be obtained keeps a null drawable, and the adapter
 * treats that slot as empty.
 */
package com.valnerex.www.mjaclock.clockAlarmBg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.tools.myPathUtils;

import java.io.IOException;
import java.io.InputStream;

public class alarmbgItem
{
    /**
     * Position of this row in the adapter's list; the adapter relies on the two being equal.
     */
    int index = 0;
    int textColorLeft;
    int textColorRight;
    public String strNameLeft = "";
    public String strImgLeftSrc = "";
    BitmapDrawable imgLeft = null;
    public String strNameRight = "";
    public String strImgRightSrc = "";
    BitmapDrawable imgRight = null;

    public void loadImg(Context context)
    {
        final String path = myPathUtils.getAlarmBgImgPath();
        Bitmap bmp = null;

        // Only a slot without a drawable is loaded, so calling loadImg again keeps images already
        // decoded.
        if(imgLeft == null) {
            bmp = null;
            // The left slot is checked only against "def_0" and the right only against "def_1", so
            // each bundled default can appear only on its own side.
            if(strNameLeft.equals("def_0")) {
                InputStream is = context.getResources().openRawResource(R.raw.alarm_back_1);
                bmp = BitmapFactory.decodeStream(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(strNameLeft.contains("custom_"))
            {
                bmp = fileFun.getDiskBitmap(strImgLeftSrc);//本地
            }
            else {
                // Unlike the right slot, the left one goes to the download even when its source
                // path is empty.
                bmp = fileFun.downloadImgAndCatch(context, strImgLeftSrc, path);//网络
            }
            if (bmp != null) {
                imgLeft = new BitmapDrawable(context.getResources(), bmp);
            }
        }
        if(imgRight == null) {
            bmp = null;
            if(strNameRight.equals("def_1")) {
                InputStream is = context.getResources().openRawResource(R.raw.alarm_back_2);
                bmp = BitmapFactory.decodeStream(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(strNameRight.contains("custom_"))
            {
                bmp = fileFun.getDiskBitmap(strImgRightSrc);//本地
            }
            else if(!strImgRightSrc.equals("")) {
                bmp = fileFun.downloadImgAndCatch(context, strImgRightSrc, path);//网络
            }
            if (bmp != null) {
                imgRight = new BitmapDrawable(context.getResources(), bmp);
            }
        }
    }
}
