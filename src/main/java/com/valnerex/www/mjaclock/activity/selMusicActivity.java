/*
 * Lets the user pick the alarm sound, either a built-in preset from a radio group on the first
 * page or a local audio file listed from MediaStore on the second page, with a ViewPager and a
 * TabLayout kept in step. The choice lives in mCurMusic as a preset name or a file path. Picking
 * an item previews it through the bound PlayMusicService, and tapping the item that is already
 * playing stops it instead. A global switch decides whether the starting values come from the
 * "sp_mjaclock" preferences or from the launching intent. Back or cancel saves the choice and
 * returns result code 7 to the caller.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.dialog.selRingsetDlg;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.service.PlayMusicService;
import com.valnerex.www.mjaclock.tools.PermissionCheck;
import com.valnerex.www.mjaclock.tools.SystemInfoUtils;
import com.valnerex.www.mjaclock.tools.T;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class selMusicActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Stays null until onServiceConnected runs, so every use first checks it for null or checks
     * bound.
     */
    PlayMusicService alarmService = null;
    /**
     * Becomes true only after a connection and false on disconnect or in onDestroy; onDestroy uses
     * it to decide whether to stop playback.
     */
    boolean bound = false;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to PlayMusicService.MyBinder, so the connection relies on the
            // service handing back that type.
            PlayMusicService.MyBinder binder= (PlayMusicService.MyBinder) service;
            alarmService = binder.getService();
            bound = true;
        }
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    Button mBtnCancel=null;
    LinearLayout mlayout_ring_set=null;
    /**
     * Holds either one of the preset names recognised by baseFun.IsSystemVoice or the file path of
     * a local track; the list highlights the row whose url equals it, and Save writes it out.
     */
    private String mCurMusic="默认铃声";
    private RadioGroup mGroup = null;
    /**
     * Created once in InitRingset during InitData; its miWarmSec is the ringing time that Save
     * stores and returns.
     */
    selRingsetDlg mselRing=null;
    TabLayout mtab_sel_music=null;

    private ViewPager mViewPager;
    /**
     * Index 0 is the preset page and index 1 the local-music page; the tab order, MyPagerAdapter
     * and changeByPath all rely on this order.
     */
    public ArrayList mViews;
    private View viewSys;
    private View viewLocal;

    //用于本地音乐文件读取
    private ListView mListView=null;
    /**
     * Starts with an empty list and shows nothing until the handler passes it musiclist after
     * loading.
     */
    private FileListViewAdapter adapters=new FileListViewAdapter(this);
    /**
     * Filled by seacrhMusicFile with the .m4a and .mp3 files it finds.
     */
    private ArrayList filelist = new ArrayList();
    private File musicfile = Environment.getExternalStorageDirectory();
    /**
     * The same list object is handed to the adapter on the main thread once loadAdio has filled
     * it.
     */
    private ArrayList musiclist = new ArrayList();

    private Switch switch_global_music=null;		//提醒方式设置
    /**
     * ring_sec and ring_path keep the values from the launching intent so they can be restored
     * when the global switch is turned off.
     */
    private int ring_sec = 60;				//选择提示音的时间
    private String ring_path = "默认铃声";		//选择的提示音
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_music);
        Intent intent=new Intent(this, PlayMusicService.class);
        // Binding completes later, so alarmService is still null here, and a tap before the
        // connection only reaches the toast in TryPlay.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // iniController must run first because it creates mViewPager and mtab_sel_music, which
        // iniListener attaches listeners to.
        iniController();
        iniListener();
    }

    private void iniLocalView(){
        mListView=(ListView)viewLocal.findViewById(R.id.listview_local_music);
        mListView.setAdapter(adapters);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //判断是否正在播放所点的音乐
                localMusicInfo  info=(localMusicInfo) musiclist.get(position);
                // A second tap on the track that is playing stops the preview instead of starting
                // it again.
                if ((mCurMusic==info.getUrl())&&(alarmService!=null)&&alarmService.IsPlaying())
                {
                    alarmService.StopMusic();
                    return;
                }
                // Clearing the radio group fires its listener with no checked id, which falls to
                // the default case, gets an empty name and returns without playing a preset.
                mGroup.clearCheck();
                mCurMusic=info.getUrl();
                // Redraws the rows so the highlight moves to the newly selected path.
                adapters.notifyDataSetChanged();
                //测试是否可以播放
                TryPlay();
            }
        });

        // Loading runs on a worker thread only when the storage permission check passes; on finish
        // it posts what=1 so the list is handed to the adapter on the main thread.
        if (PermissionCheck.CheckPermisionAndJump(MainActivity.getMainActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,"需要存储权限")) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    loadAdio();
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }.start();
        }
    }

    /**
     * Queries external audio sorted by TITLE_KEY and keeps a track only if it lasts over 4 seconds
     * and its path does not contain SystemInfoUtils.getCallRec(). It returns early with musiclist
     * unchanged when the permission is missing or the resolver or the cursor is null.
     */
    public void loadAdio() {
        if(!PermissionCheck.CheckPermisionAndJump(MainActivity.getMainActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,"需要存储权限")){
            return ;
        }

        ContentResolver contentVolver = getApplication().getContentResolver();
        if (contentVolver == null) {
            return;
        }
        Cursor cursor = contentVolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                String tilte = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                int duration = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                String url = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                String strDisplay=cursor.getString(cursor
                        .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                // Milliseconds become whole seconds by integer division: 4999 ms gives 4 and is
                // dropped, while 5000 ms gives 5 and is kept with "5秒" added to its label.
                duration=duration/1000;
                if(duration>4&&!url.contains(SystemInfoUtils.getCallRec()))
                {
                    localMusicInfo info=new localMusicInfo();
                    info.setUrl(url);
                    info.setDisplay_name(
                            (baseFun.isStringEmpty(strDisplay)?tilte:strDisplay)+" "+duration+"秒");
                    musiclist.add(info);
                    // Stops at 200 entries, and the cursor is closed before this early return.
                    if (musiclist.size() >= 200) {
                        cursor.close();
                        return;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /* 遍历文件目录以及其子目录下得所有的.m4a和.mp3文件 */
    public void seacrhMusicFile(File file) {
        // Walks the tree depth first, skipping any directory whose path contains getCallRec().
        // Files match only by the exact lowercase endings, so "song.MP3" is not added.
        File[] fileList = file.listFiles();
        if (fileList.length > 0) {
            for (File file2 : fileList) {
                if (file2.isDirectory()) {
                    if (file2.getPath().contains(SystemInfoUtils.getCallRec()))
                        continue;
                    seacrhMusicFile(file2);
                } else {
                    String fileName = file2.getName();
                    if (fileName.endsWith(".m4a") || fileName.endsWith(".mp3")) {
                        filelist.add(file2);
                    }
                }
            }
        }
    }

    private void iniController(){

        // The switch must be found before InitData, which sets its checked state.
        switch_global_music=(Switch)findViewById(R.id.switch_global_music);
        switch_global_music.setOnClickListener(this);

        mBtnCancel=(Button)findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mlayout_ring_set=(LinearLayout)findViewById(R.id.layout_ring_set);
        mlayout_ring_set.setOnClickListener(this);

        mtab_sel_music=(TabLayout)findViewById(R.id.tab_sel_music);
        // The tab positions 0 and 1 match the page order in mViews.
        mtab_sel_music.addTab(mtab_sel_music.newTab().setText("自带铃声"));
        mtab_sel_music.addTab(mtab_sel_music.newTab().setText("本地音乐"));

        mViewPager = (ViewPager) findViewById(R.id.viewpaer_sel_music);
        //通过LayoutInflater实例化两个页面的布局
        viewSys = getLayoutInflater().inflate(R.layout.sel_music_sys, null);
        viewLocal = getLayoutInflater().inflate(R.layout.activity_set_local_music, null);
        mViews=new ArrayList<>();
        mViews.add(viewSys);
        mViews.add(viewLocal);
        mViewPager.setAdapter(new MyPagerAdapter());	//调用自定义的适配器

        mGroup = (RadioGroup)viewSys.findViewById(R.id.rg_def_ring);

        // InitData runs before the checked-change listener is attached, so restoring the saved
        // preset through mGroup.check does not start a preview.
        InitData();

        //增加监听器，当单项组合按钮发生改变，设置当前单选按钮的选择位置
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, @IdRes int arg1) {
                String strName="";
                // Changes are ignored unless the preset page is showing, so clearing or setting
                // the group while on the local page never plays a preset.
                if(mViewPager.getCurrentItem()!=0)
                    //判断当前的页面是不是第一个页面
                    return;
                switch (arg0.getCheckedRadioButtonId()) {
                    case R.id.ring_random:
                        strName="随机播放";
                        break;
                    case R.id.ring_def:
                        strName="默认铃声";
                        break;
                    case R.id.ring_warm1:
                        strName="铃声1";
                        break;
                    case R.id.ring_warm2:
                        strName="铃声2";
                        break;
                    case R.id.ring_warm3:
                        strName="铃声3";
                        break;
                    case R.id.ring_warm4:
                        strName="铃声4";
                        break;
                    case R.id.ring_warm5:
                        strName="铃声5";
                        break;
                    case R.id.ring_warm6:
                        strName="铃声6";
                        break;
                    default:
                        strName="";
                        break;
                }
                // An empty name comes from clearCheck or an id not listed above, and nothing is
                // played for it.
                if ("".equals(strName))
                    return;

                // Tapping the preset that is already playing stops it instead of restarting it.
                if ((mCurMusic.equals(strName))&&(alarmService!=null)&&alarmService.IsPlaying())
                {
                    alarmService.StopMusic();
                    return;
                }
                else
                    //鉴于在非系统提示音切换到系统提示音的时候，列表框的播放符号图没有取消，这里强制刷新一下，使得列表筐的播放符号及时消失。
                    if (!baseFun.IsSystemVoice(mCurMusic))
                        adapters.notifyDataSetChanged();

                mCurMusic=strName;
                //测试是否可以播放
                TryPlay();
            }
        });

        // Runs last because it needs viewLocal inflated and mGroup found above.
        iniLocalView();
    }

    //通过viewpaer的控制调整tablayout的tab状态
    private void iniListener(){

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0){}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){}
            //更换页面
            @Override
            public void onPageSelected(int arg0){
                // Swiping selects the matching tab, and any preview is stopped so sound does not
                // carry over from the page just left.
                mtab_sel_music.getTabAt(arg0).select();
                if ((alarmService!=null)&&alarmService.IsPlaying())
                    alarmService.StopMusic();
            }
        });

        mtab_sel_music.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab){
                //点击切换相应的页面
                    mViewPager.setCurrentItem(tab.getPosition(),true);
                    if ((alarmService!=null)&&alarmService.IsPlaying())
                        alarmService.StopMusic();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}// Called when the tab moves to an unselected state.

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so leaving this way always goes through Save and returns a
        // result; super is not called for it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {		//按Back物理按键
            Save();//按了返回键
            return true;
        } return super.onKeyDown(keyCode, event);
    }

    //保存设置的参数
    private void Save(){
        SharedPreferences.Editor editor = MainActivity.getMainActivity()
                .getSharedPreferences("sp_mjaclock", MODE_PRIVATE).edit();

        // The preset and seconds are stored only while the switch is on, and any earlier global
        // values stay untouched when it is off.
        editor.putBoolean("global_music_state",switch_global_music.isChecked());
        if (switch_global_music.isChecked()) {
            // mselRing is never null here because InitData calls InitRingset in both of its
            // branches.
            editor.putInt("global_warm_sec",mselRing.miWarmSec);
            editor.putString("global_warm_voice", mCurMusic);
        }
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("global_music_state",switch_global_music.isChecked());
        intent.putExtra("warm_voice",mCurMusic);
        intent.putExtra("warm_sec",mselRing.miWarmSec);
        // Result code 7 carries the switch state, sound and seconds whether or not the switch is
        // on.
        setResult(7, intent);	//设置结果返回值
        this.finish();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.switch_global_music:
                // On loads the stored global sound and seconds, off goes back to the intent
                // values; changeByPath then moves the radio group, tab and list to match.
                if (switch_global_music.isChecked()) {
                    SharedPreferences mShared = MainActivity.getMainActivity()
                            .getSharedPreferences("sp_mjaclock", MODE_PRIVATE);
                    mCurMusic=mShared.getString("global_warm_voice","默认铃声");
                    mselRing.miWarmSec=mShared.getInt("global_warm_sec",60);
                } else {
                    mCurMusic=ring_path;
                    mselRing.miWarmSec=ring_sec;
                }
                changeByPath(true);
                break;
            case R.id.btn_cancel:
                Save();
                break;
            case R.id.layout_ring_set:
                mselRing.showDlg();
                break;
            default: break;
        }

    }

    /**
     * Builds the dialog only once; later calls leave miWarmSec as it is because mselRing already
     * exists.
     */
    private void InitRingset(int warm_sec)
    {
        if (mselRing==null) {
            mselRing = new selRingsetDlg(this);
            mselRing.setCancelable(true);
            mselRing.setCanceledOnTouchOutside(true);
            mselRing.miWarmSec=warm_sec;
        }
    }

    /*刷新状态*/
    private void changeByPath(boolean bUpdateList)
    {
        // Once the checked-change listener is attached, mGroup.check here fires it, which may
        // start a preview when the preset page is showing. "默认提示音" and "默认铃声" both map to the same
        // radio button.
        if (baseFun.IsSystemVoice(mCurMusic))
        {
            switch(mCurMusic)
            {
                case "默认提示音":
                case "默认铃声":
                    mGroup.check(R.id.ring_def);
                    break;
                case "随机播放":
                    mGroup.check(R.id.ring_random);
                    break;
                case "铃声1":
                    mGroup.check(R.id.ring_warm1);
                    break;
                case "铃声2":
                    mGroup.check(R.id.ring_warm2);
                    break;
                case "铃声3":
                    mGroup.check(R.id.ring_warm3);
                    break;
                case "铃声4":
                    mGroup.check(R.id.ring_warm4);
                    break;
                case "铃声5":
                    mGroup.check(R.id.ring_warm5);
                    break;
                case "铃声6":
                    mGroup.check(R.id.ring_warm6);
                    break;
                default:
                    break;
            }
            // Both the tab and the pager are set so they agree even when the call comes from code
            // rather than a swipe.
            if (mViewPager.getCurrentItem()!=0)
            {
                mtab_sel_music.getTabAt(0).select();
                mViewPager.setCurrentItem(0);
            }
        }
        else
        {
            // Any value that is not a preset is treated as a local path, so the local page is
            // shown and the preset radio is cleared.
            if (mViewPager.getCurrentItem()!=1) {
                mtab_sel_music.getTabAt(1).select();
                mViewPager.setCurrentItem(1);
                mGroup.clearCheck();
            }
        }
        // InitData passes false because the list is still empty at that point.
        if (bUpdateList)
            adapters.notifyDataSetChanged();
    }

    private void InitData(){
        int warm_sec=60;
        //保存传递过来的参数
        Intent intent = getIntent();
        // A missing "warm_voice" extra keeps the default name, and a missing "warm_sec" gives 60.
        if (intent.getStringExtra("warm_voice")!=null)
            ring_path = intent.getStringExtra("warm_voice");
        ring_sec = intent.getIntExtra("warm_sec", 60);
        SharedPreferences mShared = MainActivity.getMainActivity()
                .getSharedPreferences("sp_mjaclock", MODE_PRIVATE);
        // With the global switch saved on, the stored global values win over the intent. With it
        // off, an intent carrying warm_sec=30 opens the dialog at 30 seconds and selects the
        // intent's sound.
        if (mShared.getBoolean("global_music_state",false)) {
            switch_global_music.setChecked(true);
            warm_sec=mShared.getInt("global_warm_sec",60);
            InitRingset(warm_sec);
            mCurMusic=mShared.getString("global_warm_voice","默认铃声");
        } else {
            InitRingset(ring_sec);
            if (intent.getStringExtra("warm_voice")!=null)
                mCurMusic=ring_path;
        }
        changeByPath(false);
    }

    /*本地音乐加载完成后刷新列表*/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapters.setAdapterData(musiclist);// 更新UI
                    break;
            }
        }
    };

    /**
     * One list row: its label and the file path, and the path is also the value stored in
     * mCurMusic when the row is chosen.
     */
    public class localMusicInfo{
        private String display_name;
        private String strUrl;

        public String getUrl(){
            return strUrl;
        }

        public void setUrl(String url){
            strUrl=url;
        }

        public String getDisplay_name(){
            return display_name;
        }

        public void setDisplay_name(String display){
            display_name=display;
        }
    }

    public class FileListViewAdapter extends BaseAdapter {
        private List mList=new ArrayList();
        private Context mContext;
        public FileListViewAdapter(Context context) {
            this.mContext=context;
        }
        /**
         * Swaps the backing list by reference and redraws the rows.
         */
        public void setAdapterData(ArrayList<File> list){
            mList=list;
            notifyDataSetChanged();//本方法的作用是当数据源发生改变的时候，更新ui
        }
        public int getCount() {
            return mList.size();
        }
        public Object getItem(int position) {
            return mList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates a row only when no recycled view is offered and caches its child views in
            // the tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_local_music, null);
                viewHolder = new ViewHolder();
                viewHolder.iconImage = (ImageView) convertView
                        .findViewById(R.id.playlist_icon);
                viewHolder.contexttxt = (TextView) convertView
                        .findViewById(R.id.playlist_textview);
                viewHolder.playlist_cur = (ImageView) convertView
                        .findViewById(R.id.playlist_cur);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            localMusicInfo info=(localMusicInfo)getItem(position);
            viewHolder.contexttxt.setText(info.getDisplay_name());
            // Marks the row whose path is the current selection with the highlight colour; every
            // other row gets the normal colour so recycled rows lose an old highlight.
            if (info.getUrl().equals(mCurMusic))
            {
                viewHolder.contexttxt.setTextColor(getResources().getColor(R.color.colorTvValue));
            }
            else
            {
                viewHolder.contexttxt.setTextColor(getResources().getColor(R.color.colorTextViewNormal));
            }
            return convertView;
        }
        public class ViewHolder {
            ImageView iconImage;
            TextView contexttxt;
            ImageView playlist_cur;
        }
    }

    /*尝试播放铃声*/
    private void TryPlay(){
        // Previews through the bound service when it is connected, and otherwise only shows a
        // toast.
        if (alarmService!=null)
            alarmService.PlayMusic(mCurMusic,false,false);
        else
            T.showText(this,"播放声音的服务没有启动，请稍后重试或重启美捷闹钟");
    }

    @Override
    protected void onDestroy(){
        // StopMusic runs only after a successful connection, when alarmService is set; the
        // binding made in onCreate is released either way.
        if (bound) {
            alarmService.StopMusic();
            bound = false;
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The pages are the two views prebuilt in mViews: instantiateItem adds one to the pager and
     * returns it as its key, destroyItem removes it again, and isViewFromObject therefore compares
     * by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View)mViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup arg0, int arg1) {
            arg0.addView((View)mViews.get(arg1));
            return mViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

    }
}
