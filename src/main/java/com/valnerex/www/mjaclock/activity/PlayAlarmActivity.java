/*
 * Shows a full-screen alarm over the lock screen, and plays sound, vibration or both for the clock
 * whose id arrives in the launching intent. onCreate loads the clock from DbAccess and binds
 * PlayMusicService. For the "alarm_now" action, playback waits for onServiceConnected, because the
 * volume check and music calls need the bound service; any other action goes through PlayStrong.
 * Timer threads never touch views directly: they post what-codes 13, 16 and 17 to startTimehandler
 * on the main thread. Sliding either PagerLayout finishes the activity, and onDestroy's end_task
 * unbinds, writes the snooze or pass state back to the clock, releases the wake lock and clears
 * the static instance.
 */
package com.valnerex.www.mjaclock.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.UI.RoundImageView;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.service.PlayMusicService;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.tools.VibratorUtil;
import com.valnerex.www.mjaclock.tools.myPathUtils;
import com.valnerex.www.mjaclock.view.PagerLayout;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAlarmActivity extends AppCompatActivity implements View.OnClickListener {
    DbAccess m_dbAcc = null;
    PowerManager.WakeLock mWakelock = null;

    /**
     * Static handle to the live screen, set in onCreate and cleared in end_task; check_need_ignore
     * reads it together with startTime.
     */
    public static PlayAlarmActivity instance;
    static long startTime;

    TextView mtitle = null;
    TextView tv_content = null;


    TextView id_alarm_now_tip = null;

    /**
     * Set only by the snooze slider; end_task then reschedules the clock 5 minutes ahead instead
     * of marking it passed.
     */
    boolean mbDelay = false;

    RoundImageView roundImageView = null;
    ObjectAnimator objectAnimator = null;
    Timer timerPlayType = null;
    Timer timerShowTime = null;
    Timer timerToStrong = null;

    /**
     * Minutes until the strong warning registered by openStrong fires, read from preferences with
     * a default of 1; a value of 0 or less turns openStrong into a no-op.
     */
    int warn_close_time_out_min = 0;
    public BaseClock mClock = null;
    VibratorUtil mVibra = null;

    /**
     * loadBg picks these two before any view exists, and setBackImg applies them in each onResume.
     */
    int mTextColor = 0;
    BitmapDrawable mBdBg=null;
    /**
     * Runs once per launch: records the start time, applies window flags, loads the clock, then
     * starts playback either directly through PlayStrong or after the service binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before any other work so check_need_ignore measures its one-second window from
        // the very start of onCreate.
        startTime = timeFun.getNowTimeMillis();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Both branches reload the last user, so the clock data shown is refreshed from the
        // database on every creation.
        if (m_dbAcc == null) {
            m_dbAcc = new DbAccess(this);
            //每次都显示要最新的
            m_dbAcc.mCurUser.LoadLastUser(false,true);
        }else{
            //每次都显示要最新的
            m_dbAcc.mCurUser.LoadLastUser(false,true);
        }
        warn_close_time_out_min = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE)
                .getInt("warn_close_time_out_min", 1);

        // These flags let the alarm appear above the keyguard and dismiss it, so it is visible
        // without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        /*****************定义全屏****************/
        setContentView(R.layout.activity_play_alarm);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only chooses mBdBg and mTextColor here; the views are painted later in onResume.
        loadBg();

        // The refresh timer fires at delay 0, so the clock text is set right away and then every
        // 10 seconds.
        InitTimerRefresh();


        roundImageView = (RoundImageView) findViewById(R.id.roundImageView);
        roundImageView.setOnClickListener(this);

        if (objectAnimator == null) {
            // Alpha keyframes 0.5 → 1 → 0.5 → 1 over 2000 ms, restarting forever, give the sound
            // icon a pulsing look while playback runs.
            objectAnimator = ObjectAnimator.ofFloat(roundImageView, "alpha", 0.5f, 1, 0.5f, 1f);
            objectAnimator.setDuration(2000); // 动画时长
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        mPaperLayoutClose = (PagerLayout) findViewById(R.id.paperlayoutClose);
        mPaperLayoutClose.SetText("上滑关闭");
        // Closing clears the pending strong warning before finish; onDestroy then runs end_task
        // with mbDelay still false.
        mPaperLayoutClose.setOnFinishListener(new PagerLayout.OnFinishListener() {
            @Override
            public void OnFinished() {
                openStrong(false);
                finish();
            }
        });
        mPaperLayoutDelay = (PagerLayout) findViewById(R.id.paperlayoutDelay);
        mPaperLayoutDelay.SetText("上滑贪睡");
        // mbDelay must be set before finish, because end_task reads it in onDestroy to decide
        // between snoozing and marking the clock passed.
        mPaperLayoutDelay.setOnFinishListener(new PagerLayout.OnFinishListener() {
            @Override
            public void OnFinished() {
                mbDelay = true;
                openStrong(false);
                T.showText(AppContext.getContext(), "5分钟后再次响铃");
                finish();
            }
        });
        mVibra = new VibratorUtil(this);
        mtitle = (TextView) findViewById(R.id.title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        id_alarm_now_tip = (TextView) findViewById(R.id.id_alarm_now_tip);
        mlayout_wnd = (LinearLayout) findViewById(R.id.layout_wnd);

        mlayout_wnd.setOnClickListener(this);

        // Wakes the screen through a wake lock that is released in end_task or when a play timer
        // expires.
        _openScreen(true);

        Intent intent = getIntent();
        // An id missing from the intent becomes 0; if GetOne finds no clock, the activity finishes
        // at once.
        int _id = intent.getIntExtra("id", 0);
        mClock = m_dbAcc.GetOne(_id);

        if (mClock != null) {
            mtitle.setText(mClock.mClock.clock_name);
            // Extra content text is shown only for clock_type 1 with non-empty content.
            if (mClock.mClock.clock_type == 1) {
                if (!mClock.mClock.clock_content.equals("")) {
                    tv_content.setVisibility(View.VISIBLE);
                    tv_content.setText(mClock.mClock.clock_content);
                }
            }
            Intent intent_s = new Intent(this, PlayMusicService.class);
            // Binding is asynchronous; isPlayServiceBind stays false until the connection callback
            // runs.
            bindService(intent_s, connection, Context.BIND_AUTO_CREATE);
            String action = intent.getAction();
            // "alarm_now" arms the strong warning and leaves sound to onServiceConnected; every
            // other action only wakes the screen and vibrates through PlayStrong.
            if (action.equals("alarm_now")) {
                openStrong(true);
            } else {
                PlayStrong();
            }
        }else{
            finish();
        }
    }

    /**
     * Registers through baseFun.SetStrongWarn a warning time warn_close_time_out_min minutes from
     * now, or clears it; for example, opening at 07:00 with the default 1 registers 07:01 in epoch
     * milliseconds.
     */
    private void openStrong(boolean bopen) {
        if (warn_close_time_out_min <= 0) {
            return;
        }
        if (bopen) {
            //在倒计时满了以后打开
            Calendar warnTime = timeFun.getNow();
            warnTime.add(Calendar.MINUTE, warn_close_time_out_min);
            timeFun.Calendar2String(warnTime, true);

            baseFun.SetStrongWarn((int) mClock.mClock.ID, true, warnTime.getTimeInMillis());
        } else {
            baseFun.SetStrongWarn((int) mClock.mClock.ID, false, 0);
        }
    }

    /**
     * Wakes the screen immediately, then after one second starts the icon animation and a
     * vibration pattern of 2 s on and 0.5 s off three times, ending with 10 s on, passing false as
     * the repeat flag.
     */
    public void PlayStrong() {
        //先启动屏幕，使响应到达，然后在定时到时后再启动强响应
        _openScreen(true);

        timerToStrong = new Timer();
        timerToStrong.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the animator is driven through
                // _StartAnimator, which posts to the main-thread handler.
                timerToStrong.cancel();
                timerToStrong = null;
                _StartAnimator(true);
                mVibra.stop();
                mVibra.Vibrate(new long[]{0, 2 * 1000, 500, 2 * 1000, 500, 2 * 1000, 500, 10 * 1000}
                        , false);
            }
        }, 1 * 1000);

        T.showText(this, "注意，时间到啦！");
    }

    /**
     * ON acquires a screen-dim wake lock with ACQUIRE_CAUSES_WAKEUP, creating it on first use; OFF
     * releases it and drops the reference, so the next ON builds a fresh lock.
     */
    private void _openScreen(boolean ON) {
        if (ON) {
            if (mWakelock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "mjaClock:SimpleTimer");
                //多次获取只需一次释放
                mWakelock.setReferenceCounted(false);
            }
            mWakelock.acquire();
        } else {
            if (mWakelock != null) {
                mWakelock.release();
                mWakelock = null;
            }
        }
    }

    /**
     * Returns true only while an instance exists and it was created under 1000 ms ago; with a
     * start at t, a call at t+400 ms gives true and one at t+1500 ms gives false.
     */
    public static boolean check_need_ignore() {
        if (instance == null) {
            return false;
        }
        long _n = timeFun.getNowTimeMillis();
        //如果是刚刚启动的
        if ((_n - startTime) < 1000) {
            //不处理
            return true;
        }
        return false;
    }

    /**
     * Reuses the open screen for another alarm id: it refreshes the texts, hiding empty content,
     * which onCreate never does, rearms the strong warning, and restarts playback after stopping
     * the current one. If GetOne returns null, only the toast and wake lock take effect.
     */
    public void reload(int _id) {
        T.showText(this, "再次提醒");
        _openScreen(true);

        mClock = m_dbAcc.GetOne(_id);
        if (mClock != null) {
            mtitle.setText(mClock.mClock.clock_name);
            if (mClock.mClock.clock_type == 1) {
                if (!mClock.mClock.clock_content.equals("")) {
                    tv_content.setVisibility(View.VISIBLE);
                    tv_content.setText(mClock.mClock.clock_content);
                }else{
                    tv_content.setVisibility(View.GONE);
                }
            }
            openStrong(true);
            //先停危起始新的，便于退出
            stopPlayVib(false);
            startPlayVib();
        }
    }

    /**
     * The timer thread only posts message 13, because the time TextView may be updated only on the
     * main thread.
     */
    private void InitTimerRefresh() {
        mid_alarm_now_time = (TextView) findViewById(R.id.id_alarm_now_time);

        timerShowTime = new Timer();
        timerShowTime.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 13;
                startTimehandler.sendMessage(message);
            }
        }, 0, 10 * 1000);
    }

    TextView mid_alarm_now_time = null;
    /**
     * Created on the main thread, so its messages run there: 13 refreshes the HH:mm text, 16
     * starts the icon animation and 17 stops it.
     */
    final Handler startTimehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 13) {
                //应该可以在线程中来修改齐全的，这里不用
                if (mid_alarm_now_time != null) {
                    CharSequence systemTime = DateFormat.format("HH:mm", System.currentTimeMillis());
                    mid_alarm_now_time.setText(systemTime);
                }
            }
            if (msg.what == 16) {
                _StartAnimatorDo(true);
            } else if (msg.what == 17) {
                _StartAnimatorDo(false);
            }
        }
    };

    /**
     * Returns "play", "vibrate" or "vibrate_and_play". When the service is not bound it always
     * returns "vibrate_and_play". An alarm volume of 0 gives "vibrate". A silent or vibrate ringer
     * gives "vibrate" when silent_to_vibrate is true and "play" when it is false.
     */
    private String needToVibrate() {
        if (isPlayServiceBind) {
            int streamVolume = alarmService.mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            if (streamVolume <= 0) {
                // If volume is 0, always vibrate, otherwise you wont feel it.
                return "vibrate";
            } else {
                boolean silent_to_vibrate = getSharedPreferences("sp_mjaclock"
                        , Context.MODE_PRIVATE).getBoolean("silent_to_vibrate", true);

                int ringerMode = alarmService.mAudioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    if (silent_to_vibrate) {
                        return "vibrate";
                    }
                } else {
                    //安静模式靠振动能量微弱
                    if (silent_to_vibrate) {
                        int maxVolume = alarmService.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

                        // Low volume adds vibration only if the stream has more than 5 steps:
                        // volume 1 of 7 gives 0.14, so "vibrate_and_play", while 2 of 7 gives
                        // 0.29, so "play"; a maximum of 5 or less always plays.
                        if ((maxVolume > 5) && ((double) streamVolume / maxVolume) < 0.2) {
                            return "vibrate_and_play";
                        }
                    }
                }
            }
        } else {
            return "vibrate_and_play";
        }

        return "play";
    }


    /**
     * Stops the animation, the play timer, vibration and, if bound, the music; the wake lock and
     * service binding are left as they are.
     */
    private void stopPlayVib(boolean bfinal) {
        _StartAnimator(false);
        if (timerPlayType != null) {
            timerPlayType.cancel();
            timerPlayType = null;
        }
        mVibra.stop();
        if (isPlayServiceBind) {
            alarmService.StopMusic();
        }
    }

    /**
     * Starts playback according to warm_sec: -1 vibrates for 120 s, a positive value plays for
     * that many seconds, and 0 toggles playback every minute. A launch tagged "notify_click"
     * returns without playing.
     */
    private void startPlayVib() {
        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        if (from != null && from.equals("notify_click")) {
            //是原来通知栏跳转过来，并没有马上执行
            return;
        }
        if (mClock == null){
            return;
        }
        //先判断配置中哪个优先
        if (getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE)
                .getBoolean("global_music_state", false) == true) {
            //已经配置有全局的配置，采用全局的
            warm_sec = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE)
                    .getInt("global_warm_sec", 60);
            //时间为-1时为震动
            warm_voice = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE)
                    .getString("global_warm_voice", "默认铃声");
        } else {
            //采用闹钟自己的配置
            warm_sec = mClock.mClock.warm_sec;
            warm_voice = mClock.mClock.getWarmVoice();
        }
        String play_type = needToVibrate();
        // The vibrate block below is not exclusive with the warm_sec > 0 block; when both match,
        // both run, and timerPlayType ends up holding the second timer.
        if (warm_sec == -1 || play_type.equals("vibrate")) {
            //震动
            _StartAnimator(true);
            mVibra.Vibrate(new long[]{500, 500, 500, 500}
                    , true);

            //开始计时
            timerPlayType = new Timer();
            // After 120000 ms the vibration and animation stop and the wake lock is released.
            timerPlayType.schedule(new TimerTask() {
                @Override
                public void run() {
                    _StartAnimator(false);
                    mVibra.stop();
                    _openScreen(false);
                }
            }, 120 * 1000);
        }

        // Plays warm_voice through the service when bound, adding a looping 1 s/0.5 s/2 s/0.5 s
        // vibration for "vibrate_and_play". After warm_sec seconds everything stops and the wake
        // lock is released; for example, 60 gives a 60000 ms delay.
        if (warm_sec > 0) {
            _StartAnimator(true);

            if (isPlayServiceBind) {
                //当前的循环播放方式都被关闭
                alarmService.PlayMusic(warm_voice, true, true);
            }
            if (play_type.equals("vibrate_and_play")) {

                mVibra.Vibrate(new long[]{1000, 500, 2000, 500}, true);
            }
            timerPlayType = new Timer();
            timerPlayType.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isPlayServiceBind) {
                        alarmService.StopMusic();
                    }
                    if (play_type.equals("vibrate_and_play")) {
                        mVibra.stop();
                    }
                    _StartAnimator(false);
                    _openScreen(false);
                }
            }, warm_sec * 1000);
        } else if (warm_sec == 0) {
            timerPlayType = new Timer();
            timerPlayType.schedule(new TimerTask() {
                @Override
                public void run() {
                    //设置为无限循环
                    if(objectAnimator.isRunning()){
                        _StartAnimator(false);

                        if (isPlayServiceBind) {
                            //当前的循环播放方式都被关闭
                            alarmService.StopMusic();
                        }
                        if (play_type.equals("vibrate_and_play")) {
                            mVibra.stop();
                        }

                    }else{
                        _StartAnimator(true);

                        if (isPlayServiceBind) {
                            alarmService.PlayMusic(warm_voice, true, true);
                        }
                        if (play_type.equals("vibrate_and_play")) {
                            mVibra.Vibrate(new long[]{1000, 500, 2000, 500}, true);
                        }
                    }

                }
            }, 0, 60 * 1000);
        }
    }

    LinearLayout mlayout_wnd = null;

    PagerLayout mPaperLayoutClose = null;
    PagerLayout mPaperLayoutDelay = null;

    /**
     * Leaving the foreground, for example when another window covers the screen, silences
     * playback; the binding and the wake lock stay until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayVib(false);
    }

    /**
     * On connect it stores the service and sets the bound flag. For "alarm_now" it starts playback
     * here, since needToVibrate and PlayMusic need the service. Disconnect only clears the flag.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayMusicService.MyBinder binder = (PlayMusicService.MyBinder) service;
            alarmService = binder.getService();
            isPlayServiceBind = true;
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action.equals("alarm_now")) {
                //这里必须要服务启动以后再启动震动播放
                startPlayVib();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isPlayServiceBind = false;
        }
    };

    /**
     * Applies the background picked in loadBg and shows the current time at once instead of
     * waiting for the next timer tick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setBackImg();
        CharSequence systemTime = DateFormat.format("HH:mm", System.currentTimeMillis());
        mid_alarm_now_time.setText(systemTime);
    }

    @Override
    protected void onDestroy() {
        end_task();
        super.onDestroy();
    }

    /**
     * Playback is stopped before unbinding so StopMusic still reaches the service. The
     * notification with the clock's ID is cancelled, and the result is written back: a snooze
     * delays the clock to now plus 5 minutes. Otherwise a fully passed clock is invalidated and
     * the rest get ZeroDelay, and a passed clock is also given run state 1.
     */
    private void end_task() {
        stopPlayVib(true);

        if (isPlayServiceBind) {
            unbindService(connection);
            isPlayServiceBind = false;
        }
        if (mClock != null) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel((int) mClock.mClock.ID);
            if (mbDelay == true) {
                Calendar calendar = timeFun.getNow();
                calendar.add(Calendar.MINUTE, 5);
                mClock.DelayToDB(calendar, true);
            } else {
                if (mClock.CheckIsAllPassed()) {
                    //失效
                    mClock.SetInvalidate(true);
                } else {
                    //不用延期
                    mClock.ZeroDelay(true);
                }
                //更新运行结果
                if (mClock.CheckIsAllPassed()) {
                    mClock.SetRunState(1);
                }
            }
        }
        if (timerShowTime != null) {
            timerShowTime.cancel();
            timerShowTime = null;
        }

        if(mBdBg != null){
            mBdBg = null;
        }

        // Releasing the wake lock and clearing instance come last, so check_need_ignore reports
        // false from here on.
        _openScreen(false);
        instance = null;
        // With no main screen alive, the status-bar notification icon is shown again from here.
        if (MainActivity.mainActivity == null) {
            //应重新打开通知
            MainActivity.showNotifictionIcon(this);
        }
    }

    /**
     * Must run on the main thread because it changes the image view and the animator; stopping
     * swaps to the audio_off image but leaves the view visible.
     */
    private void _StartAnimatorDo(boolean bstart) {
        if (bstart) {
            roundImageView.setVisibility(View.VISIBLE);
            roundImageView.setImageResource(R.drawable.audio_on);
            objectAnimator.start();
        } else {
            roundImageView.setImageResource(R.drawable.audio_off);
            if (objectAnimator.isRunning()) {
                objectAnimator.end();
            }
        }
    }
    /**
     * May be called from any thread; it only posts message 16 or 17 to startTimehandler.
     */
    private void _StartAnimator(boolean bstart) {
        if(bstart){
            startTimehandler.sendEmptyMessage(16);
        } else{
            startTimehandler.sendEmptyMessage(17);
        }

    }

    @Override
    public void onClick(View v) {
        // A tap on the round icon always stops vibration. A running animator is treated as
        // "playing", so the tap stops music and cancels the play timer; otherwise the tap restarts
        // playback. Clicks on layout_wnd reach this method but match no branch.
        if (v.getId() == R.id.roundImageView) {
            mVibra.stop();
            if (objectAnimator.isRunning()) {
                _StartAnimator(false);
                if (isPlayServiceBind) {
                    //当前的循环播放方式都被关闭
                    alarmService.StopMusic();
                }
                if(timerPlayType != null)
                {
                    timerPlayType.cancel();
                }

            } else {
                startPlayVib();
            }
        }
    }

    /**
     * warm_voice and warm_sec hold defaults that startPlayVib overwrites, from global preferences
     * or from the clock, before each playback.
     */
    PlayMusicService alarmService = null;
    boolean isPlayServiceBind = false;
    String warm_voice = "默认铃声";
    int warm_sec = 60;

    private void setBackImg() {
        mlayout_wnd.setBackground(mBdBg);
        mtitle.setTextColor(mTextColor);
        tv_content.setTextColor(mTextColor);
        mid_alarm_now_time.setTextColor(mTextColor);
        id_alarm_now_tip.setTextColor(mTextColor);
    }

    
    /**
     * Without the WRITE_EXTERNAL_STORAGE permission it uses bundled alarm_back_1. Otherwise it
     * tries a random background when warm_bg_is_random is 1, which is the default. It then falls
     * back to warm_bg: "def_0" and "def_1" pick bundled images, and any other name is loaded from
     * the alarm background folder together with the stored text color.
     */
    private void loadBg(){
        //未授权，加载缺省位置
        if(PermissionCheck.hassPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == false){
            mTextColor = getResources().getColor(R.color.colorAlarmText);
            mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
            return;
        }
        SharedPreferences sp = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        Boolean isRandom = sp.getInt("warm_bg_is_random", 1) == 1 ? true : false;

        if(isRandom){
            if(loadRandomBg()){
                //加载成功了，退出
                return;
            }
        }

        //其他情况，使用局部图片
        mTextColor = getResources().getColor(R.color.colorAlarmText);
        String alarm_bg_name = sp.getString("warm_bg", "def_0");
        if(alarm_bg_name.equals("def_0")){
            mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
        }else if(alarm_bg_name.equals("def_1")){
            mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_2);
        }else{
            String path = myPathUtils.getAlarmBgImgPath() + alarm_bg_name;
            if(fileFun.fileIsExists(path)){
                mBdBg=fileFun.getResAllShowBitmapDrawable(this,path);

                mTextColor = sp.getInt("warm_text_color", getResources().getColor(R.color.colorAlarmText));
            }
        }
        
        // Covers a custom file that is missing or a drawable that failed to load, so mBdBg is
        // never null when setBackImg runs.
        if(mBdBg == null){
            //加载缺省位置
            mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
            mTextColor = getResources().getColor(R.color.colorAlarmText);
        }
    }

    /**
     * Expects a JSON array whose first object holds an "items" array. A pick equal to len selects
     * alarm_back_1, len+1 selects alarm_back_2, and any other value indexes items: with 3 items,
     * picks 3 and 4 mean bundled images and 0 to 2 mean downloaded ones. Returns true only when a
     * drawable was set.
     */
    private boolean loadRandomBg() {
        //从配置的背景列表中随机选一张
        String fstr = m_dbAcc.GetConfig("alarmbg", true, 86400);
        if(baseFun.isStringEmpty(fstr)){
            return false;
        }
        try {
            JSONArray alist = new JSONArray(fstr);
            JSONObject one = alist.getJSONObject(0);
            JSONArray arr = one.getJSONArray("items");
            int len = arr.length();
            int pick = baseFun.getRandNum(0, len + 2);
            if(pick == len){
                //本地模式
                mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_1);
                mTextColor = getResources().getColor(R.color.colorAlarmText);

            }else if(pick == (len+1)){
                //本地模式
                mBdBg=fileFun.getResAllShowBitmapDrawable(this, R.raw.alarm_back_2);
                mTextColor = getResources().getColor(R.color.colorAlarmText);
            }else{
                // A downloaded item is used only if the file named after its picurl already exists
                // locally; its textColor string is parsed with Color.parseColor.
                JSONObject item = (JSONObject) arr.opt(pick);
                String picurl = item.getString("picurl");

                String bgfile = fileFun.getFileNameByPath(picurl);
                String local = myPathUtils.getAlarmBgImgPath();
                String path = local + bgfile;
                if(fileFun.fileIsExists(path)){
                    mBdBg=fileFun.getResAllShowBitmapDrawable(this,path);
                    mTextColor = Color.parseColor(item.getString("textColor"));
                }
            }
            if(mBdBg != null){
                return true;
            }


        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * 阻止“物理按键”的响应
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press delivered to this activity is consumed, so keys such as back or volume
        // do nothing on this screen.
        return true;// 返回true拦截事件
    }
}
