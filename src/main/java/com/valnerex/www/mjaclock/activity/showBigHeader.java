/*
 * Shows the current user's header bitmap from MainActivity.m_dbAcc.mCurUser in a square whose side
 * is the screen width less 10 pixels. On KitKat and later the status bar is made translucent. Any
 * touch on the screen closes it.
 */
package com.valnerex.www.mjaclock.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valnerex.www.mjaclock.R;

public class showBigHeader extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_header);

        /*取出个人头像*/
        ImageView headImage = (ImageView) findViewById(R.id.showimg_big);
        headImage.setImageBitmap(MainActivity.m_dbAcc.mCurUser.user_header);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a screen 1080 pixels wide the image is held at 1070 by 1070.
        int iWidth=dm.widthPixels - 10;
        headImage.setMinimumHeight(iWidth);
        headImage.setMaxHeight(iWidth);
        headImage.setMinimumWidth(iWidth);
        headImage.setMaxWidth(iWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first touch event that reaches the activity, usually the press, finishes it.
        finish();
        return super.onTouchEvent(event);
    }
}
