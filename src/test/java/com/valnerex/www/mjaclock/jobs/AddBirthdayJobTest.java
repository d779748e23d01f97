/*
 * Drives the birthday editor twice, once with a Gregorian date and once with a lunar one. Each
 * pass goes through the add panel, the date dialog's wheels and the time dialog, then checks the
 * saved clock against a ring time that next() works out on its own.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.widget.NumberPicker;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddBirthdayActivity;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/** Add a birthday, Gregorian or lunar; it rings each year on that day. */
public class AddBirthdayJobTest extends ClockJobTest {

    @Test
    public void addGregorianAndLunarBirthday() {
        for (boolean lunar : new boolean[]{false, true}) {
            AddBirthdayActivity a = fromPanel(R.id.btnAddBirthCustom, AddBirthdayActivity.class);
            String name = lunar ? "奶奶" : "小明";
            type(a, R.id.edit_title, name);
            click(a, R.id.layout_date);
            Dialog d = dialog();
            if (lunar) {
                withText(d.getWindow().getDecorView(), "农历").performClick();
                idle();
            }
            // 1990: 3月10日, or the lunar 正月初八
            List<NumberPicker> np = all(d.getWindow().getDecorView(), NumberPicker.class);
            np.get(0).setValue(1990);
            // The month and day wheels are zero-based here, so 2 and 9 pick the third month's
            // tenth day, and 0 and 7 pick the first lunar month's eighth day.
            np.get(1).setValue(lunar ? 0 : 2);
            np.get(2).setValue(lunar ? 7 : 9);
            withText(d.getWindow().getDecorView(), "确定").performClick();
            idle();
            pickTime(a.findViewById(R.id.tv_time1), 8, 0);
            Predicate<Calendar> day = lunar
                    ? c -> new ChineseCalendar(c).get(802) == 1 && new ChineseCalendar(c).get(803) == 8
                    : c -> c.get(Calendar.MONTH) == Calendar.MARCH && c.get(Calendar.DATE) == 10;
            // The expected ring is the first 08:00 on an accepted day from now on, so it falls
            // this year or next depending on whether the date has already passed.
            long at = next(day, "08:00:00");
            click(a, R.id.btn_save);
            assertRings(name, at);
        }
    }
}
