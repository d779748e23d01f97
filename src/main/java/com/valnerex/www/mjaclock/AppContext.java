/*
 * Stores the application context in a static field when the Application is created, so getContext
 * returns null until onCreate has run.
 */
package com.valnerex.www.mjaclock;

import android.app.Application;
import android.content.Context;

/**
 * Created for the manifest's application: keeps the application context for the code that has no other.
 */
public class AppContext extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
