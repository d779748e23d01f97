/*
 * Installs itself as the process-wide handler for uncaught exceptions. It appends each exception,
 * with a timestamp and the thread name, to crash.log in the app's files directory, then passes it
 * to whatever handler was installed before. getInstance must be followed by init, which supplies
 * the Context that uncaughtException needs for the file path.
 */
package com.valnerex.www.mjaclock.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//未捕获异常的处理：记录到文件，再交给原来的处理器
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler mInstance = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private Context mContext = null;

    private CrashHandler()
    {
    }

    /**
     * Synchronized so that two threads asking at once still get the same instance.
     */
    public static synchronized CrashHandler getInstance()
    {
        if (mInstance == null)
            mInstance = new CrashHandler();
        return mInstance;
    }

    public void init(Context ctx)
    {
        mContext = ctx;
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        if (old != this)    //重复init时不能把自己当作原处理器
            mDefaultHandler = old;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
        try {
            File file = new File(mContext.getFilesDir(), "crash.log");
            // Opened in append mode, so the log keeps every crash rather than only the last.
            PrintWriter pw = new PrintWriter(new FileWriter(file, true));
            pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + thread.getName());
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no earlier handler, the exception ends here once it has been logged.
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
