/*
 * Lets the user create or edit a countdown reminder: a title, a stop date and time, a ring and
 * extra options, saved as one row of tb_clocks. onCreate binds the views, builds the option, date
 * and time dialogs, then either loads an existing clock by its "ID" extra or keeps the defaults.
 * The date lives in the date dialog's calendar, while the time lives only as the text of mtv_time.
 * Validation and saving join the two into one "date time" string. On a successful save the row is
 * read back, pushed into the shared clock list, the main screen is notified, a sync starts and the
 * screen closes.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.valnerex.www.mjaclock.dialog.selOrtherParaDlg;
import com.valnerex.www.mjaclock.dialog.selTimeDlg;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;

import java.util.Calendar;

public class AddCountDownActivity extends AppCompatActivity implements View.OnClickListener {
    Button mbtn_cancel = null;
    Button mbtn_save = null;

    LinearLayout madd_layout = null;
    TextView mtv_date = null;
    LinearLayout mlayout_date = null;
    private selDateDlg mSelDateDlg = null;

    LinearLayout mlayout_time = null;
    TextView mtv_time = null;
    private selTimeDlg mSelTimeDlg=null;

    LinearLayout mlayout_title = null;
    EditText medit_title = null;
    LinearLayout mlayout_ring = null;
    TextView mtv_ring = null;
    /**
     * mCurRing is the ring shown and picked here; m_strComWarm holds the stored warm_voice of a
     * loaded clock and is only written back when the picked ring is not a system voice.
     */
    String mCurRing = "默认铃声";
    String m_strComWarm = "默认铃声";
    /**
     * Ring seconds default to 60, the same fallback onActivityResult uses when the result lacks
     * warm_sec.
     */
    int miWarmsec=60;

    LinearLayout mlayout_orther = null;
    selOrtherParaDlg mselOrtherParaDlg = null;

    /**
     * Null means a new entry; doSave branches on this to insert or update.
     */
    BaseClock mClock=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_count_down);
        // Views must be bound before the Init calls, because InitDate and InitTime write into
        // mtv_date and mtv_time. InitOrther must run before LoadData, which writes into the option
        // dialog's fields.
        initViews();
        InitOrther();
        InitDate();
        InitTime();

        //修改
        long id = getIntent().getLongExtra("ID", -1);
        // Only a positive ID loads a clock; the default of -1 means a new entry.
        if (id > 0) {
            mClock = MainActivity.m_dbAcc.GetOne(id);
            if (mClock == null){
                T.showText(this, "读取数据失败，请刷新后重试");
                finish();
                return;
            }

            // LoadData runs after InitDate and InitTime, so the loaded date and time replace the
            // defaults they set, such as the current time.
            LoadData();
        } else {
            InitFast();
        }

        // Set after either path, so the label reflects the loaded or default ring.
        mtv_ring.setText(BaseClock.getRindDescrip(this, miWarmsec, mCurRing));
    }

    /**
     * 重新布局数据
     */
    private void LoadData() {
        miWarmsec = mClock.mClock.warm_sec;
        mCurRing = mClock.mClock.getWarmVoice();
        m_strComWarm = mClock.mClock.warm_voice;
        medit_title.setText(mClock.mClock.clock_name);
        mselOrtherParaDlg.miDevType = mClock.mClock.OnDevice;
        mselOrtherParaDlg.miImpLevel = mClock.mClock.impLevel;
        mSelDateDlg.setmCalType(mClock.mClock.bCalendarType);

        // Only the first stop time is used. Its calendar goes to the date dialog and its clock
        // time to the time label.
        Calendar stop_cal = mClock.mListStopTime.get(0);
        mSelDateDlg.setmCalendar(stop_cal);
        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
        mtv_time.setText(timeFun.Calendar2TimeString(stop_cal));
    }

    private void InitDate() {
        if (null == mSelDateDlg) {
            mSelDateDlg = new selDateDlg(this);
            // The label changes only when the dialog reports OK, so dismissing it any other way
            // keeps the previous date.
            mSelDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mSelDateDlg.isMbIsOk()) {
                        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
                    }
                }
            });

            mSelDateDlg.setCancelable(true);// 点返回键,仅作用于"对话框"
            mSelDateDlg.setCanceledOnTouchOutside(true);// 点背景,仅作用于"对话框"
        }
        // For a new entry this shows whatever calendar the dialog starts with.
        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
    }

    private void InitTime() {
        if (null == mSelTimeDlg) {
            mSelTimeDlg = new selTimeDlg(this);
            mSelTimeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mSelTimeDlg.mbIsOK) {
                        // The flag is cleared so that a later dismissal without OK does not
                        // reapply the old time.
                        mSelTimeDlg.mbIsOK = false;
                        mtv_time.setText(mSelTimeDlg.mTime);
                    }
                }
            });

            mSelTimeDlg.setCancelable(true);// 点返回键,仅作用于"对话框"
            mSelTimeDlg.setCanceledOnTouchOutside(true);// 点背景,仅作用于"对话框"
        }

        // A new entry starts at the current time.
        mtv_time.setText(timeFun.Calendar2TimeString(timeFun.getNow()));
    }

    private void InitFast() {
        String fast = this.getIntent().getStringExtra("fast");
        // Nothing is done unless the caller passed a "fast" extra.
        if (null == fast)
            return;

        Calendar cal = timeFun.getNow();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        switch (fast) {
            case "custom":
                break;
        }

    }

    private void initViews() {
        mbtn_save = (Button) findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);

        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        madd_layout = (LinearLayout) findViewById(R.id.add_layout);
        // Taps on the background layout hide the soft keyboard (see onClick).
        madd_layout.setOnClickListener(this);

        mtv_date = (TextView) findViewById(R.id.tv_date);
        mlayout_date = (LinearLayout) findViewById(R.id.layout_date);
        mlayout_date.setOnClickListener(this);

        mlayout_time = (LinearLayout) findViewById(R.id.layout_time);
        mlayout_time.setOnClickListener(this);
        mtv_time = (TextView) findViewById(R.id.tv_time);

        medit_title = (EditText) findViewById(R.id.edit_title);
        mlayout_title = (LinearLayout) findViewById(R.id.layout_title);
        mlayout_title.setOnClickListener(this);

        mlayout_ring = (LinearLayout) findViewById(R.id.layout_ring);
        mlayout_ring.setOnClickListener(this);
        mtv_ring = (TextView) findViewById(R.id.tv_ring);

        mlayout_orther = (LinearLayout) findViewById(R.id.layout_orther);
        mlayout_orther.setOnClickListener(this);
    }

    private void InitOrther() {
        // Guards against building a second dialog.
        if (null != mselOrtherParaDlg)
            return;
        mselOrtherParaDlg = new selOrtherParaDlg(this);

        mselOrtherParaDlg.setCancelable(true);// 点返回键,仅作用于"对话框"
        mselOrtherParaDlg.setCanceledOnTouchOutside(true);// 点背景,仅作用于"对话框"
    }

    @Override
    public void onBackPressed() {
        // Back takes the same save-or-discard prompt as the cancel button.
        Exit();
    }

    private void Exit() {
        SweetAlertDialog d = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        d.setCanceledOnTouchOutside(true);
        d.setTitleText(getResources().getString(R.string.saveWarn));
        d.setConfirmText(getResources().getString(R.string.saveYes));
        d.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // doSave finishes the screen only on success. On failure the screen stays open
                // with the button enabled again.
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
            }
        });
        d.setCancelText(getResources().getString(R.string.saveNo));
        // Choosing not to save closes the screen without writing anything.
        d.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                finish();
            }
        });
        d.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                Exit();
                break;
            case R.id.btn_save:
                // The save runs synchronously, and the button is disabled meanwhile to block
                // repeated taps. Re-enabling only matters when the save fails, since success
                // finishes the screen.
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
                break;
            case R.id.add_layout:
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.layout_date:
                mSelDateDlg.showDlg();
                // Mode changing is turned off after the dialog is shown.
                mSelDateDlg.setCanChangeMode(false);
                break;
            case R.id.layout_time:
                String curtime = mtv_time.getText().toString();
                // The current label text is passed so the picker opens at the time already shown.
                mSelTimeDlg.showDlg(curtime, 0);
                break;
            case R.id.layout_ring:
                Intent i = new Intent();
                i.setClass(this, selMusicActivity.class);

                i.putExtra("warm_voice", mCurRing);
                i.putExtra("warm_sec", miWarmsec);
                // Request code 7 is matched in onActivityResult.
                this.startActivityForResult(i, 7);
                break;
            case R.id.layout_orther:
                mselOrtherParaDlg.showDlg();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            case 7:  // 从铃声选择界面返回
                boolean mgloabl = data.getBooleanExtra("global_music_state", false);
                // When the picker reports the global music state, the local ring and seconds are
                // left as they were, but the label is still refreshed.
                if (!mgloabl) {
                    mCurRing = data.getStringExtra("warm_voice");
                    miWarmsec = data.getIntExtra("warm_sec", 60);
                }
                mtv_ring.setText(BaseClock.getRindDescrip(this, miWarmsec, mCurRing));
                break;
        }
    }

    private boolean doSave() {
        if(!checkCanSave())
            return false;

        try {
            ContentValues values = new ContentValues();

            // These columns are set only when inserting, so an update leaves the stored values
            // untouched.
            if (null == mClock) {
                values.put("MY_GUID", baseFun.CreateGuid());
                values.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
                values.put("DeleteFlag2", 0);
                values.put("Scenes", "0");
                values.put("addDate", timeFun.getNowTimeMillis());
                values.put("clock_content", "");
                values.put("bringForwardWarm", 0);
                values.put("GROUP_GUID", "0");
                values.put("bTellTime", 0);
                values.put("interval_begin_Type", 0);
                values.put("start_time", timeFun.getNowTimeMillis());
                values.put("ValidStart", "");
                values.put("ValidEnd", "");
                values.put("ValidState", 0);
                values.put("DeskTopShow", 0);
            }

            // The ring is split across two columns. A system voice goes into warm_voice with the
            // custom column set to "none". Any other ring goes into warm_voice_android_costom, and
            // warm_voice keeps m_strComWarm.
            String warm_voice = "";
            String warm_voice_android_costom = "none";
            if(baseFun.IsSystemVoice(mCurRing)) {
                warm_voice = mCurRing;
            }
            else {
                warm_voice_android_costom = mCurRing;
                warm_voice = this.m_strComWarm;
            }

            values.put("IsChanged", 1);
            values.put("LastEditUTC", timeFun.getNowUTC());
            values.put("clock_type", 5);
            values.put("clock_name", medit_title.getText().toString().trim());
            values.put("round_type", 0);
            values.put("warm_voice", warm_voice);
            values.put("warm_voice_android_costom", warm_voice_android_costom);

            values.put("warm_sec", miWarmsec);
            values.put("run_state", 0);
            values.put("DelayToTime", 0);
            values.put("OnDevice", mselOrtherParaDlg.miDevType);
            values.put("impLevel", mselOrtherParaDlg.miImpLevel);
            values.put("state", 0);
            // Built from the same Gregorian date plus time-label string that checkCanSave parses,
            // so the saved moment is the one that was checked.
            values.put("stop_date", mSelDateDlg.getmCalendar().getSimpleGregorianDateString() + " " + mtv_time.getText().toString());

            long id;
            if (null == mClock) {

                long lid = MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", values);
                // An insert result of 0 is treated as failure and aborts before anything else
                // changes.
                if (0 == lid) {
                    T.showText(this, "保存失败");
                    return false;
                }

                // After a successful insert, the panel screen is closed if it is open. The new ID
                // is then read back as the table's last insert ID.
                if (AddPanelActivity.instance != null)
                    AddPanelActivity.instance.finish();

                id = MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks");
            } else {
                // Updates the row by its ID. A count of 0 means no row matched, and the save is
                // reported as failed.
                int count = MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", values, "ID = " + mClock.mClock.ID);
                if (0 == count) {
                    T.showText(this, "修改失败");
                    return false;
                }

                id = mClock.mClock.ID;
            }

            // The row is reloaded so the shared list receives the values as stored, including
            // defaults filled in on insert.
            BaseClock aNewClock = MainActivity.m_dbAcc.GetOne(id);

            // A device type of 1 removes the clock from the shared list by its GUID; any other
            // value adds or modifies it there.
            if (mselOrtherParaDlg.miDevType == 1) {
                MainActivity.m_dbAcc.DeleteToList(aNewClock.mClock.MY_GUID, true);
            }else {
                MainActivity.m_dbAcc.ModifyToList(aNewClock, true);
            }

            // Any exception thrown in these steps is caught below and shown as a save failure.
            MainActivity.mMainhandler.sendEmptyMessage(11);
            MainActivity.m_dbAcc.mSync.StartSync();
            T.showText(this, "已保存成功，" + aNewClock.GetRemainTime());
            MainActivity.mainActivity.checkShoudShowGuide("is_first_clock");// 检查是否展开指引
            this.finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            T.showText(this, "保存失败");
            return false;
        }
    }

    /**
     * 检查提醒时间及提醒内容
     */
    private boolean checkCanSave() {
        // A title that is empty after trimming blocks the save, focuses the field and shows an
        // error on it.
        if (medit_title.getText().toString().trim().equals("")) {
            medit_title.requestFocus();
            medit_title.setError("请输入闹钟备注");
            return false;
        }

        // The target is rebuilt from the dialog date and the time label. For example, if it is
        // 10:05 and the target is 10:04 the same day, now compares greater and the save is
        // refused. An equal moment compares as 0 and passes.
        Calendar cal = timeFun.String2Calendar(mSelDateDlg.getmCalendar().getSimpleGregorianDateString() + " " + mtv_time.getText().toString());
        Calendar now = timeFun.getNow();
        if(now.compareTo(cal) > 0) {
            T.showText(this, "无法保存,提醒时间至少应为1分钟以后");
            return false;
        }

        return true;
    }
}
