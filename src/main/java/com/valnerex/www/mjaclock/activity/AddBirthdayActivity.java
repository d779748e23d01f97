/*
 * Creates or edits one birthday reminder row in the tb_clocks table. onCreate binds the views and
 * builds the date and other-options dialogs, then either loads an existing record named by the
 * "ID" extra or applies a preset from the "fast" extra. onClick routes taps to the date dialog,
 * the other-options dialog, the ring picker (selMusicActivity, request code 7) and save. doSave
 * gathers every field into ContentValues, inserts or updates the row, refreshes MainActivity's
 * shared list, notifies the main handler, starts a sync and finishes. Both Cancel and Back go
 * through Exit's confirmation dialog, which either saves or discards.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;
import cn.carbs.android.gregorianlunarcalendar.selDateDlg;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.dialog.selOrtherParaDlg;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;
import com.valnerex.www.mjaclock.view.selectTimesView;

import java.util.Calendar;

public class AddBirthdayActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Null means a new record and non-null means editing. onCreate sets it, and doSave uses it to
     * choose between insert and update and whether to add the creation-only columns.
     */
    BaseClock mClock = null;
    Button mbtn_cancel = null;
    Button mbtn_save = null;
    LinearLayout madd_layout = null;
    TextView mtv_date = null;
    LinearLayout mlayout_date = null;
    LinearLayout mlayout_title = null;
    EditText medit_title = null;
    RadioGroup mrb_sex = null;

    LinearLayout mlayout_ring = null;
    TextView mtv_ring = null;
    /**
     * mCurRing is the ring currently chosen in the picker. m_strComWarm holds the record's stored
     * warm_voice, so saving a custom ring keeps the existing system-voice column unchanged.
     */
    String mCurRing = "默认铃声";
    String m_strComWarm = "默认铃声";
    /**
     * Default warm_sec value, also used by onActivityResult when the picker returns no "warm_sec".
     */
    int miWarmsec = 60;

    LinearLayout mlayout_orther = null;
    selOrtherParaDlg mselOrtherParaDlg = null;
    private selDateDlg mSelDateDlg = null;
    private selectTimesView mTimesView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFun.setTitlebarColor(this, false);
        setContentView(R.layout.activity_add_birthday);
        // The dialogs must exist before LoadData runs, because LoadData writes into both of them.
        initViews();
        InitDlgs();
        long ID = getIntent().getLongExtra("ID", -1);
        // Only a positive ID opens edit mode; the -1 default means a new record. If the lookup
        // fails, the activity finishes and the return skips the ring label below.
        if (ID > 0) {
            mClock = MainActivity.m_dbAcc.GetOne(ID);
            if (mClock == null) {
                T.showText(getApplicationContext(), "读取数据失败，请刷新后重试");
                finish();
                return;
            }
            LoadData();
        } else {
            InitFast();
        }
        // Shows the loaded ring values when editing, otherwise the field defaults.
        mtv_ring.setText(BaseClock.getRindDescrip(this, miWarmsec, mCurRing));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_layout:
                // A tap on the background only hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.layout_date:
                mSelDateDlg.showDlg();
                break;
            case R.id.layout_orther:
                mselOrtherParaDlg.showDlg();
                break;

            case R.id.layout_ring: {
                Intent it = new Intent();
                it.setClass(this, selMusicActivity.class);
                it.putExtra("warm_voice", mCurRing);
                it.putExtra("warm_sec", miWarmsec);
                // Request code 7 is matched in onActivityResult to read the picked ring back.
                startActivityForResult(it, 7);
            }
            break;
            case R.id.btn_cancel:
                Exit();
                break;
            case R.id.btn_save:
                // doSave runs synchronously on the UI thread, so the button is re-enabled as soon
                // as it returns; after a successful save the activity is already finishing.
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a preset from the "fast" extra. "custom" leaves the form blank, "father" fills the
     * title, and "mother" also selects the woman option. Null or unknown values leave the layout
     * defaults.
     */
    private void InitFast() {
        String strFrom = getIntent().getStringExtra("fast");
        if (strFrom == null)
            return;
        Calendar cal = timeFun.getNow();
        int curYear = cal.get(Calendar.YEAR);
        int curMon = cal.get(Calendar.MONTH);
        int curDay = cal.get(Calendar.DATE);

        switch (strFrom) {
            case "custom":
                break;
            case "father":
                medit_title.setText("父亲生日");
                break;
            case "mother":
                mrb_sex.check(R.id.sex_woman);
                medit_title.setText("母亲生日");
                break;
        }
    }

    private void initViews() {
        mTimesView = (selectTimesView) findViewById(R.id.view_times);
        mbtn_save = (Button) findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);
        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);
        madd_layout = (LinearLayout) findViewById(R.id.add_layout);
        madd_layout.setOnClickListener(this);
        mtv_date = (TextView) findViewById(R.id.tv_date);
        mlayout_date = (LinearLayout) findViewById(R.id.layout_date);
        mlayout_date.setOnClickListener(this);
        medit_title = (EditText) findViewById(R.id.edit_title);
        mlayout_title = (LinearLayout) findViewById(R.id.layout_title);
        mlayout_title.setOnClickListener(this);
        mrb_sex = (RadioGroup) findViewById(R.id.rb_sex);

        mlayout_ring = (LinearLayout) findViewById(R.id.layout_ring);
        mlayout_ring.setOnClickListener(this);
        mtv_ring = (TextView) findViewById(R.id.tv_ring);

        mlayout_orther = (LinearLayout) findViewById(R.id.layout_orther);
        mlayout_orther.setOnClickListener(this);

    }

    private void InitDlgs() {
        InitDate();
        InitOrther();
    }

    private void InitDate() {
        // The dialog is built only once. Its dismiss listener refreshes the date label only when
        // the dialog reports OK, and calendar type 1 selects lunar formatting.
        if (mSelDateDlg == null) {//选择日期窗口
            mSelDateDlg = new selDateDlg(this);
            mSelDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mSelDateDlg.isMbIsOk()) {
                        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));
                    }
                }
            });
            mSelDateDlg.setCancelable(true);
            mSelDateDlg.setCanceledOnTouchOutside(true);
        }
        // Fills the label from the dialog's starting calendar, so a new record shows a date before
        // the user picks one.
        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(mSelDateDlg.getmCalType() == 1));

    }

    private void InitOrther() {
        if (mselOrtherParaDlg == null) {
            mselOrtherParaDlg = new selOrtherParaDlg(this);
            mselOrtherParaDlg.setCancelable(true);
            mselOrtherParaDlg.setCanceledOnTouchOutside(true);
        }
    }


    private void LoadData() {
        // Column mapping shared with doSave: DeskTopX is the year, every_month and every_day are
        // the month and day, DeskTopY is the sex (0 = man), and bCalendarType 1 means the lunar
        // calendar.
        miWarmsec = mClock.mClock.warm_sec;
        mCurRing = mClock.mClock.getWarmVoice();
        m_strComWarm = mClock.mClock.warm_voice;

        medit_title.setText(mClock.mClock.clock_name);
        mrb_sex.check((mClock.mClock.DeskTopY == 0) ? R.id.sex_man : R.id.sex_woman);
        mselOrtherParaDlg.miDevType = mClock.mClock.OnDevice;
        mselOrtherParaDlg.miImpLevel = mClock.mClock.impLevel;
        if (mClock.mClock.bCalendarType == 1) {
            // In lunar mode the stored year, month and day are lunar values and are passed to
            // ChineseCalendar unchanged.
            ChineseCalendar chc = new ChineseCalendar(mClock.mClock.bCalendarType == 1, mClock.mClock.DeskTopX, mClock.mClock.every_month, mClock.mClock.every_day);
            mtv_date.setText(chc.getDateString(true));
            mSelDateDlg.setmCalendar(chc);
            mSelDateDlg.setmCalType(mClock.mClock.bCalendarType);
        } else {
            Calendar cal = timeFun.getNow();
            // every_month is stored 1-based but Calendar months are 0-based. For example, stored 3
            // (March) becomes 2 here, which reverses the +1 in doSave.
            cal.set(mClock.mClock.DeskTopX, mClock.mClock.every_month - 1, mClock.mClock.every_day);
            mSelDateDlg.setmCalendar(cal);
            mSelDateDlg.setmCalType(mClock.mClock.bCalendarType);
            mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(false));
        }

        // Restores the stop-time entries of the record into the times view.
        mTimesView.LoadData(mClock.mListStopTime);
    }

    @Override
    public void onBackPressed() {
        Exit();
    }

    private void Exit() {
        // Confirming saves. A failed save leaves the activity open, because doSave finishes only
        // on success. Declining finishes without saving.
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText(getResources().getString(R.string.saveWarn));
        pDialog.setConfirmText(getResources().getString(R.string.saveYes));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                mbtn_save.setEnabled(false);
                doSave();
                mbtn_save.setEnabled(true);
            }
        });
        pDialog.setCancelText(getResources().getString(R.string.saveNo));
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                finish();
            }
        });
        pDialog.show();
    }

    private boolean doSave() {
        // A blank name aborts before anything is written.
        if (!checkCanSave())
            return false;
        try {
            ContentValues cv = new ContentValues();
            // These columns are set only on insert, so an update keeps the existing values for
            // them.
            if (mClock == null) {
                cv.put("MY_GUID", baseFun.CreateGuid());
                cv.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
                cv.put("DeleteFlag2", 0);
                cv.put("Scenes", "0");
                cv.put("addDate", timeFun.getNowTimeMillis());
                cv.put("clock_content", "");
                cv.put("bringForwardWarm", 0);
                cv.put("GROUP_GUID", "0");
                cv.put("bTellTime", 0);
                cv.put("interval_begin_Type", 0);
                cv.put("start_time", timeFun.getNowTimeMillis());
                cv.put("ValidStart", "");
                cv.put("ValidEnd", "");
                cv.put("ValidState", 0);
            }
            String warm_voice, warm_voice_android_costom;
            // A system ring goes into warm_voice with the custom column set to "none". A custom
            // ring goes into the custom column, and warm_voice keeps the previous stored value.
            if (baseFun.IsSystemVoice(mCurRing)) {
                warm_voice = mCurRing;
                warm_voice_android_costom = "none";
            } else {
                warm_voice_android_costom = mCurRing;
                warm_voice = m_strComWarm;
            }

            cv.put("IsChanged", 1);
            cv.put("LastEditUTC", timeFun.getNowUTC());
            // clock_type and round_type are written with fixed values on every save, both insert
            // and update.
            cv.put("clock_type", 3);
            cv.put("clock_name", medit_title.getText().toString().trim());
            cv.put("round_type", 4);
            cv.put("warm_voice", warm_voice);
            cv.put("warm_voice_android_costom", warm_voice_android_costom);
            cv.put("warm_sec", miWarmsec);
            cv.put("run_state", 0);

            cv.put("DelayToTime", 0);
            cv.put("OnDevice", mselOrtherParaDlg.miDevType);
            cv.put("impLevel", mselOrtherParaDlg.miImpLevel);

            cv.put("state", 0);
            cv.put("bCalendarType", mSelDateDlg.getmCalType());

            // The times view writes its own columns into cv, using the fixed calendar parsed here
            // as its reference time.
            mTimesView.PutTimesToCv(cv, timeFun.String2Calendar("2017-01-01 00:00:00"));

            // The date columns hold lunar fields in lunar mode and Gregorian fields otherwise,
            // matching the branch in LoadData.
            if (mSelDateDlg.getmCalType() == 1) {
                ChineseCalendar cal = mSelDateDlg.getmCalendar();
                // lunar year, month and day fields of ChineseCalendar
                cv.put("DeskTopX", cal.get(ChineseCalendar.CHINESE_YEAR));
                cv.put("every_month", cal.get(ChineseCalendar.CHINESE_MONTH));
                cv.put("every_day", cal.get(ChineseCalendar.CHINESE_DATE));
            } else {
                Calendar cal = mSelDateDlg.getmCalendar();
                cv.put("DeskTopX", cal.get(Calendar.YEAR));
                // Converts back to a 1-based month, so Calendar.MONTH 11 is stored as 12.
                cv.put("every_month", 1 + cal.get(Calendar.MONTH));
                cv.put("every_day", cal.get(Calendar.DAY_OF_MONTH));
            }

            // Inverse of the mapping in LoadData: man is 0 and any other selection is 1.
            cv.put("DeskTopY", (mrb_sex.getCheckedRadioButtonId() == R.id.sex_man) ? 0 : 1);

            long ID;
            if (mClock == null) {
                // A zero return from insertData is treated as failure. On success the add panel is
                // closed if it is open, and the new row's ID is read back.
                if (0 == MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", cv)) {
                    T.showText(getApplicationContext(), "保存失败");
                    return false;
                }
                if (AddPanelActivity.instance != null)
                    AddPanelActivity.instance.finish();
                ID = MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks");

            } else {
                // The update is keyed on the record's ID, and a zero result is treated as failure.
                if (0 == MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", cv, "ID = " + mClock.mClock.ID)) {
                    T.showText(getApplicationContext(), "修改失败");
                    return false;
                }
                ID = mClock.mClock.ID;
            }
            // Reloads the saved row so the shared list gets database state. An OnDevice value of 1
            // removes it from the list; any other value adds or modifies it.
            BaseClock bk = MainActivity.m_dbAcc.GetOne(ID);

            if (mselOrtherParaDlg.miDevType == 1)
                MainActivity.m_dbAcc.DeleteToList(bk.mClock.MY_GUID, true);
            else
                MainActivity.m_dbAcc.ModifyToList(bk, true);

            // Message 11 to the main handler and the sync start both happen only after a
            // successful write.
            MainActivity.mMainhandler.sendEmptyMessage(11);
            MainActivity.m_dbAcc.mSync.StartSync();
            T.showText(getApplicationContext(), "已保存成功，" + bk.GetRemainTime());
            MainActivity.mainActivity.checkShoudShowGuide("is_first_clock");
            finish();

            return true;
        } catch (Exception e) {
            // Any exception while building or writing the row shows the failure toast and keeps
            // the activity open.
            e.printStackTrace();
            T.showText(getApplicationContext(), "保存失败");
        }


        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7) {
            // When the picker reports that global music is used, the current ring values are kept
            // and only the label is refreshed.
            boolean isUseGlobal = data.getBooleanExtra("global_music_state", false);
            if (!isUseGlobal) {
                mCurRing = data.getStringExtra("warm_voice");
                miWarmsec = data.getIntExtra("warm_sec", 60);
            }
            mtv_ring.setText(BaseClock.getRindDescrip(this, miWarmsec, mCurRing));

        }

    }

    private boolean checkCanSave() {
        // Trimming means a name made only of spaces counts as empty; the error is shown on the
        // title field, which also takes focus.
        String clock_name = medit_title.getText().toString().trim();
        if (clock_name.equals("")) {
            medit_title.requestFocus();
            medit_title.setError("请填写姓名");
            return false;
        }
        return true;
    }
}
