/*
 * Drives the main screen's expandable clock list under Robolectric and checks what the list rows,
 * the scheduled system alarm and the stored columns show after each action. row() finds the row of
 * a clock among the list's laid-out children by the positions tagged on each view, and menu()
 * builds on it: it long-presses that row, reads the newest dialog's items and clicks one. Each
 * test starts the main screen before adding clocks, and runs idle() before reading views, so
 * queued main-looper work has finished.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.timeFun;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.valnerex.www.mjaclock.jobs.TestClocks.*;
import static org.junit.Assert.*;

/** The clock list and a clock's long-press menu. */
public class ClockListJobTest extends AppTest {
    ExpandableListView list() {
        return (ExpandableListView) main.findViewById(android.R.id.list);
    }

    /** The list's row that shows the clock. */
    View row(BaseClock c) {
        // Only children currently attached to the list are scanned, so a row that isn't laid out
        // fails the lookup.
        ExpandableListView lv = list();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            // A view missing either tag, or whose child tag is negative, is not a clock row and is
            // skipped.
            Object g = v.getTag(R.layout.list_group_item), ch = v.getTag(R.layout.list_item);
            // Matched by database ID rather than by reference, so a clock reloaded into a new
            // object still finds its row.
            if (g != null && ch != null && (int) ch >= 0
                    && ((BaseClock) lv.getExpandableListAdapter().getChild((int) g, (int) ch)).mClock.ID == c.mClock.ID)
                return v;
        }
        // Throwing AssertionError fails the test and names the clock that has no row.
        throw new AssertionError("no row shows " + c.mClock.clock_name);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long-presses the clock's row, checks the menu's items and picks one. */
    void menu(BaseClock c, String pick, String... items) {
        View v = row(c);
        list().getOnItemLongClickListener().onItemLongClick(list(), v, 0, 0);
        // Runs the queued main-looper work, so the dialog the listener builds is showing before it
        // is read.
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        // The labels are collected in display order, so the comparison below fails on a missing,
        // extra or reordered item.
        for (int i = 0; i < a.getCount(); i++) shown.add(a.getItem(i).toString());
        assertEquals(java.util.Arrays.asList(items), shown);
        // The click is made by position within the menu, so pick must be one of the labels just
        // checked.
        d.getListView().performItemClick(null, shown.indexOf(pick), 0);
        idle();
    }

    /** A clock in each group, the header's dates, and the switch that pauses and resumes a clock. */
    @Test
    public void listGroupsClocksShowsTodayAndPausesAClock() throws Exception {
        avoidMidnight();
        startMain(false);
        String soon = at(0, 120);
        BaseClock today = add(1, 0, null, soon);
        // Offsets in days, one clock each: 1, 3, 15, 60 and -3, which with today's clock put one
        // clock into each of the six groups checked below.
        int[] days = {1, 3, 15, 60, -3};
        for (int d : days) add(1, 0, null, at(d, 0));

        ExpandableListAdapter ad = list().getExpandableListAdapter();
        String[] names = {"今天", "明天", "七天内", "30天内", "30天以上", "已过期"};
        String[] dayTexts = {"今天", "明天", "3天后", "15天后", "60天后", "3天前"};
        for (int g = 0; g < 6; g++) {
            // Views are requested with no view to reuse, so the checks read what the adapter
            // builds, not the list's current layout.
            View group = ad.getGroupView(g, false, null, list());
            assertEquals(names[g], text(group, R.id.tv_name));
            // Each group counts exactly one clock.
            assertEquals("1", text(group, R.id.tv_num));
            assertEquals(dayTexts[g], text(ad.getChildView(g, 0, true, null, list()), R.id.item_tv_day));
        }

        View header = main.findViewById(R.id.tv_time_weekly).getRootView();
        String[] weeks = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        LocalDate now = LocalDate.now();
        // getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes weeks: a
        // Wednesday gives 3, index 2, 周三.
        assertEquals(weeks[now.getDayOfWeek().getValue() - 1], text(header, R.id.tv_time_weekly));
        // The date line is the ISO date, a line break, then a lunar month (optionally leap) and
        // day in Chinese numerals; the pattern checks this form, not the exact lunar day.
        assertTrue(text(header, R.id.tv_time_date).matches(now + "\n农历闰?[正二三四五六七八九十冬腊]月[初十廿二三][一二三四五六七八九十]"));

        // The switch pauses the clock: its row, its system alarm and its state in the database.
        View r = row(today);
        assertEquals(ms(soon), alarmOf(today));
        r.findViewById(R.id.layout_isrun).performClick();
        assertFalse(((Switch) r.findViewById(R.id.switch_isrun)).isChecked());
        assertEquals("已暂停", text(r, R.id.item_tv_remain));
        // run_state 1 is the paused state and 0 the running one, and the alarm is expected to be
        // gone (-1) while paused.
        assertEquals(1, column(today, "run_state"));
        assertEquals(-1, alarmOf(today));
        r.findViewById(R.id.layout_isrun).performClick();
        assertTrue(((Switch) r.findViewById(R.id.switch_isrun)).isChecked());
        assertEquals(0, column(today, "run_state"));
        assertEquals(ms(soon), alarmOf(today));
    }

