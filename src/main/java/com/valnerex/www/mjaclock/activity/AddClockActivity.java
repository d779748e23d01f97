/*
 * Activity screen that creates a new alarm or edits a stored one, then writes it into the
 * tb_clocks table. onCreate finds the views and builds the picker dialogs. It then either loads a
 * stored clock chosen by the "ID" extra or fills a preset chosen by the "fast" extra. Each
 * dialog's dismiss listener copies its choice into a summary label, and SelectRoundType shows only
 * the rows that fit the repeat type. Choices stay in the dialogs' public fields and a few activity
 * fields until doSave gathers them into one ContentValues, inserts or updates the row, refreshes
 * the main list and starts sync. Ring and shift settings come back from child activities through
 * onActivityResult.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.carbs.android.gregorianlunarcalendar.selDateDlg;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.dialog.selDaysOfMonthDlg;
import com.valnerex.www.mjaclock.dialog.selIntervalDlg;
import com.valnerex.www.mjaclock.dialog.selMonthDayDlg;
import com.valnerex.www.mjaclock.dialog.selOrtherParaDlg;
import com.valnerex.www.mjaclock.dialog.selRoundTypeDlg;
import com.valnerex.www.mjaclock.dialog.selShiftActivity;
import com.valnerex.www.mjaclock.dialog.selWeeklyDlg;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.base;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.view.selectTimesView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so that both buttons and every tappable row go through the one
 * onClick switch on view id.
 */
