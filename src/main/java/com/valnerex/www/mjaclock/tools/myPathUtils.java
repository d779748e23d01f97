/*
 * Builds folders in the app's own mjaclock folder under the external storage root, creating each
 * one on first request.
 */
package com.valnerex.www.mjaclock.tools;

import android.os.Environment;

import java.io.File;

//程序用到的文件夹，均以"/"结尾
public class myPathUtils {
    private static String getPath(String sub)
    {
        // E.g. getPath("temp") gives the storage root plus "/mjaclock/temp/".
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mjaclock/" + sub + "/";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return path;
    }

    //临时文件(头像、背景裁剪)
    public static String getPathHeaderTempPath()
    {
        return getPath("temp");
    }

    //闹钟背景图片
    public static String getAlarmBgImgPath()
    {
        return getPath("alarmbg");
    }

    //提醒库图片缓存
    public static String getPathOnlineClockImgPath()
    {
        return getPath("onlineclock");
    }
}
