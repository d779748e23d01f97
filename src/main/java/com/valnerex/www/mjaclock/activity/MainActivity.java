/*
 * Runs the main screen: a three-tab bottom bar where tabs 1 and 3 swap fragments inside one
 * container, while tab 2 opens a separate activity. On creation it starts the play-music and
 * tell-time services and posts the ongoing notification. It then loads the last user into the
 * shared DbAccess and schedules a sync two seconds later on a timer thread. Messages sent to the
 * static mMainhandler are routed to processMessage, which refreshes fragments, reloads clocks or
 * handles an expired login. Static state (m_dbAcc, the car-limit cache, the notification manager)
 * outlives any single instance and is shared with static callers such as getCarLimitType.
 */
package com.valnerex.www.mjaclock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.clockAlarmBg.AlarmBgSetActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.service.PlayMusicService;
import com.valnerex.www.mjaclock.telltime.telltimeFun;
import com.valnerex.www.mjaclock.telltime.telltimeService;
import com.valnerex.www.mjaclock.tools.CrashHandler;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.update.UpdateManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Assigned in onCreate with the no-argument Handler constructor, so its messages are handled
     * on the main thread; it stays null until the first onCreate runs.
     */
    public static Handler mMainhandler = null;
    /**
     * Static, so a DbAccess created by one instance is reused by later instances; initAll only
     * creates it when it is still null.
     */
    public static DbAccess m_dbAcc = null;
    public static Calendar mAppStartTime;

    /**
     * Updated by InitFragment whenever a fragment page is shown.
     */
    private int mCurPage = 1;//默认显示页面为第一页
    /**
     * True between onResume and onStop; onNewIntent reads it to decide whether the "toback" extra
     * is honoured.
     */
    boolean mBisVisible = false;

    private LinearLayout linear_first;
    private LinearLayout linear_second;
    private LinearLayout linear_third;
    private Fragment_1 fragment_first;
    private Fragment_2 fragment_second;
    private Fragment_3 fragment_third;
    private TextView tv_first;
    private TextView tv_second;
    private TextView tv_third;
    private ImageView iv_first;
    private ImageView iv_second;
    private ImageView iv_third;
    /**
     * Both intents are kept so exitAppTrue can stop the same services that onCreate started.
     */
    public Intent intent_playmusic = null;
    public Intent intent_telltime = null;

    static {
        // Runs once, when the class loads; if the native library cannot be loaded, class loading
        // fails before any instance exists.
        System.loadLibrary("native-lib");
        mAppStartTime = timeFun.getNow();
    }

    public static MainActivity mainActivity;
    public MainActivity(){
        // The static reference is cleared again in onDestroy, so getMainActivity can return null
        // before construction or after destruction.
        mainActivity=this;
    }
    public static MainActivity getMainActivity(){

        return mainActivity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashHandler.getInstance().init(getApplicationContext());

        setContentView(R.layout.activity_main);

        // The launch intent is checked before the UI is built: with toback equal to 1 the task
        // moves to the background, but onCreate still completes.
        checkNeedToback(getIntent());


        InitView();
        mMainhandler =  new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                processMessage(msg);
            }
        };

        //启动播放服务
        intent_playmusic = new Intent(MainActivity.this, PlayMusicService.class);
        startService(intent_playmusic);

        //启动读时服务
        intent_telltime = new Intent(MainActivity.this, telltimeService.class);
        startService(intent_telltime);
        telltimeFun.setNext(MainActivity.this);
        telltimeFun.setNextSync(MainActivity.this);

        InitEvent();

        // Runs before initAll, so on a first launch m_dbAcc is still null and getCarLimitType
        // falls back to a temporary DbAccess.
        showNotifictionIcon(this);

        initAll();

        //检查是否需要启动定时启动看图换背景看看
        AlarmBgSetActivity.StartCheckBgImg();
    }



    private void initAll(){
        //加载数据库
        if( m_dbAcc == null ){
            m_dbAcc = new DbAccess(this);
            m_dbAcc.mCurUser.LoadLastUser(true,true);
        }else{
            m_dbAcc.mCurUser.LoadLastUser(true,true);
        }

        mCurPage =1;
        ShowPage(1);

        //检查全局权限
        if( !checkShoudShowGuide("is_first_install") ){
            PermissionCheck.CheckAllPermisions(MainActivity.this);
        }


        //启动定时的同步线程
        final Timer t_timer = new Timer();
        t_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                t_timer.cancel();
                m_dbAcc.mSync.StartSync();// 在线程中执行任务，而不是在主线程
            }
        }, 2000);// 2000毫秒


        // Passing false means the toback extra is never applied here; onCreate already handled it
        // through checkNeedToback.
        checkIntent(getIntent(), false);
    }

    @Override
    protected void onResume(){
        super.onResume();

        checkUpdateInTime();

        // Message 15 is queued, so clocks are reloaded only after onResume returns.
        mMainhandler.sendEmptyMessage(15);

        mBisVisible = true;
    }
    @Override
    protected void onStop(){
        super.onStop();

        mBisVisible = false;
    }
    /**
     * A missing key counts as true. The key is then set to false with a synchronous commit, so the
     * guide activity opens only once per key name. Returns true only on that first call.
     */
    public boolean checkShoudShowGuide(String key_name) {

        SharedPreferences pers = this.getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        boolean bIsFirstInstall = pers.getBoolean( key_name,true );
        if( bIsFirstInstall ){
            SharedPreferences.Editor editor = pers.edit();
            editor.putBoolean( key_name, false);//写入取消第一次安装
            editor.commit();

            Intent intent = new Intent();
            intent.setClass(this, notRingActivity.class);
            this.startActivity(intent);
            return true;
        }
        return false;
    }

    public void checkUpdateInTime(){

        // Without write-storage permission the method returns before recording the day, so the
        // check is retried on the next resume.
        if( PermissionCheck.hassPermission(AppContext.getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == false ){
            return;
        }
        SharedPreferences pers = this.getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        // Only the day of year is stored. For example, a stored 0 (the default) differs from any
        // real day 1–366, so the first run checks. Day 45 of one year and day 45 of the next
        // compare equal, so that check is skipped.
        long last_day_of_year = pers.getLong("last_checkupdate_day", 0L);
        long cur_day_of_year = timeFun.getNow().get(Calendar.DAY_OF_YEAR);
        if( cur_day_of_year != last_day_of_year  ){
            SharedPreferences.Editor editor = pers.edit();
            editor.putLong("last_checkupdate_day", cur_day_of_year);//写入最近检查时间
            editor.commit();

            UpdateManager um = new UpdateManager(this);
            um.checkUpdate(false,true);
        }

    }

    @Override
    protected void onNewIntent(Intent intent ){
        super.onNewIntent(intent);

        // The toback extra is applied only while the activity is not visible, i.e. after onStop; a
        // new intent arriving while on screen leaves it in front.
        checkIntent( intent, (mBisVisible==false) );
    }


    private void checkNeedToback(Intent intent) {
        if (intent != null) {
            // A missing extra defaults to 0; only exactly 1 triggers. With false, moveTaskToBack
            // has an effect only when this activity is the root of its task.
            int toback = intent.getIntExtra("toback", 0);
            if (toback == 1) {
                moveTaskToBack(false);
            }
        }
    }


    public void  checkIntent(Intent it, boolean bNeedToBack  ){
        if( bNeedToBack == true  ){
            checkNeedToback(it);
        }
    }



    /**
     * Codes: 3 refreshes the profile page, syncs and recomputes the car limit; 5 does the same
     * without syncing; 6 only refreshes; 7 handles an expired login; 11 forwards a refresh to
     * Fragment_1; 15 reloads clocks first; other codes are ignored.
     */
    public void processMessage(Message msg){

        switch (msg.what) {
            case 3:
                // The null check guards only the UI refresh and the message to Fragment_1; sync
                // and the car-limit recompute run whether or not the third fragment exists.
                if (fragment_third != null) {
                    fragment_third.RefreshFace();
                    Fragment_1.mhandler.sendEmptyMessage(11);
                }
                m_dbAcc.mSync.StartSync();
                getCarLimitType(MainActivity.this, true );
                break;
            case 5:
                if (fragment_third != null) {
                    fragment_third.RefreshFace();
                    Fragment_1.mhandler.sendEmptyMessage(11);
                }
                getCarLimitType(MainActivity.this, true );
                break;
            case 6:
                if (fragment_third != null) {
                    fragment_third.RefreshFace();
                }
                break;
            case 7:
                T.showText(getApplicationContext(),"\"密码已经失效，请重新登陆");
                // The user name is read before Logout so it can still be passed to the login
                // screen as curusername.
                String olduser = m_dbAcc.mCurUser.UName;
                m_dbAcc.mCurUser.Logout();
                if (fragment_third != null) {
                    fragment_third.RefreshFace();
                    Fragment_1.mhandler.sendEmptyMessage(11);
                }
                Intent it = new Intent();
                it.putExtra("login_invalid", 1 );
                it.putExtra("curusername", olduser );

                it.setClass(MainActivity.this, login.class);
                startActivity(it);
                // Forcing the recompute bypasses the per-day cache and re-posts the notification
                // if the value changed.
                getCarLimitType(MainActivity.this, true );
                break;
            case 11:
                Fragment_1.mhandler.sendEmptyMessage(11);
                break;
            case 15://刷新数据
                m_dbAcc.loadClocks();
                Fragment_1.mhandler.sendEmptyMessage(11);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件
     */
    private void InitView(){
        linear_first = (LinearLayout) findViewById(R.id.line1);
        linear_second = (LinearLayout) findViewById(R.id.line2);
        linear_third = (LinearLayout) findViewById(R.id.line3);

        iv_first = (ImageView)findViewById(R.id.ic_1);
        iv_second = (ImageView)findViewById(R.id.ic_2);
        iv_third = (ImageView)findViewById(R.id.ic_3);

        tv_first = (TextView) findViewById(R.id.textview_1);
        tv_second = (TextView) findViewById(R.id.textview_2);
        tv_third = (TextView) findViewById(R.id.textview_3);
    }

    /**
     * 修改选项卡展现信息
     * @param page : 显示类型
     */
    public void ShowPage(int page) {
        // Page 2 keeps the current tab highlight because it opens another activity instead of
        // switching fragments.
        if(page != 2){
            restartButton();
        }
        switch (page){
            case 1://如果是第一页
                iv_first.setImageResource(R.drawable.clock_select);
                tv_first.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewPress));
                break;
            case 2:
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
                // The return skips InitFragment, leaving mCurPage and the visible fragment
                // unchanged.
                Intent intent = new Intent(AppContext.getContext(),AddPanelActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            case 3:
                iv_third.setImageResource(R.drawable.me_select);
                tv_third.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewPress));
                break;
        }
        //显示某一Fragment：
        InitFragment(page);
    }


    /**
     * Each fragment is created and added to frame_content once, then only shown on later visits.
     * All existing fragments are hidden first so that only one is visible. Page 2 calls
     * ShowWebView only when an existing fragment is re-shown, not on first creation.
     */
    public void InitFragment(int page) {
        mCurPage = page;
        FragmentManager fm = getSupportFragmentManager();
        //开启Fragment事务
        FragmentTransaction transaction = fm.beginTransaction();

        //想要显示一个Fragment,先隐藏所有Fragment,防止重叠
        hideAllFragment(transaction);

        switch (page){
            case 1:
                if (fragment_first == null) {
                    //如果Fragment还没有被实例化，就重新实例化一个Fragment_1，并将事务提交
                    fragment_first = new Fragment_1();
                    transaction.add(R.id.frame_content, fragment_first);
                } else {
                    //如果Fragment上次已实例化，将原Fragment显示出来就可以了
                    transaction.show(fragment_first);
                }
                break;
            case 2:
                if (fragment_second== null) {
                    fragment_second = new Fragment_2();
                    transaction.add(R.id.frame_content, fragment_second);

                } else {
                    transaction.show(fragment_second);
                    fragment_second.ShowWebView();
                }
                break;
            case 3:
                if (fragment_third == null) {
                    fragment_third = new Fragment_3();
                    transaction.add(R.id.frame_content, fragment_third);
                } else {
                    transaction.show(fragment_third);
                }
                break;
        }

        //不要忘记事务的提交
        transaction.commit();

    }
    /**
     * 为相应控件添加事件
     */
    private void InitEvent(){
        linear_first.setOnClickListener(this);
        linear_second.setOnClickListener(this);
        linear_third.setOnClickListener(this);
    }
    /**
     * 点击相应控件显示不同页面
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.line1:
                ShowPage(1);
                break;
            case R.id.line2:
                ShowPage(2);
                break;
            case R.id.line3:
                ShowPage(3);
                break;
        }
    }

    /**
     * 隐藏Fragment
     * @param transaction
     */
    private void hideAllFragment(FragmentTransaction transaction){
        if(fragment_first != null){
            transaction.hide(fragment_first);
        }
        if(fragment_second != null){
            transaction.hide(fragment_second);
        }
        if(fragment_third != null){
            transaction.hide(fragment_third);
        }
    }
    /**
     * 恢复初始状态
     */
    private void restartButton() {
        // Resets all three tabs, including the second, which ShowPage never highlights.
        iv_first.setImageResource(R.drawable.clock_normal);
        iv_second.setImageResource(R.drawable.find_normal);
        iv_third.setImageResource(R.drawable.me_normal);
        tv_first.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
        tv_second.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
        tv_third.setTextColor(ContextCompat.getColor(this,R.color.colorTextViewNormal));
    }

    /**
     * Time of the last unconfirmed back press; the initial 0 makes the first press always show the
     * hint.
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at 5000 ms gives 5000 − 0 > 1000, so the hint shows and exitTime
            // becomes 5000. A press at 5600 gives 600 ≤ 1000, so the home screen opens. The
            // activity is not finished, and returning true stops the default back handling.
            if((System.currentTimeMillis()-exitTime) > 1000) {
                T.showText(getApplicationContext(),"再按一次返回桌面");
                exitTime = System.currentTimeMillis();
            } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Cached across calls and instances; onDestroy clears it so the next call fetches it again.
     */
    static NotificationManager mNotifyManager = null;
    /**
     * Creating a channel with an id that already exists leaves its sound, vibration and importance
     * as they were first set.
     */
    final static String MAIN_CHANNEL_ID = "mjaclock_channel_main_ver2";
    final static String MAIN_CHANNEL_NAME = "主界面";
    /**
     * Cache for getCarLimitType; -1 means not computed yet.
     */
    static int car_day_of_year = -1;
    static int car_limit_type = -1;
    /**
     * Returns true when no value has been computed yet or the cached value belongs to another day
     * of year.
     */
    private static boolean _checkNeedCarLimit(int this_day_of_year){
        if( car_limit_type == -1 )        return true;
        if( this_day_of_year != car_day_of_year ) return true;

        return false;
    }
    /**
     * Recomputes when forced or stale, using the shared DbAccess if it exists, otherwise a
     * temporary one loaded with LoadLastUser(false, false). The notification is re-posted only on
     * a forced call that changes the value. showNotifictionIcon calls this with bForce false, so
     * the two cannot recurse into each other.
     */
    public static int getCarLimitType(Context ctx, boolean bForce ){
        int cur_day_of_year = timeFun.getNow().get(Calendar.DAY_OF_YEAR);
        if( bForce==true || _checkNeedCarLimit(cur_day_of_year) ){
            int old_limted = car_limit_type;

            if (m_dbAcc == null) {
                DbAccess m_dbAcc_temp = new DbAccess(ctx);
                m_dbAcc_temp.mCurUser.LoadLastUser(false,false);
                car_limit_type = m_dbAcc_temp.IsCarLimit();
            } else {
                car_limit_type = m_dbAcc.IsCarLimit();
            }
            car_day_of_year = cur_day_of_year;

            if( bForce==true && old_limted != car_limit_type ){
                showNotifictionIcon(ctx);// 显示或更新常驻Notification
            }
        }
        return car_limit_type;
    }

    /**
     * show_type from preferences: 2 removes the notification; 0 picks a random entry from the
     * space-separated joke string; 1 uses the saved custom text; any other value keeps the default
     * text.
     */
    public static void showNotifictionIcon(Context context) {
        SharedPreferences pers = context.getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        int show_type = pers.getInt("show_main_notify_type", 0 );
        if( show_type == 2 ) {
            // A fresh manager is fetched here, so cancelling works even when the cached
            // mNotifyManager is null.
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel(0);
            return;
        }

        if( mNotifyManager == null ){
            mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // ===== 兼容Android 8.0的通知服务处理 Start=====
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant")
            //参数分别是渠道ID，渠道名，重要等级
            NotificationChannel mChannel = new NotificationChannel(MAIN_CHANNEL_ID, MAIN_CHANNEL_NAME , NotificationManager.IMPORTANCE_HIGH );
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null,null);
            mNotifyManager .createNotificationChannel(
                    mChannel
            );
        }
        // ===== 兼容Android 8.0的通知服务处理 End=====

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,MAIN_CHANNEL_ID);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // 1 selects the "today" large icon and 2 the "tomorrow" icon; any other value leaves no
        // large icon.
        int type = getCarLimitType(context,false);
        if( type == 1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.carlimit_today));
        }else if( type == 2 ) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.carlimit_tomorrow));
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setOngoing(true);
        //只在初始通知是响,铃,震
        builder.setOnlyAlertOnce(true);
        String content = context.getString(R.string.notify_content);
        if (show_type == 0) {
            String all_jokes = context.getString(R.string.jokestr);
            String[] jokes_list = all_jokes.split(" ");
            content = jokes_list[baseFun.getRandNum(0, jokes_list.length)];
        }else if( show_type == 1 ) {
            content = pers.getString("notify_content", context.getString(R.string.notify_content) );
        }
        builder.setContentText( content );

        // The plain app name is used as the title only when the text equals the default string.
        // This can also happen with show_type 1 if the saved text matches the default.
        if (content.equals(context.getString(R.string.notify_content))) {
            builder.setContentTitle( context.getString(R.string.app_name));
        }else{
            builder.setContentTitle(context.getString(R.string.app_name) + "正在为您服务");
        }


        Intent intent = new Intent(context, MainActivity.class);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and creates a
        // new one, so tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 设置notify的intent
        builder.setContentIntent(pendingIntent);
        // Id 0 is the same id cancelled in showNotifictionIcon and onDestroy.
        mNotifyManager.notify( 0, builder.build());
    }

    @Override
    protected void onDestroy()
    {
        // The ongoing notification is removed when this instance is destroyed; a later
        // showNotifictionIcon call fetches a new manager.
        if( mNotifyManager != null ) {
            mNotifyManager.cancel(0);//0是在该app中是常驻Notification
            mNotifyManager = null;
        }

        mainActivity = null;
        super.onDestroy();
    }

    /**
     * Disables all alarms and clears the list, stops both tell-time modes, stops the services
     * started in onCreate, then finishes. It assumes m_dbAcc and both intents were set by
     * onCreate.
     */
    public void exitAppTrue(){
        m_dbAcc.OpenAllAlarm(false);
        m_dbAcc.mlist.clear();

        //停止读时
        telltimeFun.closeTell(this, 1);
        telltimeFun.closeTell(this, 2);
        //停止播放服务
        stopService(intent_playmusic);
        //停止读时服务
        stopService(intent_telltime);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only delegates; no request code is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
