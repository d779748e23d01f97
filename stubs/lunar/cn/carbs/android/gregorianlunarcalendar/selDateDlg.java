package cn.carbs.android.gregorianlunarcalendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the gregorianlunarcalendar library's selDateDlg, written for this project with only
 * the members the app calls. A dialog picking a date on year, month and day wheels in the Gregorian
 * or the lunar calendar, with a 公历/农历 switch; its views are built in code. OK keeps the picked
 * date (the time of day stays) and the shown calendar type.
 */
public class selDateDlg extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    private ChineseCalendar mCalendar = new ChineseCalendar(Calendar.getInstance());
    /**
     * 0 is Gregorian and 1 is lunar.
     */
    private int mCalType = 0;
    private boolean mbIsOk = false;
    private boolean mbCanChangeMode = true;

    private RadioGroup mrg_mode = null;
    private RadioButton mrb_lunar = null;
    private NumberPicker mnp_year = null, mnp_month = null, mnp_day = null;
    private Button mbtn_ok = null, mbtn_cancel = null;
    private boolean mbLunarShown = false;
    // Months of the year on the wheel; in lunar mode a leap month is negative.
    private List<Integer> mMonths = new ArrayList<Integer>();

    public selDateDlg(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        mrg_mode = new RadioGroup(ctx);
        mrg_mode.setOrientation(LinearLayout.HORIZONTAL);
        mrg_mode.setGravity(Gravity.CENTER);
        RadioButton rb_gregorian = new RadioButton(ctx);
        rb_gregorian.setText("公历");
        mrb_lunar = new RadioButton(ctx);
        mrb_lunar.setText("农历");
        mrg_mode.addView(rb_gregorian);
        mrg_mode.addView(mrb_lunar);
        mrg_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mrb_lunar.isChecked() != mbLunarShown)
                    showDate(readDate(), mrb_lunar.isChecked());
            }
        });
        root.addView(mrg_mode);

        LinearLayout wheels = new LinearLayout(ctx);
        wheels.setGravity(Gravity.CENTER);
        mnp_year = addWheel(wheels);
        mnp_month = addWheel(wheels);
        mnp_day = addWheel(wheels);
        mnp_year.setMinValue(1901);
        mnp_year.setMaxValue(2099);
        root.addView(wheels);

        LinearLayout buttons = new LinearLayout(ctx);
        mbtn_cancel = new Button(ctx);
        mbtn_cancel.setText("取消");
        mbtn_ok = new Button(ctx);
        mbtn_ok.setText("确定");
        buttons.addView(mbtn_cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mbtn_ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mbtn_cancel.setOnClickListener(this);
        mbtn_ok.setOnClickListener(this);
        root.addView(buttons);

        setContentView(root);
    }

    private NumberPicker addWheel(LinearLayout parent) {
        NumberPicker np = new NumberPicker(getContext());
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setOnValueChangedListener(this);
        parent.addView(np);
        return np;
    }

    public void showDlg() {
        mbIsOk = false;
        show();
        showDate(mCalendar, mCalType == 1);
        mrg_mode.setVisibility(mbCanChangeMode ? View.VISIBLE : View.GONE);
    }

    /**
     * False hides the 公历/农历 switch.
     */
    public void setCanChangeMode(boolean can) {
        mbCanChangeMode = can;
        if (mrg_mode != null)
            mrg_mode.setVisibility(can ? View.VISIBLE : View.GONE);
    }

    public boolean isMbIsOk() {
        return mbIsOk;
    }

    public ChineseCalendar getmCalendar() {
        return mCalendar;
    }

    public void setmCalendar(Calendar c) {
        mCalendar = new ChineseCalendar(c);
    }

    public int getmCalType() {
        return mCalType;
    }

    public void setmCalType(int type) {
        mCalType = type;
    }

    @Override
    public void onClick(View v) {
        if (v == mbtn_ok) {
            ChineseCalendar picked = readDate();
            mCalendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            mCalType = mbLunarShown ? 1 : 0;
            mbIsOk = true;
        }
        dismiss();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The month list (leap months) and the month length follow the year and month.
        if (picker != mnp_day)
            fillWheels(mnp_year.getValue(), mMonths.get(mnp_month.getValue()), mnp_day.getValue() + 1);
    }

    private void showDate(ChineseCalendar date, boolean lunar) {
        mbLunarShown = lunar;
        mrg_mode.check(mrg_mode.getChildAt(lunar ? 1 : 0).getId());
        if (lunar)
            fillWheels(date.get(801), date.get(802), date.get(803));
        else
            fillWheels(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    // Sets the wheels to the year, month (from 1) and day in the shown calendar; a month missing
    // from the year goes to its ordinary month, a day past the month's end to the last day.
    private void fillWheels(int year, int month, int day) {
        mMonths.clear();
        List<String> names = new ArrayList<String>();
        for (int m = 1; m <= 12; m++) {
            mMonths.add(m);
            names.add(mbLunarShown ? ChineseCalendar.getChineseMonthName(m) : m + "月");
            if (mbLunarShown && new ChineseCalendar(true, year, -m, 1).get(802) == -m) {
                mMonths.add(-m);
                names.add(ChineseCalendar.getChineseMonthName(-m));
            }
        }
        int monthIndex = mMonths.indexOf(month);
        if (monthIndex < 0)
            monthIndex = mMonths.indexOf(-month);
        int days;
        if (mbLunarShown) {
            days = ChineseCalendar.daysInChineseMonth(year, month);
        } else {
            ChineseCalendar c = new ChineseCalendar(false, year, month, 1);
            days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        String[] dayNames = new String[days];
        for (int d = 1; d <= days; d++)
            dayNames[d - 1] = mbLunarShown ? ChineseCalendar.getChineseDayName(d) : d + "日";

        mnp_year.setValue(year);
        setWheel(mnp_month, names.toArray(new String[0]), monthIndex);
        setWheel(mnp_day, dayNames, Math.min(day, days) - 1);
    }

    private static void setWheel(NumberPicker np, String[] names, int index) {
        np.setDisplayedValues(null);
        np.setMinValue(0);
        np.setMaxValue(names.length - 1);
        np.setDisplayedValues(names);
        np.setValue(index);
    }

    // The date on the wheels.
    private ChineseCalendar readDate() {
        int month = mMonths.get(mnp_month.getValue());
        return new ChineseCalendar(mbLunarShown, mnp_year.getValue(), month, mnp_day.getValue() + 1);
    }
}
