/*
 * Activity for editing a repeating shift cycle of 2 to 9 days that starts on a chosen date.
 * onCreate parses the incoming shift_format extra into mShiftStart and the per-day lists mShiftDt1
 * and mShiftDt2. CreateDays then builds one row per day; each row's two text views show the day's
 * first and second time, the rest label, or the mstrNoSetKey placeholder. The row texts are the
 * working state: the shared time dialogs edit them, and getShift reads them back to build the
 * result string, so the lists only seed rows when the rows are created. Save returns that string
 * with result code 8.
 */
package com.valnerex.www.mjaclock.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.carbs.android.gregorianlunarcalendar.selDateDlg;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.ctrlFun;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.tools.T;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class selShiftActivity extends AppCompatActivity implements View.OnClickListener {
    private selDateDlg mSelDateDlg = null;
    private TextView mtv_date = null;
    private LinearLayout mlayout_date = null;
    private NumberPicker mnumberPickerDays = null;
    private GridLayout mlayout_days = null;
    Button mbtn_save = null;
    Button mbtn_cancel = null;

    private selTimeDlg mSelTimeDlg1 = null;
    private selTimeDlg mSelTimeDlg2 = null;

    /**
     * Row views in day order; index i is day i+1, which matches the time dialogs' mtimeNo and the
     * indexes of mShiftDt1 and mShiftDt2.
     */
    List<View> mDysViews = new ArrayList<>();

    List<TextView> mtvTimes1 = new ArrayList<>();

    public Calendar mShiftStart;
    public int miShiftDays = 0;
    /**
     * Per-day first time, or an empty string for a rest day; mShiftDt2 holds the second time,
     * empty both for rest days and for days with only one time.
     */
    public List<String> mShiftDt1 = new ArrayList<>();
    public List<String> mShiftDt2 = new ArrayList<>();
    String mshift_format = "";
    Context mContext = null;
    /**
     * Placeholder text for an unset time; row texts are compared against it everywhere, so it must
     * match what setText writes.
     */
    String mstrNoSetKey = "未设置";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_sel_shift);

        mlayout_days = (GridLayout) findViewById(R.id.layout_days);

        mtv_date = (TextView) findViewById(R.id.tv_date);
        mlayout_date = (LinearLayout) findViewById(R.id.layout_date);
        mlayout_date.setOnClickListener(this);

        mnumberPickerDays = (NumberPicker) findViewById(R.id.numberPickerDays);
        // 取消了本身对于软键盘的监测，避免键盘弹出来后无法弹进去数字
        mnumberPickerDays.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ctrlFun.setNumberPickerDividerColor(mnumberPickerDays, ContextCompat.getColor(AppContext.getContext(), R.color.colorTransparent));
        // The cycle length ranges from 2 to 9 days.
        mnumberPickerDays.setMinValue(2);
        mnumberPickerDays.setMaxValue(9);
        ctrlFun.setNumberPickerTextColor(mnumberPickerDays, ContextCompat.getColor(AppContext.getContext(), R.color.colorGregorian), 30);
        // Each picker change adds or removes rows at the end and keeps the rows already shown.
        mnumberPickerDays.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                CreateDays(oldVal, newVal);
            }
        });

        mbtn_save = (Button) findViewById(R.id.btn_save);
        mbtn_save.setOnClickListener(this);

        mbtn_cancel = (Button) findViewById(R.id.btn_cancel);
        mbtn_cancel.setOnClickListener(this);

        mshift_format = getIntent().getStringExtra("shift_format");
        // Parsing must come before InitDateDlg, which seeds the date dialog from mShiftStart, and
        // before the picker is set to miShiftDays.
        formatShift();

        InitDateDlg();

        // NumberPicker.setValue does not call the change listener, so the rows are built
        // explicitly, starting from none.
        mnumberPickerDays.setValue(miShiftDays);
        CreateDays(0, miShiftDays);
    }

    void formatShift()
    {
        // Item 0 of the list is the start date; each later item is one day, either "rest",
        // "first-second" or a lone first time. For example, start, "08:00:00-17:00:00", "rest",
        // "09:00:00" gives miShiftDays 3, mShiftDt1 ["08:00:00", "", "09:00:00"] and mShiftDt2
        // ["17:00:00", "", ""].
        List<String> strings = baseFun.decodeCString(mshift_format, ',');
        miShiftDays = strings.size() - 1;
        // A midnight time is appended so that String2Calendar receives a full date-time string.
        mShiftStart =timeFun.String2Calendar(strings.get(0) + " 00:00:00");
        mShiftDt1.clear();
        mShiftDt2.clear();

        for (int i = 0; i < miShiftDays; i++) {
            String strTime = strings.get(i+1);
            // 如果是休息日就不添加班时间，直接跳过
            if (strTime.equals("rest")) {
                mShiftDt1.add("");
                mShiftDt2.add("");
                continue;
            }

            List<String> hms = baseFun.decodeCString(strTime, '-');
            // Index i equals the list size here because every earlier day added exactly one entry,
            // so this appends and both lists stay aligned by day.
            mShiftDt1.add(i, hms.get(0));

            if (hms.size() == 2)
                mShiftDt2.add(i, hms.get(1));
            else
                mShiftDt2.add(i, "");
        }
    }

    private void InitDateDlg()
    {
        // The dialog and its dismiss listener are created once; the last line only refreshes the
        // date label.
        if (mSelDateDlg == null) {
            mSelDateDlg = new selDateDlg(this);
            mSelDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a confirmed pick updates the label; getShift reads the dialog's
                    // calendar, not the label.
                    if (mSelDateDlg.isMbIsOk()) {
                        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(false));
                    }
                }
            });
            mSelDateDlg.setCancelable(true);
            mSelDateDlg.setCanceledOnTouchOutside(true);

            mSelDateDlg.setmCalendar(mShiftStart);
        }

        mtv_date.setText(mSelDateDlg.getmCalendar().getDateString(false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_date:
                mSelDateDlg.showDlg();
                // 仅仅关闭公历农历切换功能，其它操作不变
                mSelDateDlg.setCanChangeMode(false);
                break;
            case R.id.btn_save:
                String shift_format = getShift();
                // null means getShift has already shown a toast about a missing work day or rest
                // day, so the activity stays open.
                if (shift_format == null)
                    return;

                Intent intent = new Intent();
                intent.putExtra("shift_format", shift_format);
                // shiftdays is the current row count, which is the picker's cycle length and not
                // the parsed miShiftDays.
                intent.putExtra("shiftdays", mDysViews.size());
                // Result code 8 goes back to the caller; cancel finishes without setting any
                // result.
                setResult(8, intent);
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    private void CreateDays(int nO, int nN)
    {
        // 如果是需求减少界面上的日期
        if (nO > nN) {
            // Rows are removed from the end: going from 5 to 3 removes index 4 and then index 3,
            // so the remaining rows keep their day numbers.
            for (int i = nO; i > nN; i--) {
                mlayout_days.removeView(mDysViews.get(i-1));
                mDysViews.remove(i-1);
            }
        } else {
            // 需求增加界面上的日期
            for (int i = nO; i < nN; i++) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                View v = LayoutInflater.from(this).inflate(R.layout.shift_item, null);
                v.setLayoutParams(param);

                TextView tvDay = (TextView) v.findViewById(R.id.shift_day_od);
                // The label uses a 1-based day number.
                tvDay.setText("第" +(i+1) + "天");

                TextView tvT1 = (TextView) v.findViewById(R.id.tv_time1);
                TextView tvT2 = (TextView) v.findViewById(R.id.tv_time2);

                // Only days present in the parsed lists are prefilled, and rows beyond them keep
                // the layout's own text. Because the lists are never updated, a row that is
                // removed and added again shows its parsed times, not the user's edits.
                if (mShiftDt1.size() > i) {
                    // An empty first time marks a rest day: the first view shows the rest label
                    // and the second is blanked, which later blocks editing the second time.
                    if (mShiftDt1.get(i).equals("")) {
                        tvT1.setText("休息");
                        tvT2.setText("");
                    }
                    else {
                        tvT1.setText(mShiftDt1.get(i));
                        if (mShiftDt2.get(i).equals(""))
                            tvT2.setText(mstrNoSetKey);
                        else
                            tvT2.setText(mShiftDt2.get(i));
                    }
                }
                // index is fixed per row for the click handlers; the dismiss listeners use the
                // dialog's mtimeNo instead, since one listener serves all rows.
                final int index = i;
                tvT1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One time dialog and one listener serve the first times of all rows,
                        // created on the first tap.
                        if (mSelTimeDlg1 == null) {
                            mSelTimeDlg1 = new selTimeDlg(mContext);
                            mSelTimeDlg1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mSelTimeDlg1.mbIsOK) {
                                        // Clearing mbIsOK stops a later dismiss without
                                        // confirmation from applying this time again.
                                        mSelTimeDlg1.mbIsOK = false;

                                        TextView tvT1 = (TextView) mDysViews.get(mSelTimeDlg1.mtimeNo).findViewById(R.id.tv_time1);
                                        TextView tvT2 = (TextView) mDysViews.get(mSelTimeDlg1.mtimeNo).findViewById(R.id.tv_time2);
                                        // 如果设置了休息，否则正常显示就行
                                        if (mSelTimeDlg1.isRest()) {
                                            // 如果时间2未设置或为空
                                            if (tvT2.getText().equals(mstrNoSetKey) || tvT2.getText().equals("")) {
                                                // Choosing rest for the first time turns the row
                                                // into a rest day only when no second time exists;
                                                // otherwise just the first time becomes unset and
                                                // the second is kept.
                                                tvT1.setText("休息");
                                                tvT2.setText("");                 // 清空时间2
                                            } else
                                                tvT1.setText(mstrNoSetKey);
                                        } else {
                                            // Setting a time on a rest-day row turns the blank
                                            // second time back into the placeholder, so it can be
                                            // tapped again.
                                            tvT1.setText(mSelTimeDlg1.mTime);
                                            if (tvT2.getText().equals("")) {
                                                tvT2.setText(mstrNoSetKey);
                                            }
                                        }
                                    }
                                }
                            });
                            mSelTimeDlg1.setCancelable(true);
                            mSelTimeDlg1.setCanceledOnTouchOutside(true);
                        }
                        TextView tvT1 = (TextView) mDysViews.get(index).findViewById(R.id.tv_time1);
                        String strTime = tvT1.getText().toString();
                        // An unset or rest value opens the picker at 18:00:00; otherwise it opens
                        // at the shown time.
                        if (strTime.equals(mstrNoSetKey) || strTime.equals("休息"))
                            strTime = "18:00:00";

                        mSelTimeDlg1.showDlg(strTime, index);

                        // The rest option is shown, and it is pre-selected when the first time is
                        // unset or rest; these calls follow showDlg.
                        mSelTimeDlg1.SetShowRest(true);
                        if (tvT1.getText().toString().equals(mstrNoSetKey) || tvT1.getText().toString().equals("休息"))
                            mSelTimeDlg1.SetRest(true);
                        else
                            mSelTimeDlg1.SetRest(false);
                    }
                });

                tvT2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A second shared dialog handles the second times, built the same way.
                        if (mSelTimeDlg2 == null) {
                            mSelTimeDlg2 = new selTimeDlg(mContext);
                            mSelTimeDlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mSelTimeDlg2.mbIsOK) {
                                        mSelTimeDlg2.mbIsOK = false;

                                        TextView tvT1 = (TextView) mDysViews.get(mSelTimeDlg2.mtimeNo).findViewById(R.id.tv_time1);
                                        TextView tvT2 = (TextView) mDysViews.get(mSelTimeDlg2.mtimeNo).findViewById(R.id.tv_time2);
                                        // 如果设置了休息，否则正常显示就行
                                        if (mSelTimeDlg2.isRest()) {
                                            // 如果时间1未设置
                                            if (tvT1.getText().equals(mstrNoSetKey)) {
                                                // Choosing rest for the second time turns the row
                                                // into a rest day only when the first time is unset;
                                                // otherwise the second time just becomes unset.
                                                tvT1.setText("休息");
                                                tvT2.setText("");    // 清空时间2
                                            } else
                                                tvT2.setText(mstrNoSetKey);
                                        } else {
                                            tvT2.setText(mSelTimeDlg2.mTime);
                                            // A new second time on a rest row turns the first time
                                            // into the placeholder, which makes the row a work
                                            // day.
                                            if (tvT1.getText().equals("休息"))
                                                tvT1.setText(mstrNoSetKey);
                                        }
                                    }
                                }
                            });
                            mSelTimeDlg2.setCancelable(true);
                            mSelTimeDlg2.setCanceledOnTouchOutside(true);
                        }
                        TextView tvT2 = (TextView) mDysViews.get(index).findViewById(R.id.tv_time2);
                        String strTime = tvT2.getText().toString();
                        // A blank second time means a rest day, and it cannot be edited until the
                        // first time is set.
                        if (strTime.equals(""))
                            return;

                        if (strTime.equals(mstrNoSetKey) || strTime.equals("休息"))
                            strTime = "18:00:00";

                        mSelTimeDlg2.showDlg(strTime, index);

                        mSelTimeDlg2.SetShowRest(true);
                        if (tvT2.getText().toString().equals(mstrNoSetKey) || tvT2.getText().toString().equals("休息"))
                            mSelTimeDlg2.SetRest(true);
                        else
                            mSelTimeDlg2.SetRest(false);
                    }
                });

                mDysViews.add(v);
                mlayout_days.addView(v);
            }
        }
    }

    private String getShift()
    {
        // The result starts with the start date from the date dialog, followed by one comma-ended
        // entry per row.
        String strShift = mSelDateDlg.getmCalendar().getSimpleGregorianDateString() + ",";

        int iSet = 0; // 已设置的班次时间数
        int iRestDays = 0; // 休息日
        for (int i = 0; i < mDysViews.size(); i++) {
            TextView tvT1 = (TextView) mDysViews.get(i).findViewById(R.id.tv_time1);
            TextView tvT2 = (TextView) mDysViews.get(i).findViewById(R.id.tv_time2);
            String strT1 = tvT1.getText().toString();
            String strT2 = tvT2.getText().toString();
            // Each row adds "rest,", "first-second,", a single time plus a comma, or just "," when
            // both times are unset. For example, rows 08:00:00/17:00:00, rest and unset/unset give
            // date + ",08:00:00-17:00:00,rest,,".
            if (strT1.equals("休息")) {
                strShift += "rest,";
                iRestDays++;
            } else {
                if (!strT1.equals(mstrNoSetKey)) {
                    strShift += strT1;
                    // The dash is added only when a second time follows, so a lone first time has
                    // no trailing dash.
                    if (!strT2.equals(mstrNoSetKey))
                        strShift += "-";
                    iSet++;
                }
                if (!strT2.equals(mstrNoSetKey)) {
                    strShift += strT2;
                    iSet++;
                }
                strShift += ",";
            }
        }

        // At least one time in any row and at least one rest row are required; otherwise a toast
        // is shown and null is returned.
        if (iSet == 0) {
            T.showText(mContext, "至少设置一天工作日");
            return null;
        }

        if (iRestDays == 0) {
            T.showText(mContext, "至少设置一天休息日");
            return null;
        }

        return strShift;
    }
}
