/*
 * Exercises the two count-down editors reached from the add panel: the full one, given a date and
 * a time, and the quick one, given a preset duration or wheels set by hand. Each case saves, then
 * checks the stored clock's next ring and its system alarm through the helpers of ClockJobTest.
 */
package com.valnerex.www.mjaclock.jobs;


import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddCountDownActivity;
import com.valnerex.www.mjaclock.activity.AddCountDownQKActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertTrue;

/** A count-down to a date and time, and the quick count-downs. */
public class AddCountDownJobTest extends ClockJobTest {

    @Test
    public void addCountDownToDateAndTime() {
        AddCountDownActivity a = fromPanel(R.id.btnAddCDCustom, AddCountDownActivity.class);
        type(a, R.id.edit_title, "考试");
        click(a, R.id.layout_date);
        Calendar at = Calendar.getInstance();
        // Using tomorrow keeps 09:15 in the future at any hour the test runs.
        at.add(Calendar.DATE, 1);
        pickDate(at);
        pickTime(a.findViewById(R.id.layout_time), 9, 15);
        // The expected instant is rebuilt from the same fields, with seconds and milliseconds
        // zeroed to match the dialog's 00 seconds.
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 15);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        click(a, R.id.btn_save);
        assertRings("考试", at.getTimeInMillis());
    }

    @Test
    public void addQuickCountDownOfEachPresetAndByHand() {
        // Each entry holds a button and a span in seconds, then optionally a fixed title (null
        // means one is typed) and day, hour, minute and second wheel values; 93784 is 86400 + 7200
        // + 180 + 4.
        Object[][] presets = {{R.id.btnAddCD5Min, 300}, {R.id.btnAddCD10Min, 600}, {R.id.btnAddCD15Min, 900},
                {R.id.btnAddCD20Min, 1200}, {R.id.btnAddCD30Min, 1800}, {R.id.btnAddCD60Min, 3600},
                {R.id.btnAddCD120Min, 7200}, {R.id.btnAddCD180Min, 10800}, {R.id.btnAddCD8hour, 28800},
                {R.id.btnAddCDNoodles, 300, "泡面好了，开始吃吧！"}, {R.id.btnAddCDMask, 900, "面膜敷好了！"},
                // picked by hand: 1 day 2 h 3 min 4 s
                {R.id.btnAddCD5Min, 93784, null, new int[]{1, 2, 3, 4}}};
        for (int p = 0; p < presets.length; p++) {
            AddCountDownQKActivity a = fromPanel((Integer) presets[p][0], AddCountDownQKActivity.class);
            String name = presets[p].length > 2 && presets[p][2] != null ? (String) presets[p][2] : "倒计时" + p;
            if (presets[p].length == 2 || presets[p][2] == null)
                type(a, R.id.edit_title, name);
            if (presets[p].length > 3)
                wheels(a.findViewById(R.id.timeSpan), (int[]) presets[p][3]);
            long span = (Integer) presets[p][1] * 1000L;
            // The ring time can only be bounded: the lower bound floors now to whole seconds
            // before adding the span, and the upper bound is read after saving.
            long from = System.currentTimeMillis() / 1000 * 1000 + span;
            click(a, R.id.btn_save);
            long to = System.currentTimeMillis() + span;
            BaseClock c = saved(name);
            assertTrue(name + " rings at " + fmt(c.GetNextTime()), c.GetNextTime() >= from && c.GetNextTime() <= to);
            assertRings(name, c.GetNextTime());
        }
    }
}