public class AddClockActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Clock being edited; it stays null for a new clock, and doSave uses that null to choose an
     * insert with default columns over an update by ID.
     */
    BaseClock mClock=null;
    Button mbtn_cancel=null;
    Button mbtn_save=null;
    LinearLayout madd_layout=null;
    TextView mtv_date=null;
    LinearLayout  mlayout_date=null;

    LinearLayout mlayout_title=null;
    EditText medit_title=null;

    LinearLayout mlayout_roundtype=null;
    TextView mtv_roundtype=null;

    LinearLayout mlayout_weekly=null;
    TextView mtv_weekly=null;

    LinearLayout mlayout_monthly=null;
    TextView mtv_monthly=null;

    LinearLayout mlayout_every_year=null;
    TextView mtv_every_year=null;

    LinearLayout mlayout_intvel=null;
    TextView mtv_intvel=null;

    LinearLayout mlayout_shift=null;
    TextView mtv_shift=null;
    /**
     * Shift pattern string passed to and returned from selShiftActivity and saved as shift_format;
     * onCreate seeds it with today's date followed by fixed fields.
     */
    String mshift_format="";

    LinearLayout mlayout_jumpType=null;
    TextView mtv_jumpType=null;
    /**
     * Raw skip choice from the jump menu; a change of repeat type never narrows it, because
     * AjugeJumpType adjusts it only for display and saving.
     */
    int mJumpType=0;

    LinearLayout mlayout_ring=null;
    TextView mtv_ring=null;
    /**
     * Ring name shown and passed to the ring picker; doSave stores it in warm_voice when
     * baseFun.IsSystemVoice accepts it, otherwise in warm_voice_android_costom.
     */
    String mCurRing="默认铃声";

    /**
     * Stored warm_voice value; saving with a non-system ring leaves warm_voice at this loaded
     * value, or at this default for a new clock.
     */
    String m_strComWarm="默认铃声";
    /**
     * Ring length in seconds; it stays 60 unless a loaded clock or the ring picker sets it.
     */
    int miWarmsec=60;

    LinearLayout mlayout_orther=null;
    /**
     * Created in InitOrther with bShowContent set; it holds device type, importance level and
     * content text, which LoadData writes and doSave reads.
     */
    selOrtherParaDlg mselOrtherParaDlg=null;

    /**
     * Picker dialogs created once by InitDlgs; their public fields hold the current choices until
     * doSave reads them.
     */
    private selDateDlg mSelDateDlg=null;
    private selRoundTypeDlg mSelRoundType=null;
    private selWeeklyDlg mSelWeekly=null;
    private selDaysOfMonthDlg mSelDaysOfMonth=null;
    private selMonthDayDlg mSelMonthDay=null;
    private selIntervalDlg mSelIntervalDlg=null;

    /**
     * Holds the list of ring times; LoadData and InitFast fill it, and doSave writes it into the
     * row through PutTimesToCv.
     */
    private selectTimesView mTimesView=null;
    /**
     * Forwards every message to processMessage.
     */
    Handler mHandler=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this,false);
        setContentView(R.layout.activity_add_clock);
        mHandler =new Handler(){
            //接受到信息时，进行处理
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                processMessage(msg);
            }
        };
        // initViews must run before InitDlgs, because the Init methods write initial text into the
        // labels it looks up.
        initViews();
        // Dialogs must exist before LoadData or InitFast, which write straight into their public
        // fields.
        InitDlgs();

        // Default shift pattern and label for a new clock; LoadData replaces both when the stored
        // clock is a shift clock.
        mshift_format= timeFun.Calendar2String(timeFun.getNow(),false)+",07:30:00,07:30:00,rest";
        mtv_shift.setText("3班倒");
        mtv_jumpType.setText(base.getJumpName(mJumpType,true));

        // A missing extra gives -1, and any ID of 0 or less is treated as a new clock.
        long iID= getIntent().getLongExtra("ID",-1);
        if (iID>0) {
            mClock = MainActivity.m_dbAcc.GetOne(iID);
            // A failed lookup closes the screen at once, because LoadData needs a stored clock.
            if (mClock == null) {
                T.showText(this, "读取数据失败，请刷新后重试，");
                finish();
                return;
            }
            LoadData();
            // Showing the repeat-type dialog and dismissing it 100 ms later fires its dismiss
            // listener, which calls SelectRoundType with the loaded type. The matching rows
            // therefore appear even when LoadData skipped that call because the type already
            // matched.
            mSelRoundType.showDlg();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer fires once; cancelling it ends its thread.
                    timer.cancel();
                    mSelRoundType.dismiss();
                }
            }, 100);
        }else{
            // A new clock gets a preset; the same show-and-dismiss step then re-applies its repeat
            // type, except when the extra is missing or is "custom".
            String strFast=InitFast();
            if (strFast!=null && !strFast.equals("custom")){
                mSelRoundType.showDlg();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        mSelRoundType.dismiss();
                    }
                }, 100);
            }
        }
        // Set last, because LoadData may have replaced miWarmsec and mCurRing.
        mtv_ring.setText(BaseClock.getRindDescrip(AddClockActivity.this,miWarmsec,mCurRing));
    }

    /**
     * Reads the "fast" extra and maps it to a preset index; an unknown string gives -1 and changes
     * nothing. A known preset fills repeat type, times and title. The raw extra is returned so
     * onCreate can tell null and "custom" apart.
     */
    private String InitFast(){
        String fast=getIntent().getStringExtra("fast");
        if (fast==null)return fast;
        // Each preset Calendar takes today's year, month and day together with a fixed hour and
        // minute.
        Calendar calendar=timeFun.getNow();
        int year=calendar.get(Calendar.YEAR);
        int month=calendar.get(Calendar.MONTH);
        int day=calendar.get(Calendar.DAY_OF_MONTH);

        int iType=-1;
        switch (fast){
            case "custom":iType=0;break;
            case "wackup":iType=1;break;
            case "sleep":iType=2;break;
            case "drink":iType=3;break;
            case "medicine":iType=4;break;
            case "creditcard":iType=5;break;
        }
        switch (iType){
            case 1:
                // The dialog's type is set directly too, because its dismiss listener re-applies
                // mRoundType later; the weekday set stays at the weekly dialog's own default.
                mSelRoundType.mRoundType=2;
                SelectRoundType(2);//每周
                List<Calendar> arrCalendar=new ArrayList<>();
                arrCalendar.add(timeFun.getCalendar(year,month,day,7,0,0));
                this.mTimesView.LoadData(arrCalendar);
                this.medit_title.setText("该起床啦");
                break;
            case 2:
                mSelRoundType.mRoundType=1;
                SelectRoundType(1);//每天
                arrCalendar=new ArrayList<>();
                arrCalendar.add(timeFun.getCalendar(year,month,day,22,0,0));
                this.mTimesView.LoadData(arrCalendar);
                this.medit_title.setText("该睡觉啦");
                break;
            case 3:
                mSelRoundType.mRoundType=1;
                SelectRoundType(1);//每天
                arrCalendar=new ArrayList<>();
                // Six fixed daily times are loaded into the times view in one call.
                arrCalendar.add(timeFun.getCalendar(year,month,day,8,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,10,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,12,50,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,14,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,17,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,20,30,0));
                this.mTimesView.LoadData(arrCalendar);
                this.medit_title.setText("健康喝水时间到了");
                break;
            case 4:
                mSelRoundType.mRoundType=1;
                SelectRoundType(1);//每天
                arrCalendar=new ArrayList<>();
                arrCalendar.add(timeFun.getCalendar(year,month,day,9,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,12,30,0));
                arrCalendar.add(timeFun.getCalendar(year,month,day,19,0,0));
                this.mTimesView.LoadData(arrCalendar);
                this.medit_title.setText("按时吃药，身体健康");
                break;
            case 5:
                mSelRoundType.mRoundType=3;
                SelectRoundType(3);//每月
                arrCalendar=new ArrayList<>();
                arrCalendar.add(timeFun.getCalendar(year,month,day,10,0,0));
                this.mTimesView.LoadData(arrCalendar);
                // Monthly preset on calendar type 0 with day "19"; the label is rebuilt here
                // because the dialog's dismiss listener never runs for this change.
                mSelDaysOfMonth.mCalType=0;//公历
                mSelDaysOfMonth.mDaysOfMonth="19";
                this.mtv_monthly.setText(baseFun.arrCal[mSelDaysOfMonth.mCalType]+mSelDaysOfMonth.mDaysOfMonth);
                this.medit_title.setText("该还信用卡了");
                break;
        }
        return fast;
    }

    /**
     * Looks up each row and label and registers this activity as click listener on the tappable
     * ones; the title EditText and the ring label get no listener of their own.
     */
    private void initViews() {
        mTimesView=(selectTimesView) findViewById(R.id.view_times);

        mbtn_save=(Button)findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);

        mbtn_cancel=(Button)findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        madd_layout=(LinearLayout)findViewById(R.id.add_layout);
        madd_layout.setOnClickListener(this);

        this.mtv_date=(TextView)findViewById(R.id.tv_date);
        this.mlayout_date=(LinearLayout)findViewById(R.id.layout_date);
        this.mlayout_date.setOnClickListener(this);


        this.medit_title=(EditText)findViewById(R.id.edit_title);
        this.mlayout_title=(LinearLayout)findViewById(R.id.layout_title);
        this.mlayout_title.setOnClickListener(this);

        this.mtv_roundtype=(TextView)findViewById(R.id.tv_roundtype);
        this.mlayout_roundtype=(LinearLayout) findViewById(R.id.layout_roundtype);
        this.mlayout_roundtype.setOnClickListener(this);

        this.mlayout_weekly=(LinearLayout)findViewById(R.id.layout_weekly);
        this.mtv_weekly=(TextView)findViewById(R.id.tv_weekly) ;
        this.mlayout_weekly.setOnClickListener(this);

        this.mlayout_monthly=(LinearLayout) findViewById(R.id.layout_monthly);
        this.mtv_monthly=(TextView)findViewById(R.id.tv_monthly);
        this.mlayout_monthly.setOnClickListener(this);

        this.mlayout_every_year=(LinearLayout)findViewById(R.id.layout_every_year);
        this.mtv_every_year=(TextView)findViewById(R.id.tv_every_year);
        this.mlayout_every_year.setOnClickListener(this);

        this.mlayout_intvel=(LinearLayout)findViewById(R.id.layout_intvel);
        this.mtv_intvel=(TextView)findViewById(R.id.tv_intvel);
        this.mlayout_intvel.setOnClickListener(this);


        this.mlayout_shift=(LinearLayout) findViewById(R.id.layout_shift);
        this.mtv_shift=(TextView) findViewById(R.id.tv_shift);
        this.mlayout_shift.setOnClickListener(this);

        this.mlayout_jumpType=(LinearLayout) findViewById(R.id.layout_jumpType);
        this.mtv_jumpType=(TextView) findViewById(R.id.tv_jumpType);
        this.mlayout_jumpType.setOnClickListener(this);

        mlayout_ring=(LinearLayout) findViewById(R.id.layout_ring);
        mlayout_ring.setOnClickListener(this);
        mtv_ring=(TextView) findViewById(R.id.tv_ring);


        mlayout_orther=(LinearLayout) findViewById(R.id.layout_orther);
        mlayout_orther.setOnClickListener(this);
    }

    /**
     * Each Init method checks for null first, so a second call reuses the existing dialog instead
     * of making a new one.
     */
    private void InitDlgs(){
        InitRoundType();
        InitDate();
        InitWeek();
        InitMonth();
        InitEveryYear();
        InitInterval();
        InitOrther();
    }

    private void InitOrther(){
        if (mselOrtherParaDlg==null){
            mselOrtherParaDlg=new selOrtherParaDlg(this);
            // Cancel and outside-touch are enabled, so this dialog can be closed without a
            // confirmed choice.
            mselOrtherParaDlg.bShowContent=true;
            mselOrtherParaDlg.setCancelable(true);
            mselOrtherParaDlg.setCanceledOnTouchOutside(true);
        }
    }

    private void InitMonth(){
        if (mSelDaysOfMonth==null){
            this.mSelDaysOfMonth=new selDaysOfMonthDlg(this);
            mSelDaysOfMonth.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // mbIsOK marks a confirmed choice; it is reset here so that a later dismiss by
                    // cancel or outside touch does not re-apply the same values.
                    if (AddClockActivity.this.mSelDaysOfMonth.mbIsOK){
                        mtv_monthly.setText(baseFun.arrCal[mSelDaysOfMonth.mCalType]+mSelDaysOfMonth.mDaysOfMonth);
                        AddClockActivity.this.mSelDaysOfMonth.mbIsOK=false;
                    }
                }
            });
            mSelDaysOfMonth.setCancelable(true);
            mSelDaysOfMonth.setCanceledOnTouchOutside(true);
            // Initial label built from the dialog's default calendar type and days.
            mtv_monthly.setText(baseFun.arrCal[mSelDaysOfMonth.mCalType]+mSelDaysOfMonth.mDaysOfMonth);
        }
    }

    private void InitRoundType(){
        if (mSelRoundType== null) {
            mSelRoundType = new selRoundTypeDlg(this);
            mSelRoundType.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismiss, confirmed or not, so whatever mRoundType holds gets
                    // applied; onCreate relies on this to lay out the rows.
                    SelectRoundType(mSelRoundType.mRoundType);
                }
            });
            mSelRoundType.setCancelable(true);
            mSelRoundType.setCanceledOnTouchOutside(true);
        }
    }

    private void InitWeek(){
        if (mSelWeekly==null){
            mSelWeekly=new selWeeklyDlg(this);
            mSelWeekly.setCancelable(true);
            mSelWeekly.setCanceledOnTouchOutside(true);
            mSelWeekly.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The label changes only for a confirmed weekday choice.
                    if (mSelWeekly.mbIsOK)
                        mtv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
                }
            });
            mtv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
        }
    }

    private void InitDate(){
        if (this.mSelDateDlg==null){
            mSelDateDlg=new selDateDlg(this);
            mSelDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    if (mSelDateDlg.isMbIsOk()){
                        // getmCalType()==1 selects which date string form getDateString returns.
                        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType()==1));
                    }
                }
            });
            mSelDateDlg.setCancelable(true);
            mSelDateDlg.setCanceledOnTouchOutside(true);
        }
        // Outside the null check, so every call refreshes the label from the dialog's current
        // calendar.
        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType()==1));
    }

    private void InitEveryYear(){
        if (mSelMonthDay==null){
            mSelMonthDay=new selMonthDayDlg(this);
            mSelMonthDay.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mSelMonthDay.mbIsOK){
                        // Label is the calendar-type prefix from baseFun.arrCal, then month, 月,
                        // day and 日.
                        mtv_every_year.setText(baseFun.arrCal[mSelMonthDay.mCalType]+mSelMonthDay.mMonth+"月"+mSelMonthDay.mDay+"日");
                    }
                }
            });
            mSelMonthDay.setCancelable(true);
            mSelMonthDay.setCanceledOnTouchOutside(true);
        }
        mtv_every_year.setText(baseFun.arrCal[mSelMonthDay.mCalType]+mSelMonthDay.mMonth+"月"+mSelMonthDay.mDay+"日");
    }

    private void InitInterval(){
        if (mSelIntervalDlg==null){
            mSelIntervalDlg=new selIntervalDlg(this);

            mSelIntervalDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mSelIntervalDlg.mbIsOK){
                        mtv_intvel.setText(mSelIntervalDlg.getDesctip());
                    }
                }
            });
            mSelIntervalDlg.setCancelable(true);
            mSelIntervalDlg.setCanceledOnTouchOutside(true);
        }
        // Outside the null check, so every call refreshes the label from the dialog's current
        // total.
        mtv_intvel.setText(mSelIntervalDlg.getDesctip());
    }

    /**
     * Copies a stored clock into the dialogs and activity fields. mClock must be non-null, and
     * round types 0 to 4 expect mListStopTime to hold the stop times.
     */
    private void LoadData(){
        miWarmsec=mClock.mClock.warm_sec;
        mCurRing=mClock.mClock.getWarmVoice();
        m_strComWarm = mClock.mClock.warm_voice;
        // SelectRoundType is only called when the type differs from the dialog's current value;
        // onCreate's show-and-dismiss step covers the equal case.
        if (mSelRoundType.mRoundType!=mClock.mClock.round_type){//显示修改数据的界面
            mSelRoundType.mRoundType=mClock.mClock.round_type;
            SelectRoundType(mClock.mClock.round_type);
        }
        medit_title.setText(mClock.mClock.clock_name);

        mselOrtherParaDlg.miDevType=mClock.mClock.OnDevice;
        mselOrtherParaDlg.miImpLevel=mClock.mClock.impLevel;
        mselOrtherParaDlg.strContent=mClock.mClock.clock_content;
        mJumpType=mClock.mClock.jumpType;
        mtv_jumpType.setText(base.getJumpName(mJumpType,true));
        switch (mClock.mClock.round_type){
            case 0://指定日期
                mSelDateDlg.setmCalType(mClock.mClock.bCalendarType);
                // A date clock takes its date from the first stop time, so that list must not be
                // empty.
                Calendar calendar=mClock.mListStopTime.get(0);
                mSelDateDlg.setmCalendar(calendar);
                mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType()==1));
                mTimesView.LoadData(mClock.mListStopTime);

                break;
            case 1://每天
                mTimesView.LoadData(mClock.mListStopTime);
                break;
            case 2://每周
                mSelWeekly.mWeeks=mClock.mClock.round_days;
                mtv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
                mTimesView.LoadData(mClock.mListStopTime);
                break;
            case 3://每月
                mSelDaysOfMonth.mCalType=mClock.mClock.bCalendarType;
                mSelDaysOfMonth.mDaysOfMonth=mClock.mClock.round_days;
                mtv_monthly.setText(baseFun.arrCal[mSelDaysOfMonth.mCalType]+mSelDaysOfMonth.mDaysOfMonth);
                mTimesView.LoadData(mClock.mListStopTime);
                break;
            case 4://每年
                mSelMonthDay.mCalType=mClock.mClock.bCalendarType;
                mSelMonthDay.mMonth=mClock.mClock.every_month;
                mSelMonthDay.mDay=mClock.mClock.every_day;
                mtv_every_year.setText(baseFun.arrCal[mSelMonthDay.mCalType]+mSelMonthDay.mMonth+"月"+mSelMonthDay.mDay+"日");
                mTimesView.LoadData(mClock.mListStopTime);
                break;
            case 5://间隔时间
                // Minutes and seconds are combined into one total, e.g. 2 min and 5 s give 125;
                // doSave splits it back the same way.
                mSelIntervalDlg.mTotalSec=mClock.mClock.interval_Miniter*60+mClock.mClock.interval_sec;
                mtv_intvel.setText(mSelIntervalDlg.getDesctip());
                break;
            case 6://倒班
                this.mshift_format=mClock.mClock.shift_format;
                // The label uses the loaded shift day count instead of the fixed 3 set in
                // onCreate.
                mtv_shift.setText(mClock.miShiftDays+"班倒");
                break;
        }
    }

    /**
     * Hides every type-specific row and makes the times view visible, then shows the rows for
     * RoundType. RoundType indexes baseFun.arrRoundType, so it must lie within that array.
     */
    private void SelectRoundType(int RoundType) {
        mtv_roundtype.setText(baseFun.arrRoundType[RoundType]);

        mlayout_weekly.setVisibility(View.GONE);
        mlayout_monthly.setVisibility(View.GONE);
        mlayout_every_year.setVisibility(View.GONE);
        mlayout_intvel.setVisibility(View.GONE);
        mlayout_date.setVisibility(View.GONE);
        this.mlayout_shift.setVisibility(View.GONE);
        this.mTimesView.setVisibility(View.VISIBLE);

        //设置跳过选项
        if (CheckTypeCanJump(RoundType))
            this.mlayout_jumpType.setVisibility(View.VISIBLE);
        else
            this.mlayout_jumpType.setVisibility(View.GONE);

        // Only the label is adjusted and mJumpType keeps the raw choice. For example, a choice of
        // 2 shows as 0 under weekly and appears again after switching back to daily.
        mtv_jumpType.setText(base.getJumpName(AjugeJumpType(mJumpType,RoundType),true));
        switch (RoundType){
            case 0://指定日期

                mlayout_date.setVisibility(View.VISIBLE);
                break;
            case 1://每天
                break;
            case 2://每周
                mlayout_weekly.setVisibility(View.VISIBLE);
                break;
            case 3://每月
                mlayout_monthly.setVisibility(View.VISIBLE);
                break;
            case 4://每年
                mlayout_every_year.setVisibility(View.VISIBLE);
                break;
            case 5://间隔时间
                // Interval and shift clocks have no list of ring times, so the times view is
                // hidden.
                this.mTimesView.setVisibility(View.GONE);
                mlayout_intvel.setVisibility(View.VISIBLE);
                break;
            case 6://倒班
                this.mTimesView.setVisibility(View.GONE);
                this.mlayout_shift.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Receives every message from mHandler; no what value has a case, so no message changes
     * anything.
     */
    public void processMessage(Message msg) {
        switch (msg.what){
            default:break;
        }

    }

    @Override
    public void onBackPressed() {
        Exit();
    }

    /**
     * Asks whether to save. Confirm runs doSave, which closes the screen only on success, so a
     * failed save leaves the user here; the other button closes without saving, and an outside
     * touch only dismisses the prompt.
     */
    private void Exit(){
        SweetAlertDialog pDialog= new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText(getResources().getString(R.string.saveWarn));
        pDialog.setConfirmText(getResources().getString(R.string.saveYes));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // doSave runs synchronously on this thread, so the save button is disabled only
                // for the length of that call and is enabled again as soon as it returns.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                Exit();
                break;
            case R.id.layout_date:
                mSelDateDlg.showDlg();
                break;
            case R.id.layout_jumpType:
                showJumpMenu();
                break;
            case R.id.layout_every_year:
                mSelMonthDay.showDlg();
                break;

            case R.id.layout_monthly:
                mSelDaysOfMonth.showDlg();
                break;
            case R.id.layout_weekly:
                mSelWeekly.showDlg();
                break;
            case R.id.layout_roundtype:
                mSelRoundType.showDlg();
                break;
            case R.id.add_layout:
                // A tap on the background hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.layout_intvel:
                mSelIntervalDlg.showDlg();
                break;
            case R.id.layout_shift:
                // Request code 8 with the current pattern; the result comes back in
                // onActivityResult.
                Intent intent=new Intent();
                intent.setClass(this,selShiftActivity.class);
                intent.putExtra("shift_format",mshift_format);
                startActivityForResult(intent,8);
                break;
            case R.id.layout_ring:
                // Request code 7; the current ring and length are passed so the picker can start
                // from them.
                Intent intentRing=new Intent();
                intentRing.setClass(this,selMusicActivity.class);
                intentRing.putExtra("warm_voice",mCurRing);
                intentRing.putExtra("warm_sec",miWarmsec);
                startActivityForResult(intentRing,7);
                break;
            case R.id.layout_orther:
                mselOrtherParaDlg.showDlg();
                break;
            case R.id.btn_save:
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==7){
            // When the picker reports the global setting, the clock keeps its previous ring and
            // length. Otherwise both are taken, with 60 s if the length extra is missing. The
            // label is refreshed in both cases.
            boolean isUseGlobal=data.getBooleanExtra("global_music_state",false);
            if (!isUseGlobal){
                mCurRing=data.getStringExtra("warm_voice");
                miWarmsec=data.getIntExtra("warm_sec",60);
            }
            mtv_ring.setText(BaseClock.getRindDescrip(this,miWarmsec,mCurRing));
        }
        else if (resultCode==8){
            // Shift result: the new pattern string, plus a day count for the label that falls back
            // to 3 when absent.
            mshift_format=data.getStringExtra("shift_format");
            int shiftdays=data.getIntExtra("shiftdays",3);
            mtv_shift.setText(shiftdays+"班倒");
        }
    }

    /**
     * Validates input, then fills one ContentValues with the common columns and those of the
     * current repeat type. It inserts a new clock or updates the stored one by ID, reads the row
     * back, updates the main list, notifies the main screen, starts sync and closes. It returns
     * false on any failure and leaves the screen open.
     */
    private boolean doSave(){
        //进行输入合法性检测
        if (!checkCanSave())return false;

        try {
            ContentValues cv = new ContentValues();
            // These columns are written only for a new clock; an update leaves their stored values
            // untouched.
            if (mClock==null) {
                cv.put("MY_GUID", baseFun.CreateGuid());
                cv.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
                cv.put("DeleteFlag2", 0);
                cv.put("Scenes", "0");
                cv.put("addDate", timeFun.getNowTimeMillis());
                cv.put("bringForwardWarm", 0);
                cv.put("GROUP_GUID", "0");
                cv.put("bTellTime", 0);
                cv.put("interval_begin_Type", 0);
                cv.put("start_time", timeFun.getNowTimeMillis());
                cv.put("ValidStart", "");
                cv.put("ValidEnd", "");
                cv.put("ValidState", 0);
            }
            // A system ring goes to warm_voice with "none" as the custom value; any other ring
            // goes to the custom column, while warm_voice keeps m_strComWarm.
            String warm_voice="";
            String warm_voice_android_costom="";
            if (baseFun.IsSystemVoice(mCurRing)) {
                warm_voice=mCurRing;
                warm_voice_android_costom="none";
            }else{
                warm_voice_android_costom=mCurRing;
                warm_voice=m_strComWarm;
            }

            cv.put("IsChanged",1);
            cv.put("LastEditUTC", timeFun.getNowUTC());
            cv.put("clock_type", 1);
            cv.put("clock_name", this.medit_title.getText().toString().trim());
            cv.put("round_type", mSelRoundType.mRoundType);
            cv.put("warm_voice", warm_voice);
            cv.put("warm_voice_android_costom", warm_voice_android_costom);
            cv.put("warm_sec", this.miWarmsec);
            cv.put("run_state", 0);
            cv.put("DelayToTime", 0);
            cv.put("OnDevice", this.mselOrtherParaDlg.miDevType);
            cv.put("impLevel", this.mselOrtherParaDlg.miImpLevel);
            cv.put("state", 0);
            cv.put("clock_content", mselOrtherParaDlg.strContent);
            cv.put("SkipTime", 0);
            // The adjusted jump type is saved, e.g. a raw 4 under weekly is stored as 0, and every
            // type other than daily, weekly or interval stores 0.
            cv.put("jumpType", AjugeJumpType(mJumpType,mSelRoundType.mRoundType));
            // Only the columns of the chosen type are written, so on an update the columns of
            // other types keep their old values.
            switch (mSelRoundType.mRoundType){
                case 0://指定日期
                    cv.put("bCalendarType", mSelDateDlg.getmCalType());
                    // A date clock passes the chosen date to PutTimesToCv; the other time-based
                    // types pass the current time.
                    mTimesView.PutTimesToCv(cv,mSelDateDlg.getmCalendar());
                    break;
                case 1://每天
                    mTimesView.PutTimesToCv(cv,timeFun.getNow());
                    break;
                case 2://每周
                    cv.put("round_days", mSelWeekly.mWeeks);
                    mTimesView.PutTimesToCv(cv,timeFun.getNow());
                    break;
                case 3: //每月
                    cv.put("bCalendarType", mSelDaysOfMonth.mCalType);
                    cv.put("round_days", mSelDaysOfMonth.mDaysOfMonth);
                    mTimesView.PutTimesToCv(cv,timeFun.getNow());
                    break;
                case 4: //每年
                    cv.put("bCalendarType", mSelMonthDay.mCalType);
                    cv.put("every_month", mSelMonthDay.mMonth);
                    cv.put("every_day", mSelMonthDay.mDay);
                    mTimesView.PutTimesToCv(cv,timeFun.getNow());
                    break;
                case 5: //间隔时间
                    // Splits the total into minutes and seconds, e.g. 125 gives interval_Miniter 2
                    // and interval_sec 5.
                    cv.put("interval_Miniter", mSelIntervalDlg.mTotalSec/60);
                    cv.put("interval_sec", mSelIntervalDlg.mTotalSec%60);
                    // When the interval is set to restart, start_time is reset to now, on an
                    // update as well as on an insert.
                    if (mSelIntervalDlg.is_intval_restart)
                        cv.put("start_time",timeFun.getNowTimeMillis());
                    break;
                case 6://倒班设置
                    cv.put("shift_format",mshift_format);
                    break;
            }
            //增加或修改数据库
            long iID=0;
            if (mClock==null) {
                long id = MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", cv);
                // An insertData result of 0 is treated as failure.
                if (0 == id) {
                    T.showText(this, "保存失败");
                    return false;
                }
                // After a successful insert, an open AddPanelActivity is closed as well.
                if (AddPanelActivity.instance != null)
                    AddPanelActivity.instance.finish();
                // The new row's ID is fetched separately so the clock can be read back below.
                iID=MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks");
            }else{
                // Updates the row with the matching ID; a count of 0 means no row changed and is
                // reported as failure.
                int  iValue=MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", cv,"ID = "+this.mClock.mClock.ID);
                if (iValue == 0) {
                    T.showText(this, "修改失败");
                    return false;
                }
                iID=mClock.mClock.ID;
            }
            String strMessage="保存成功，仅在电脑端提醒";
            // The clock is read back so that the list refresh and the message use the stored
            // values.
            BaseClock clock=MainActivity.m_dbAcc.GetOne(iID);

            //刷新闹钟列表
            if (mselOrtherParaDlg.miDevType==1){
                // Device type 1 removes the clock from the local list through DeleteToList and
                // keeps the first message; any other type passes it to ModifyToList, and the
                // message adds the remaining time.
                MainActivity.m_dbAcc.DeleteToList(clock.mClock.MY_GUID,true);//删除闹钟
            }else{
                MainActivity.m_dbAcc.ModifyToList(clock,true);//修改闹钟
                strMessage="已保存成功，"+clock.GetRemainTime();

            }
            // Message 11 goes to the main screen's handler; sync and the first-clock guide check
            // follow before the screen closes.
            MainActivity.mMainhandler.sendEmptyMessage(11);
            MainActivity.m_dbAcc.mSync.StartSync();
            T.showText(this,strMessage);
            MainActivity.mainActivity.checkShoudShowGuide("is_first_clock");
            finish();
        }catch (Exception ex){
            // Any exception while building or writing the row is reported as a failed save, and
            // the screen stays open.
            ex.printStackTrace();
            T.showText(this,"保存失败");
            return false;
        }
        return true;
    }


    /**
     * Blocks a blank or whitespace-only title by focusing the field and setting an error on it.
     * For a date clock it also blocks when the times view reports every time on the chosen date as
     * passed.
     */
    private boolean checkCanSave(){
        if (this.medit_title.getText().toString().trim().equals("")){
            this.medit_title.requestFocus();
            this.medit_title.setError("请输入闹钟标题");
            return false;
        }
        //当是指定日期时
        if (mSelRoundType.mRoundType==0){
            if (this.mTimesView.CheckIsAllPassed(timeFun.Calendar2String(mSelDateDlg.getmCalendar(),false))){
                T.showText(this,"无法保存,提醒时间至少应为1分钟以后");
                return false;
            }
        }
        return true;
    }



    private void showJumpMenu(){
        // The jump row is visible only for daily, weekly and interval clocks, so this menu only
        // opens for those three types.
        int defChecked=AjugeJumpType(mJumpType,mSelRoundType.mRoundType);//defChecked是被选中的项目的序号
        // Weekly offers only the first two options; AjugeJumpType maps 2 to 4 to 0 under weekly,
        // so defChecked always fits the two-item list.
        if (mSelRoundType.mRoundType==2){
            String[] items = new String[]{"不跳过","仅跳过节假日"};    //创建item
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);//创建构造器
            alertBuilder.setSingleChoiceItems(items, defChecked, new DialogInterface.OnClickListener() {    //为构造器设置属性
                //让弹窗能够ListView的形式弹出
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 stores jump type 0 and item 1 stores jump type 1.
                    if (which==0)
                        AddClockActivity.this.mJumpType=0;
                    else if (which==1)
                        AddClockActivity.this.mJumpType=1;
                    mtv_jumpType.setText(base.getJumpName(AddClockActivity.this.mJumpType,true));
                    dialog.dismiss();
                }
            });
            alertBuilder.show();//创建
        }else{
            String[] items = new String[]{"不跳过","仅跳过节假日","仅跳过周末","法定工作日(自动跳过节假日和周末)","法定休息日(自动跳过工作日)"};    //创建item
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);//创建构造器
            alertBuilder.setSingleChoiceItems(items, defChecked, new DialogInterface.OnClickListener() {    //为构造器设置属性
                public void onClick(DialogInterface dialog, int which) {
                    // For daily and interval clocks the item index is the jump type itself, 0 to
                    // 4.
                    AddClockActivity.this.mJumpType=which;
                    mtv_jumpType.setText(base.getJumpName(AddClockActivity.this.mJumpType,true));
                    dialog.dismiss();
                }
            });
            alertBuilder.show();//创建
        }

    }

    /**
     * Narrows a raw jump type to what a repeat type allows. Daily (1) and interval (5) keep it,
     * weekly (2) turns 2, 3 and 4 into 0 and keeps the rest, and every other type gives 0. E.g.
     * (3, 1) gives 3, (3, 2) gives 0 and (1, 4) gives 0.
     */
    private int AjugeJumpType(int  jumptype,int roundType){
        if (roundType==1 || roundType==5)
            return jumptype;
        else if (roundType==2){
            if (jumptype==2 || jumptype==3 || jumptype==4)
                return 0;
            else
                return jumptype;
        }
        else
            return 0;
    }

    /**
     * Same three types for which AjugeJumpType can return a non-zero value; the result decides
     * whether the jump row is shown.
     */
    private boolean CheckTypeCanJump(int roundType){
        return roundType==1 || roundType==2 || roundType==5;
    }
}