    /** Skip this ring, cancel the skip, cancel a snooze, delete, on a daily clock. */
    @Test
    public void longPressMenuSkipsCancelsAndDeletes() throws Exception {
        avoidMidnight();
        startMain(false);
        String t = at(0, 120);
        BaseClock c = add(1, 1, null, t);
        Calendar next = timeFun.String2Calendar(t);
        // Skipping a daily ring moves the next ring one day later.
        next.add(Calendar.DATE, 1);

        menu(c, "跳过本次提醒", "跳过本次提醒", "今天不再提醒", "删除此任务");
        assertEquals(next.getTimeInMillis(), alarmOf(c));
        // SkipTime holds the skipped ring's time plus 10000 ms: a ring at ms(t) stores ms(t) +
        // 10000.
        assertEquals(ms(t) + 10000, column(c, "SkipTime"));
        assertEquals("明天", text(row(c), R.id.item_tv_day));

        // Once a ring is skipped, the menu offers only cancelling the skip and deleting.
        menu(c, "取消跳过", "取消跳过", "删除此任务");
        assertEquals(ms(t), alarmOf(c));
        assertEquals(0, column(c, "SkipTime"));

        // Snoozed on the ringing screen (5 minutes), then the snooze cancelled from the menu.
        Calendar snooze = timeFun.getNow();
        snooze.add(Calendar.MINUTE, 5);
        // The snooze is written to the database; message 11 and idle() follow it before the alarm
        // and the row are read.
        c.DelayToDB(snooze, true);
        MainActivity.mMainhandler.sendEmptyMessage(11);
        idle();
        assertEquals(snooze.getTimeInMillis(), alarmOf(c));
        assertTrue(text(row(c), R.id.item_tv_remain).startsWith("已延时"));
        menu(c, "取消延时", "取消延时", "删除此任务");
        assertEquals(ms(t), alarmOf(c));
        assertFalse(text(row(c), R.id.item_tv_remain).startsWith("已延时"));
        assertEquals(0, column(c, "DelayToTime"));

        // Deleting opens a confirmation dialog, pressed through its confirm button below.
        menu(c, "删除此任务", "跳过本次提醒", "今天不再提醒", "删除此任务");
        Dialog sweet = ShadowDialog.getLatestDialog();
        sweet.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        // The row's state column becomes 1 while the clock drops out of the in-memory list.
        assertEquals(1, column(c, "state"));
        assertEquals(-1, alarmOf(c));
        assertNull(MainActivity.m_dbAcc.GetClockByID(c.mClock.ID));
        // Reloading from the database still leaves the clock out, so the deletion was stored, not
        // only made in memory.
        MainActivity.m_dbAcc.loadClocks();
        assertNull(MainActivity.m_dbAcc.GetClockByID(c.mClock.ID));
    }

    /** The long-press menu's count-down branch: a 10-minute count-down that ran out restarts for another 10 minutes. */
    @Test
    public void expiredCountDownRestartsFromTheMenu() throws Exception {
        avoidMidnight();
        startMain(false);
        String stop = at(0, -60);
        BaseClock c = add(5, 0, null, stop);
        ContentValues cv = new ContentValues();
        // start_time is moved 600000 ms (10 minutes) before the stop, giving the count-down the
        // 10-minute length the restart must reuse.
        cv.put("start_time", ms(stop) - 600000);
        MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", cv, "ID=" + c.mClock.ID);
        // Re-read so the object carries the changed start_time, then put back into the in-memory
        // list before the screen refreshes.
        c = MainActivity.m_dbAcc.GetOne(c.mClock.ID);
        MainActivity.m_dbAcc.ModifyToList(c, true);
        MainActivity.mMainhandler.sendEmptyMessage(11);
        idle();
        // An expired count-down has no alarm.
        assertEquals(-1, alarmOf(c));

        menu(c, "重新计时", "重新计时", "删除此任务");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long start = column(c, "start_time");
        // The restart stamps start_time with the current time, allowing 5 s for the test's own
        // steps.
        assertTrue(Math.abs(start - System.currentTimeMillis()) < 5000);
        assertEquals(start + 600000, alarmOf(c));
        BaseClock saved = MainActivity.m_dbAcc.GetOne(c.mClock.ID);
        // The stored stop_date is the new end, start plus 10 minutes, in the string form
        // Calendar2String gives it.
        assertEquals(timeFun.Calendar2String(timeFun.timestampToCalendar(start + 600000), true), saved.mClock.stop_date);
        assertEquals(0, saved.mClock.run_state);
    }
}
