/*
 * Reads system properties through reflection to tell which system family the device runs, and
 * picks the call-recording folder from that.
 */
package com.valnerex.www.mjaclock.tools;

import java.lang.reflect.Method;

public class SystemInfoUtils {
    private static String getProp(String key)
    {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            // Any failure or null value reads as "", so isMIUI is false whenever the property
            // can't be read.
            return (value == null) ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    //是否小米MIUI系统
    public static boolean isMIUI()
    {
        return !getProp("ro.miui.ui.version.name").isEmpty();
    }

    //通话录音所在文件夹(路径中包含它的音乐不显示)，不能为空
    public static String getCallRec()
    {
        if (isMIUI())
            return "/MIUI/sound_recorder/call_rec";
        return "/call_rec";
    }
}
