/*
 * Drives the add-clock screen under Robolectric with native graphics. For each of eight repeat
 * types a clock is named, its type is picked in the type dialog and its days are set in that
 * type's dialog. A time of 07:30 is picked where needed, the clock is saved, and assertRings
 * compares the alarm with a ring worked out here. The five presets of the add panel are then saved
 * unchanged and checked the same way. Expected rings come from a day predicate plus times passed
 * to next(), except for the interval clock, whose ring is read from the saved row.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddClockActivity;
import com.valnerex.www.mjaclock.dialog.selShiftActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Add an alarm of each repeat type, and from each preset of the add panel; text measured as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddAlarmJobTest extends ClockJobTest {

    @Test
    public void addAlarmOfEachRepeatTypeAndPreset() throws Exception {
        // rType_monthly appears twice: index 3 is the Gregorian monthly clock and index 4 the
        // lunar one.
        int[] types = {R.id.rType_once, R.id.rType_everyday, R.id.rType_weekly, R.id.rType_monthly,
                R.id.rType_monthly, R.id.rType_yearly, R.id.rType_interval, R.id.rType_shif};
        for (int t = 0; t < types.length; t++) {
            AddClockActivity a = fromPanel(R.id.btnAddCustom, AddClockActivity.class);
            String name = "闹钟" + t;
            type(a, R.id.edit_title, name);
            click(a, R.id.layout_roundtype);
            // The dialogs' labels are dark on their light panels.
            assertTrue(Color.luminance(((TextView) dialog().findViewById(types[t])).getCurrentTextColor()) < 0.5f);
            tap(dialog(), types[t]);
            Predicate<Calendar> day = null;
            // Stays 0 until it is set from the predicate or, for the interval clock, from the
            // saved row.
            long at = 0;
            switch (t) {
                case 0: // a date: tomorrow
                    click(a, R.id.layout_date);
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DATE, 1);
                    pickDate(tomorrow);
                    day = c -> c.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
                    break;
                case 1:
                    day = c -> true;
                    break;
                case 2: // Wednesdays only
                    click(a, R.id.layout_weekly);
                    // Unticking these four boxes leaves only the day the predicate below expects.
                    for (int id : new int[]{R.id.cb_week1, R.id.cb_week2, R.id.cb_week4, R.id.cb_week5})
                        ((CheckBox) dialog().findViewById(id)).setChecked(false);
                    tap(dialog(), R.id.btn_ok);
                    day = c -> c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
                    break;
                case 3: // the 3rd and 28th, ticked on the boxes, which lie inside the dialog in 7 columns
                case 4: // lunar 30th (29-day months are passed over)
                    click(a, R.id.layout_monthly);
                    Dialog d = dialog();
                    if (t == 4) tap(d, R.id.cb_lunner);
                    // Boxes have view ids from 1. The lunar case stops at 30, since t - 3 is 1
                    // there.
                    for (int i = 1; i <= 31 - (t - 3); i++) {
                        CheckBox box = d.findViewById(i);
                        // Each box must fit within its parent and line up with the first-row box
                        // in its column, (i - 1) % 7 + 1, so box 10 sits under box 3.
                        assertTrue(box.getRight() <= ((View) box.getParent()).getWidth());
                        assertEquals(d.findViewById((i - 1) % 7 + 1).getLeft(), box.getLeft());
                        // Only boxes whose state differs from the wanted one are clicked, so
                        // default ticks are cleared as well.
                        if (box.isChecked() != (t == 3 ? i == 3 || i == 28 : i == 30)) box.performClick();
                    }
                    tap(d, R.id.btn_ok);
                    day = t == 3 ? c -> c.get(Calendar.DATE) == 3 || c.get(Calendar.DATE) == 28 : c -> lunarMonthly(c, java.util.Arrays.asList("30"));
                    break;
                case 5: // every 1 June
                    click(a, R.id.layout_every_year);
                    d = dialog();
                    java.util.List<NumberPicker> np = all(d.findViewById(R.id.calendar_view), NumberPicker.class);
                    // The predicate below reads these two picker values as 1 June.
                    np.get(0).setValue(5);
                    np.get(1).setValue(0);
                    tap(d, R.id.btn_ok);
                    day = c -> c.get(Calendar.MONTH) == Calendar.JUNE && c.get(Calendar.DATE) == 1;
                    break;
                case 6: // every hour from saving
                    click(a, R.id.layout_intvel);
                    d = dialog();
                    // Sets the interval wheels to 0, 1, 0, 0, which gives the one-hour period
                    // checked after saving.
                    wheels(d.findViewById(R.id.view_time), 0, 1, 0, 0);
                    tap(d, R.id.btn_ok);
                    break;
                case 7: // the default shift: two days at 07:30 then a rest day, from today
                    click(a, R.id.layout_shift);
                    ShadowActivity sa = Shadows.shadowOf(a);
                    // The request is read before following the activity so that its result can be
                    // handed back by hand below.
                    Intent req = sa.peekNextStartedActivityForResult().intent;
                    selShiftActivity shift = follow(a, selShiftActivity.class);
                    // The rest day's time and day 1's unset second time open with rest ticked; OK keeps them.
                    android.widget.GridLayout days = shift.findViewById(R.id.layout_days);
                    // Each slot gives the cycle-day index in the grid, the time view, and the text
                    // it must keep after OK.
                    for (Object[] slot : new Object[][]{{2, R.id.tv_time1, "休息"}, {0, R.id.tv_time2, "未设置"}}) {
                        TextView time = days.getChildAt((Integer) slot[0]).findViewById((Integer) slot[1]);
                        time.performClick();
                        tap(dialog(), R.id.btn_ok);
                        assertEquals(slot[2], time.getText().toString());
                    }
                    click(shift, R.id.btn_save);
                    assertTrue(shift.isFinishing());
                    // Hands selShiftActivity's result back to the add screen, and idle() lets the
                    // screen apply it before saving.
                    sa.receiveResult(req, Shadows.shadowOf(shift).getResultCode(), Shadows.shadowOf(shift).getResultIntent());
                    idle();
                    long start = Calendar.getInstance().getTimeInMillis();
                    // Day 2 of each three-day cycle counted from today is the rest day.
                    day = c -> daysBetween(start, c.getTimeInMillis()) % 3 != 2;
                    break;
            }
            // Interval and shift clocks pick no time here: the interval starts at saving, and the
            // shift already has its 07:30 times from the default.
            if (t < 6)
                pickTime(a.findViewById(R.id.tv_time1), 7, 30);
            if (day != null)
                at = next(day, "07:30:00");
            click(a, R.id.btn_save);
            assertTrue(name, a.isFinishing());
            if (t == 6) {
                BaseClock c = saved(name);
                // The interval clock's first ring is one hour after its saved start_time. It is
                // checked in seconds, then the exact next ring is used for the alarm.
                at = c.mClock.start_time + 3600 * 1000L;
                assertEquals(at / 1000, c.GetNextTime() / 1000);
                at = c.GetNextTime();
            }
            assertRings(name, at);
        }

        // The presets: a title, a repeat type and times filled in; saved as they come.
        Object[][] presets = {
                {R.id.btnWackup, "该起床啦", (Predicate<Calendar>) c -> c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                        && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY, new String[]{"07:00:00"}},
                {R.id.btnsleep, "该睡觉啦", null, new String[]{"22:00:00"}},
                {R.id.btnDrink, "健康喝水时间到了", null, new String[]{"08:30:00", "10:30:00", "12:50:00", "14:30:00", "17:30:00", "20:30:00"}},
                {R.id.btnMedicine, "按时吃药，身体健康", null, new String[]{"09:30:00", "12:30:00", "19:00:00"}},
                {R.id.btnCreditCard, "该还信用卡了", (Predicate<Calendar>) c -> c.get(Calendar.DATE) == 19, new String[]{"10:00:00"}},
        };
        for (Object[] p : presets) {
            AddClockActivity a = fromPanel((Integer) p[0], AddClockActivity.class);
            // The preset shows its repeat type through the type dialog, closed again 100 ms later.
            waitFor("the type dialog to close", () -> !dialog().isShowing());
            @SuppressWarnings("unchecked")
            Predicate<Calendar> day = p[2] == null ? c -> true : (Predicate<Calendar>) p[2];
            long at = next(day, (String[]) p[3]);
            click(a, R.id.btn_save);
            assertRings((String) p[1], at);
        }
    }

    static long daysBetween(long from, long to) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(from);
        b.setTimeInMillis(to);
        long n = 0;
        // Counts calendar-day steps instead of dividing milliseconds, so a day with a DST change
        // still counts as one. The to day must not be earlier than the from day, or the loop never
        // reaches it.
        while (a.get(Calendar.YEAR) != b.get(Calendar.YEAR) || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR)) {
            a.add(Calendar.DATE, 1);
            n++;
        }
        return n;
    }
}
