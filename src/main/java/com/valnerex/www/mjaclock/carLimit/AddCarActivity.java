/*
 * Edits an existing car driving-restriction record (CarItem) or creates a new one. A record covers
 * the plate number, the restriction type (by weekday or by odd/even plate), the weekdays, the
 * odd/even choice, and whether weekends and holidays are exempt. An "ID" extra above 0 loads the
 * stored record through MainActivity.m_dbAcc and shows the delete row; otherwise a fresh CarItem
 * is edited. Each setting row opens a dialog that writes straight into item and refreshes its
 * label. The weekday picker's selection stays in mSelWeekly.mWeeks and is copied into item only on
 * save. Saving validates the input, then updates or adds the record, returns result 1 and
 * finishes; pressing back first asks whether to save.
 */
package com.valnerex.www.mjaclock.carLimit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.dialog.selWeeklyDlg;
import com.valnerex.www.mjaclock.fun.base;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.T;

public class AddCarActivity extends AppCompatActivity implements View.OnClickListener {
    EditText edit_car_no;
    TextView tv_type_info,tv_weekly,tv_danshuang_info,tv_is_week_info,tv_holiday_info;

    LinearLayout layout_delete;

    /**
     * Comes from the "ID" Intent extra and is 0 when the extra is absent, which means a new
     * record.
     */
    long ID;
    /**
     * Stays null until _initData. It is either the stored record or a new CarItem, and every
     * dialog edits it in place.
     */
    CarItem item=null;
    private selWeeklyDlg mSelWeekly=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        baseFun.setTitlebarColor(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        // Must run before _initData, because InitWeek creates mSelWeekly, and _initData writes
        // mSelWeekly.mWeeks.
        _initViews();
        _initData();
    }
    private void _initViews(){
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        edit_car_no=(EditText)findViewById(R.id.edit_car_no);
        findViewById(R.id.layout_limittype).setOnClickListener(this);
        findViewById(R.id.layout_weekly).setOnClickListener(this);
        findViewById(R.id.layout_danshuang).setOnClickListener(this);
        findViewById(R.id.layout_is_week_limit).setOnClickListener(this);
        findViewById(R.id.layout_holiday).setOnClickListener(this);

        tv_weekly=(TextView)findViewById(R.id.tv_weekly);
        tv_type_info=(TextView)findViewById(R.id.tv_type_info);
        tv_danshuang_info=(TextView)findViewById(R.id.tv_danshuang_info);
        tv_is_week_info=(TextView)findViewById(R.id.tv_is_week_info);
        tv_holiday_info=(TextView)findViewById(R.id.tv_holiday_info);

        layout_delete=(LinearLayout)findViewById(R.id.layout_delete);
        layout_delete.setOnClickListener(this);
        InitWeek();
    }
    private void InitWeek(){
        // Guards against building a second weekday dialog and listener if this is called again.
        if(mSelWeekly==null)
        {
            mSelWeekly=new selWeeklyDlg(AddCarActivity.this);
            mSelWeekly.setCancelable(true);
            mSelWeekly.setCanceledOnTouchOutside(true);
            mSelWeekly.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The label is refreshed only when the dialog reports mbIsOK; other dismissals
                    // leave the shown text as it was.
                    if(mSelWeekly.mbIsOK){
                        tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
                    }
                }
            });
            // Shows the dialog's initial weeks; _initData replaces this with the record's own
            // weekdays right after.
            tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
        }
    }
    private void _initData(){
        ID=getIntent().getLongExtra("ID",0);

        // Only a positive ID triggers a lookup. If GetCarOne returns null, the check below still
        // falls back to a new CarItem.
        if(ID>0){
            item=MainActivity.m_dbAcc.GetCarOne(ID);
            layout_delete.setVisibility(View.VISIBLE);
        }
        if(item==null)
        {
            item=new CarItem();
        }
        // Seeds the picker with the record's weekdays. From here on, weekday edits live in
        // mSelWeekly until _doSave copies them back.
        mSelWeekly.mWeeks=item.warn_weekdays;
        edit_car_no.setText(item.license_plate_number);
        // warn_type and warn_dan_shuang are used as indexes into the base label arrays, so they
        // must stay within those arrays' bounds.
        tv_type_info.setText(base.arrWarnType[item.warn_type]);
        tv_weekly.setText(baseFun.weeksToName(mSelWeekly.mWeeks));
        tv_danshuang_info.setText(base.arrDanShuang[item.warn_dan_shuang]);
        // 1 means exempt (no restriction) and 0 means restricted. The same 0 and 1 are the checked
        // positions in the two-item choice dialogs below.
        tv_is_week_info.setText(item.is_jump_weekday==1?"不限行":"限行");
        tv_holiday_info.setText(item.is_jump_holiday==1?"不限行":"限行");

        _showType();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_save:
                _doSave();
                break;
            case R.id.layout_limittype:
                _changeType();
                break;
            case R.id.layout_weekly:
                mSelWeekly.showDlg();
                break;
            case R.id.layout_danshuang:
                _changeDanShu();
                break;
            case R.id.layout_is_week_limit:
                _changeWeekLimit();
                break;
            case R.id.layout_holiday:
                _changeHolidayLimit();
                break;
            case R.id.layout_delete:
                _deleteItem();
                break;
        }
    }
    private void _deleteItem(){
        SweetAlertDialog pDialog = new SweetAlertDialog(AddCarActivity.this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText("删除这辆车？");
        pDialog.setConfirmText("确认删除");
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // A failed delete only shows a toast. The activity still returns result 1 and
                // closes either way.
                if(!item.DeleteToReclye(MainActivity.m_dbAcc,item.my_guid))
                {
                    T.showText(MainActivity.m_dbAcc.mContext, "删除异常",false);
                }
                setResult(1);
                finish();
            }
        });
        pDialog.setCancelText("取消");
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        });
        pDialog.show();
    }
    private void _changeHolidayLimit(){
        final String[] items={"限行","不限行"};
        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(AddCarActivity.this);
        alertBuilder.setTitle("节假日是否限行？");
        // The stored value doubles as the preselected index, and the tapped index is stored back
        // as is. Tapping "不限行" (position 1) therefore sets is_jump_holiday to 1.
        alertBuilder.setSingleChoiceItems(items, item.is_jump_holiday, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.is_jump_holiday =which;
                tv_holiday_info.setText(item.is_jump_holiday==1?"不限行":"限行");
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }
    private void _changeWeekLimit(){
        final String[] items={"限行","不限行"};
        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(AddCarActivity.this);
        alertBuilder.setTitle("周末是否限行？");
        // Same scheme as the holiday dialog: position 0 sets is_jump_weekday to 0 (restricted) and
        // position 1 sets it to 1 (exempt).
        alertBuilder.setSingleChoiceItems(items, item.is_jump_weekday, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.is_jump_weekday =which;
                tv_is_week_info.setText(item.is_jump_weekday==1?"不限行":"限行");
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }
    private void _changeDanShu(){
        final String[] items={"单号限行","双号限行"};
        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(AddCarActivity.this);
        alertBuilder.setSingleChoiceItems(items, item.warn_dan_shuang, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only positions 0 and 1 change the field; the label is then read back through
                // base.arrDanShuang.
                if(which==0)
                {
                    item.warn_dan_shuang=0;
                }
                else if(which==1) {
                    item.warn_dan_shuang=1;
                }
                tv_danshuang_info.setText(base.arrDanShuang[item.warn_dan_shuang]);
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }
    private void _changeType(){
        final String[] items={"周限号","单双号"};
        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(AddCarActivity.this);
        alertBuilder.setSingleChoiceItems(items, item.warn_type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if(which==0)
               {
                   item.warn_type=0;
               }
               else if(which==1) {
                   item.warn_type=1;

               }
                tv_type_info.setText(base.arrWarnType[item.warn_type]);
                // Switching the type also swaps which setting row is visible, so the weekday row
                // and the odd/even row never show together.
                _showType();
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }
    private void _showType(){
        // Type 0 shows the weekday row. Any other value shows the odd/even row.
        if(item.warn_type==0){
            findViewById(R.id.layout_weekly).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_danshuang).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.layout_weekly).setVisibility(View.GONE);
            findViewById(R.id.layout_danshuang).setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user always chooses between saving and
        // discarding.
        Exit();
    }
    private void Exit(){
        SweetAlertDialog pDialog = new SweetAlertDialog(AddCarActivity.this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setTitleText( getResources().getString(R.string.saveWarn));
        pDialog.setConfirmText(getResources().getString(R.string.saveYes));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // If validation in _doSave fails, it returns without finishing, so the user stays
                // on the screen to correct the input.
                _doSave();
            }
        });
        pDialog.setCancelText(getResources().getString(R.string.saveNo));
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // Closes without saving, so any dialog edits already made to item are simply left
                // behind.
                finish();
            }
        });
        pDialog.show();
    }
    private void _doSave()
    {
        // Plate text shorter than 6 characters is rejected. A 5-character entry shows a toast and
        // moves focus back to the field.
        if(edit_car_no.getText().length()<6){
            T.showText(AddCarActivity.this,"请填写车牌号",false);
            edit_car_no.requestFocus();
            return;
        }
        // A weekday-type record needs at least one day, and an empty selection reopens the picker.
        // The odd/even type skips this check.
        if(item.warn_type==0 && mSelWeekly.mWeeks.equals("")){
            T.showText(AddCarActivity.this,"至少选择一天",false);
            mSelWeekly.showDlg();
        return;
        }
        // The plate and weekdays are copied into item only after both checks pass.
        item.license_plate_number=edit_car_no.getText().toString();
        item.warn_weekdays=mSelWeekly.mWeeks;

        // A record loaded by a positive ID is updated in place; anything else is added as a new
        // row.
        if(item.ID>0)
        {
            item.UpdateToToDB(MainActivity.m_dbAcc,true);
        }
        else
        {
            item.AddToDB(MainActivity.m_dbAcc,true);
        }
        // Save uses the same result code 1 as delete.
        setResult(1);
        finish();
    }
}
