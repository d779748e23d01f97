/*
 * Creates or edits a quick countdown reminder, saved as a clock_type 5 row in tb_clocks. onCreate
 * binds the views and builds the other-parameters dialog. It then loads an existing clock when an
 * "ID" extra above zero is given, or presets the duration and title from a "fast" extra. The ring
 * comes back from selMusicActivity under request code 7, and the dialog's miDevType and miImpLevel
 * are read at save time. doSave validates the input, writes the row, updates the list held by
 * MainActivity, posts message 11 to its handler, starts a sync and finishes; after an insert it
 * also closes any live AddPanelActivity.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.dialog.selOrtherParaDlg;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.view.selectTimeView;

import java.util.Calendar;

public class AddCountDownQKActivity extends AppCompatActivity implements View.OnClickListener {
    Button mbtn_cancel = null;
    Button mbtn_save = null;
    LinearLayout madd_layout = null;
    LinearLayout mlayout_title = null;
    EditText medit_title = null;
    LinearLayout mlayout_ring = null;
    TextView mtv_ring = null;
    /**
     * The ring currently chosen. It is sent to selMusicActivity and replaced by its result, and at
     * save time it is split into a system ring or a custom ring.
     */
    String mCurRing = "默认铃声";
    /**
     * System ring written to warm_voice when mCurRing is a custom ring; it is only reassigned in
     * LoadData.
     */
    String m_strComWarm="默认铃声";
    /**
     * Ring duration in seconds, saved as warm_sec; it stays 60 unless loaded from a clock or
     * returned by the picker.
     */
    int miWarmsec=60;

    LinearLayout mlayout_orther = null;
    selOrtherParaDlg mselOrtherParaDlg = null;

    selectTimeView mViewTimeSpan=null;

    /**
     * Null means a new record; non-null sends doSave down the update branch, which uses this
     * clock's row ID.
     */
    BaseClock mClock=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_count_down_qk);

        initViews();


        // Must run before LoadData, which writes into fields of mselOrtherParaDlg.
        InitOrther();

        // Only an ID above zero means edit; a missing extra gives -1, and both -1 and 0 fall
        // through to InitFast.
        long id = getIntent().getLongExtra("ID", -1);
        if (id > 0) {
            mClock =MainActivity.m_dbAcc.GetOne(id);
            // When the lookup fails the activity finishes, and the return skips the ring label
            // below.
            if (mClock == null) {
                T.showText(this, "读取数据失败，请刷新后重试");
                finish();
                return;
            }
            LoadData();

        }else {
            InitFast();
        }

        // The label is built in both paths; for a new clock it shows the defaults of 60 seconds
        // and the default ring.
        mtv_ring.setText(BaseClock.getRindDescrip(this,miWarmsec,mCurRing));
    }


    /**
     * Copies the stored ring, title, device type and importance into the fields and the dialog.
     * The time span shows the seconds still remaining, not the original length, so saving an edit
     * restarts the countdown from now with what is left.
     */
    private void LoadData(){
        miWarmsec=mClock.mClock.warm_sec;


        mCurRing=mClock.mClock.getWarmVoice();
        // Both fields hold the loaded ring, so a loaded custom ring is also written to warm_voice
        // unless the picker changes mCurRing.
        m_strComWarm=mCurRing;



        medit_title.setText(mClock.mClock.clock_name);



        mselOrtherParaDlg.miDevType=mClock.mClock.OnDevice;
        mselOrtherParaDlg.miImpLevel=mClock.mClock.impLevel;

        long sec=mClock.GetRemainSec();

        mViewTimeSpan.init(sec);

    }


    /**
     * Maps the fast key to an index 0..10, then maps the index to seconds; for example "20min"
     * gives 3, which gives 20*60 = 1200 seconds. An unknown key gives -1, which matches no case
     * below, so the time span keeps its initial value. A missing extra changes nothing.
     */
    private void InitFast(){
        String fast = getIntent().getStringExtra("fast");
        if(fast!=null){
            Calendar dt=timeFun.getNow();
            // The initial 1 is always overwritten, because the switch below has a default branch.
            int iType=1 ;
            int year=dt.get(Calendar.YEAR);
            int month=dt.get(Calendar.MONTH);
            int day=dt.get(Calendar.DAY_OF_MONTH);

            switch (fast){
                case "5min":
                    iType=0;
                    break;
                case "10min":
                    iType=1;
                    break;
                case "15min":
                    iType=2;
                    break;
                case "20min":
                    iType=3;
                    break;
                case "30min":
                    iType=4;
                    break;
                case "60min":
                    iType=5;
                    break;
                case "120min":
                    iType=6;
                    break;
                case "180min":
                    iType=7;
                    break;
                case "8hour":
                    iType=8;
                    break;
                case "noodles":
                    iType=9;//泡面
                    break;
                case "mask":
                    iType=10;//面膜
                    break;
                default:
                    iType=-1;
                    break;
            }

            // There is no default branch, so -1 leaves both the time span and the title untouched.
            switch (iType){
                case 0:
                    mViewTimeSpan.init(5*60);
                    break;
                case 1:
                    mViewTimeSpan.init(10*60);
                    break;
                case 2:
                    mViewTimeSpan.init(15*60);
                    break;
                case 3:
                    mViewTimeSpan.init(20*60);
                    break;
                case 4:
                    mViewTimeSpan.init(30*60);
                    break;
                case 5:
                    mViewTimeSpan.init(60*60);
                    break;
                case 6:
                    mViewTimeSpan.init(120*60);
                    break;
                case 7:
                    mViewTimeSpan.init(180*60);
                    break;
                case 8:
                    // 60*60*8 = 28800 seconds.
                    mViewTimeSpan.init(60*60*8);//8小时
                    break;
                case 9:
                    // Only the two preset cases fill the title, so the other presets still need a
                    // typed title before checkCanSave passes.
                    medit_title.setText("泡面好了，开始吃吧！");
                    mViewTimeSpan.init(5*60);//泡面5分钟
                    break;
                case 10:
                    medit_title.setText("面膜敷好了！");
                    mViewTimeSpan.init(15*60);//面膜15分钟
                    break;
            }


        }
    }

    private void initViews() {
        mViewTimeSpan=(selectTimeView)this.findViewById(R.id.timeSpan);
        mViewTimeSpan.showDay(999);

        mbtn_save = (Button) this.findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);

        mbtn_cancel = (Button) this.findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        madd_layout = (LinearLayout) this.findViewById(R.id.add_layout);
        // Tapping the background reaches the add_layout branch of onClick, which hides the
        // keyboard.
        madd_layout.setOnClickListener(this);

        medit_title = (EditText) this.findViewById(R.id.edit_title);

        mlayout_title = (LinearLayout) this.findViewById(R.id.layout_title);
        mlayout_title.setOnClickListener(this);

        mlayout_ring = (LinearLayout) this.findViewById(R.id.layout_ring);
        mlayout_ring.setOnClickListener(this);

        mtv_ring = (TextView) this.findViewById(R.id.tv_ring);

        mlayout_orther = (LinearLayout) this.findViewById(R.id.layout_orther);
        mlayout_orther.setOnClickListener(this);

    }


    /**
     * Creates the dialog only once; the null check keeps a repeated call from replacing it and
     * losing values already chosen.
     */
    private void InitOrther() {
        if (mselOrtherParaDlg == null) {
            mselOrtherParaDlg = new selOrtherParaDlg(this);
            mselOrtherParaDlg.setCancelable(true);
            mselOrtherParaDlg.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back routes through the save prompt instead of closing at once.
        Exit();
    }


    /**
     * Confirm tries to save, and the screen closes only if the save succeeds; cancel discards and
     * finishes. A touch outside just dismisses the prompt and stays on this screen.
     */
    private void Exit() {
        SweetAlertDialog pDialog = new SweetAlertDialog(AddCountDownQKActivity.this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText(getResources().getString(R.string.saveWarn));
        pDialog.setConfirmText(getResources().getString(R.string.saveYes));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // doSave runs synchronously, so the button is disabled only for its duration; on
                // failure the screen stays open with the button enabled again.
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
            }
        });
        pDialog.setCancelText(getResources().getString(R.string.saveNo));
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                finish();
            }
        });

        pDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
                break;
            case R.id.btn_cancel:

                    Exit();

                break;
            case R.id.layout_ring:
                Intent intent = new Intent();
                intent.setClass(AddCountDownQKActivity.this, selMusicActivity.class);
                intent.putExtra("warm_voice", mCurRing);
                intent.putExtra("warm_sec", miWarmsec);
                // Request code 7 is matched in onActivityResult.
                startActivityForResult(intent, 7);
                break;
            case R.id.layout_orther:
                mselOrtherParaDlg.showDlg();
                break;
            case R.id.add_layout:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  //隐藏键盘
                break;
            default:
                break;


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7) {
            // When global_music_state is true the picked values are ignored and the current ring
            // is kept; the label is refreshed either way, and warm_sec falls back to 60 if absent.
            if(data.getBooleanExtra("global_music_state",false)==false) {
                mCurRing = data.getStringExtra("warm_voice");
                miWarmsec=data.getIntExtra("warm_sec", 60);

            }

            mtv_ring.setText(BaseClock.getRindDescrip(this,miWarmsec,mCurRing));
        }
    }

    /**
     * Returns false when validation fails, when the insert or update reports 0, or on any
     * exception, which shows the failure toast. It returns true only after the list update, the
     * sync start and finish().
     */
    private boolean doSave() {
        //检查参数
        if (!checkCanSave())
            return false;

        try {
            ContentValues cvs = new ContentValues();
            // Only new rows get a GUID, user, addDate and default values for the other columns; an
            // update leaves these columns as stored.
            if (mClock==null) {
                cvs.put("MY_GUID", baseFun.CreateGuid());
                cvs.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
                cvs.put("DeleteFlag2", 0);
                cvs.put("Scenes", "0");
                cvs.put("addDate", timeFun.getNowTimeMillis());//加入时间
                cvs.put("clock_content", "");
                cvs.put("bringForwardWarm", 0);
                cvs.put("GROUP_GUID", "0");
                cvs.put("bTellTime", 0);
                cvs.put("interval_begin_Type", 0);
                cvs.put("ValidStart", "");
                cvs.put("ValidEnd", "");
                cvs.put("ValidState", 0);
                cvs.put("DeskTopShow", 0);
            }
            String strRing;
            String strCustomRing;
            // A system ring goes to warm_voice with "none" as the custom ring. A custom ring goes
            // to warm_voice_android_costom, while warm_voice takes m_strComWarm.
            if (baseFun.IsSystemVoice(mCurRing)) {
                strCustomRing = "none";
                strRing = mCurRing;
            }else {
                strCustomRing = mCurRing;
                strRing=m_strComWarm;
            }

            //修改需要重置时间
            cvs.put("start_time", timeFun.getNowTimeMillis());//设置时间


            // start_time above is written on both insert and update, so an edit restarts the
            // countdown from now.
            cvs.put("IsChanged", 1);
            cvs.put("LastEditUTC", timeFun.getNowUTC());
            cvs.put("clock_type", 5);//5 倒数闹钟
            cvs.put("clock_name", medit_title.getText().toString().trim());//备注
            cvs.put("round_type", 0);


            cvs.put("warm_voice", strRing);  //系统铃声
            cvs.put("warm_voice_android_costom", strCustomRing);//安卓自定义铃声
            cvs.put("warm_sec", miWarmsec);

            cvs.put("run_state", 0);

            cvs.put("DelayToTime", 0);

            cvs.put("OnDevice", mselOrtherParaDlg.miDevType);

            cvs.put("impLevel", mselOrtherParaDlg.miImpLevel);
            cvs.put("state", 0);

            // Stop time = now + chosen seconds; for example 1200 seconds from 10:00:00 gives
            // 10:20:00.
            Calendar cal=timeFun.getNow();
            timeFun.AddSeconds(cal,mViewTimeSpan.getTotalSec());//设置停止时间
            cvs.put("stop_date", timeFun.Calendar2String(cal, true));

            long id;
            if (mClock==null){
                //insert
                Long result = MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", cvs);
                // A result of 0 from insertData is treated as failure.
                if (result == 0) {
                    T.showText(this, "保存失败");
                    return false;
                }
                // Closes the panel that launched this quick add, so leaving this screen does not
                // return to it.
                if (AddPanelActivity.instance != null)
                    AddPanelActivity.instance.finish();

                // The new row's ID is read back so the saved clock can be reloaded below.
                id=MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks");
            }else {
                //update

                int result = MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", cvs, "ID = " + mClock.mClock.ID);
                // An update that matches no row returns 0 and is reported as failure.
                if (result == 0) {
                    T.showText(this, "修改失败");
                    return false;
                }

                id=mClock.mClock.ID;
            }

            //do insert into list


            BaseClock clock = MainActivity.m_dbAcc.GetOne(id);

            // Device type 1 removes the clock from the in-memory list by GUID; every other value
            // adds or updates it there.
            if (mselOrtherParaDlg.miDevType==1) {
                //从list中删除
                MainActivity.m_dbAcc.DeleteToList(clock.mClock.MY_GUID, true);
            }else {
                MainActivity.m_dbAcc.ModifyToList(clock,true);
            }
            // Message 11 asks the main handler to refresh its list.
            MainActivity.mMainhandler.sendEmptyMessage(11);//update list
            MainActivity.m_dbAcc.mSync.StartSync();

            // The clock is reloaded from the database, so the toast shows the remaining time as it
            // was stored.
            T.showText(this, "已保存成功，" + clock.GetRemainTime());

            MainActivity.mainActivity.checkShoudShowGuide("is_first_clock");
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            T.showText(this, "保存失败");
            return false;
        }
        return true;
    }


    /**
     * Requires a non-blank trimmed title, focusing the field and showing an error if it is empty,
     * and a duration of at least 60 seconds; for example 59 seconds is rejected.
     */
    private boolean checkCanSave(){

        if(medit_title.getText().toString().trim().equals("")) {
            medit_title.requestFocus();
            medit_title.setError("请输入闹钟备注");
            return false;
        }


        if (mViewTimeSpan.getTotalSec()<60){
            T.showText(this,"无法保存,提醒时间至少应为1分钟以后");
            return false;
        }

        return true;
    }



}
