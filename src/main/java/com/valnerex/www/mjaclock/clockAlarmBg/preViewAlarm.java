/*
 * Shows the alarm ringing screen full screen with a given background so the user can preview it.
 * loadBg reads the "name" and "textColor" extras, resolves the image, and falls back to the
 * bundled default image and default text color when no drawable can be made; onResume then applies
 * both to the window and its text views. A Timer posts message 13 every 10 seconds to a
 * main-thread Handler that writes the current HH:mm time, and onDestroy cancels it. Both swipe
 * controls only close the screen; the snooze one also shows a toast first.
 */
package com.valnerex.www.mjaclock.clockAlarmBg;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.tools.myPathUtils;
import com.valnerex.www.mjaclock.view.PagerLayout;

import java.util.Timer;
import java.util.TimerTask;

public class preViewAlarm extends AppCompatActivity {

    TextView mtitle =  null;
    TextView tv_content = null;
    TextView id_alarm_now_tip = null;

    Timer timerTime = null;

    int mTextColor = 0;
    BitmapDrawable mBdBg = null;

    TextView mid_alarm_now_time = null;

    /**
     * Created during construction on the main thread, so messages from the Timer thread are
     * handled on the main thread, where the clock view may be updated.
     */
    final Handler startTimehandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 13: {
                    if (mid_alarm_now_time != null) {

                        // Formats the current time in 24-hour form, for example 07:05.
                        CharSequence sys_time = DateFormat.format("HH:mm", System.currentTimeMillis());
                        mid_alarm_now_time.setText(sys_time);
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_alarm);
        // Hides the status bar so the preview fills the screen like the real alarm.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The background and color are only loaded here; they are applied in onResume once the
        // views below have been found.
        loadBg();
        InitTimerRefresh();
        mlayout_wnd = (LinearLayout)findViewById(R.id.layout_wnd);
        mPaperLayoutClose = (PagerLayout)findViewById(R.id.paperlayoutClose);
        mPaperLayoutClose.SetText("上滑关闭");
        mPaperLayoutClose.setOnFinishListener(new PagerLayout.OnFinishListener() {
            @Override
            public void OnFinished() {
                finish();
            }
        });
        mPaperLayoutDelay = (PagerLayout)findViewById(R.id.paperlayoutDelay);
        mPaperLayoutDelay.SetText("上滑贪睡");
        mPaperLayoutDelay.setOnFinishListener(new PagerLayout.OnFinishListener() {
            @Override
            public void OnFinished() {
                // Only shows the snooze message and closes the preview.
                T.showText(AppContext.getContext(), "5分钟后再次响铃");
                finish();
            }
        });
        id_alarm_now_tip = (TextView)findViewById(R.id.id_alarm_now_tip);

        mtitle = (TextView)findViewById(R.id.title);
        mtitle.setText("预览背景图");
        tv_content = (TextView)findViewById(R.id.tv_content);
        tv_content.setText("感谢您使用美捷闹钟，您现在正在使用美捷闹钟提醒界面的背景图片预览功能，祝您使用愉快！"+getResources().getString(R.string.banquan));
        tv_content.setVisibility(View.VISIBLE);

    }

    private void InitTimerRefresh()
    {
        // The clock view is found before the timer starts, so its first tick can already update
        // it.
        mid_alarm_now_time = (TextView)findViewById(R.id.id_alarm_now_time);
        timerTime = new Timer();
        // A first delay of 0 fills the clock at once, and each 10000 ms tick keeps it at most ten
        // seconds behind.
        timerTime.schedule(new TimerTask(){
            public void run() {
                Message msg= new Message();
                msg.what = 13;
                startTimehandler.sendMessage(msg);
            }
        }, 0, 10000);
    }
    @Override
    protected void onDestroy()
    {
        // Stops the timer so it no longer posts to the handler after the activity is gone.
        if(timerTime!=null) {timerTime.cancel();timerTime=null;}
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate has found every view that setBackImg uses.
        setBackImg();
    }

    private void setBackImg()
    {
        mlayout_wnd.setBackground(mBdBg);
        mtitle.setTextColor(mTextColor);
        tv_content.setTextColor(mTextColor);
        mid_alarm_now_time.setTextColor(mTextColor);
        id_alarm_now_tip.setTextColor(mTextColor);
    }

    LinearLayout mlayout_wnd = null;
    private void loadBg()
    {
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        // When the caller passes no color, the default alarm text color is used.
        mTextColor = intent.getIntExtra("textColor", getResources().getColor(R.color.colorAlarmText));

        // "def_0" and "def_1" map to the two bundled raw images; any other name is read as a file
        // name in the alarm background folder.
        if(name.equals("def_0")) {
            mBdBg = fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
        }else if(name.equals("def_1")){
            mBdBg = fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_2);
        }else {
            mBdBg = fileFun.getResAllShowBitmapDrawable(this, myPathUtils.getAlarmBgImgPath() + name);
        }

        // If the image cannot be loaded, the bundled default is shown with the default color, so
        // the preview never shows a blank background.
        if(mBdBg == null) {
            mBdBg = fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
            mTextColor = getResources().getColor(R.color.colorAlarmText);
        }
    }

    PagerLayout mPaperLayoutClose = null;
    PagerLayout mPaperLayoutDelay = null;
}
