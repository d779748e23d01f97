package cn.carbs.android.gregorianlunarcalendar.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

/**
 * Stand-in for the gregorianlunarcalendar library's MonthDayView, written for this project with
 * only the members the app calls. Month and day wheels for a date every year, Gregorian (1–12,
 * 1–31 as the month allows) or lunar (正月–腊月, 初一–三十), with a 公历/农历 switch; its views are
 * built in code. A mode change keeps the month and day numbers.
 */
public class MonthDayView extends LinearLayout {
    private static final int[] GREGORIAN_DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private boolean mIsChinese = false;
    private RadioGroup mrg_mode = null;
    private RadioButton mrb_lunar = null;
    private NumberPicker mnp_month = null, mnp_day = null;

    public MonthDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mrg_mode = new RadioGroup(context);
        mrg_mode.setOrientation(HORIZONTAL);
        mrg_mode.setGravity(Gravity.CENTER);
        RadioButton rb_gregorian = new RadioButton(context);
        rb_gregorian.setText("公历");
        mrb_lunar = new RadioButton(context);
        mrb_lunar.setText("农历");
        mrg_mode.addView(rb_gregorian);
        mrg_mode.addView(mrb_lunar);
        mrg_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mrb_lunar.isChecked() != mIsChinese)
                    setMode(mrb_lunar.isChecked());
            }
        });
        addView(mrg_mode);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        mnp_month = new NumberPicker(context);
        mnp_day = new NumberPicker(context);
        mnp_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mnp_day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mnp_month.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillWheels(getMonth(), getDay());
            }
        });
        wheels.addView(mnp_month);
        wheels.addView(mnp_day);
        addView(wheels);

        init(1, 1, true);
    }

    /**
     * month from 1.
     */
    public void init(int month, int day, boolean isGregorian) {
        mIsChinese = !isGregorian;
        mrg_mode.check(mrg_mode.getChildAt(mIsChinese ? 1 : 0).getId());
        fillWheels(month, day);
    }

    public void toLunarMode() {
        setMode(true);
    }

    public void toGregorianMode() {
        setMode(false);
    }

    public boolean getIsChinese() {
        return mIsChinese;
    }

    public int getMonth() {
        return mnp_month.getValue() + 1;
    }

    public int getDay() {
        return mnp_day.getValue() + 1;
    }

    private void setMode(boolean chinese) {
        init(getMonth(), getDay(), !chinese);
    }

    private void fillWheels(int month, int day) {
        String[] months = new String[12];
        for (int m = 1; m <= 12; m++)
            months[m - 1] = mIsChinese ? ChineseCalendar.getChineseMonthName(m) : m + "月";
        String[] days = new String[mIsChinese ? 30 : GREGORIAN_DAYS[month - 1]];
        for (int d = 1; d <= days.length; d++)
            days[d - 1] = mIsChinese ? ChineseCalendar.getChineseDayName(d) : d + "日";
        setWheel(mnp_month, months, month - 1);
        setWheel(mnp_day, days, Math.min(day, days.length) - 1);
    }

    private static void setWheel(NumberPicker np, String[] names, int index) {
        np.setDisplayedValues(null);
        np.setMinValue(0);
        np.setMaxValue(names.length - 1);
        np.setDisplayedValues(names);
        np.setValue(index);
    }
}
