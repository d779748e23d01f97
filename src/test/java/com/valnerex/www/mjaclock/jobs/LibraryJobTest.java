/*
 * Walks from the main screen's add panel into the reminder library and checks the tab grid, one
 * tab's list, adding a reminder straight from a row, the add button of the detail screen, and the
 * detail screen of a record marked deleted. The static helpers read texts, find a loaded clock by
 * name, and find a clock's scheduled system alarm. The library loads asynchronously, so the test
 * waits for its adapter before touching the tabs.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.discovery.discoveryActivity;
import com.valnerex.www.mjaclock.discovery.discoveryDetailActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.*;

/** The reminder library, from the add panel: its tabs, adding a reminder, its detail screen. */
public class LibraryJobTest extends AppTest {
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static BaseClock clock(String name) {
        // A linear scan of the in-memory list that returns the first clock with that name, or null
        // when none has it.
        for (BaseClock c : MainActivity.m_dbAcc.mlist)
            if (c.mClock.clock_name.equals(name))
                return c;
        return null;
    }

    /** The time of the clock's system alarm (AlarmReceiver, alarm_now), 0 if none is set. */
    static long alarmAt(int id) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm's PendingIntent is resolved to its saved intent; the first one
        // matching both the action and the int extra "id" gives the time, so callers cast a
        // clock's long ID to int.
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
            Intent it = Shadows.shadowOf(a.operation).getSavedIntent();
            if ("alarm_now".equals(it.getAction()) && it.getIntExtra("id", -1) == id)
                return a.getTriggerAtMs();
        }
        return 0;
    }

    @Test
    public void addReminderFromLibrary() throws Exception {
        startMain(false);
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.tv_add_recommand);
        final discoveryActivity lib = follow(panel, discoveryActivity.class);
        // The adapter is set once the library's data has arrived.
        waitFor("the library", () -> lib.adpter != null);

        // 推荐 first, then the server's groups
        GridView tabs = (GridView) lib.findViewById(R.id.gv_group);
        // Four tabs: 推荐 first, then the groups.
        assertEquals(4, tabs.getCount());
        assertEquals("推荐", text(tabs.getChildAt(0), R.id.tv_groupname));
        assertEquals("健康", text(tabs.getChildAt(2), R.id.tv_groupname));
        // Clicking the third tab (index 2, 健康) loads that group's two reminders into the list.
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        idle();
        ListView list = (ListView) lib.findViewById(R.id.listviewDiscovery);
        assertEquals(2, list.getCount());
        assertEquals("每小时喝一杯水", text(list.getChildAt(0), R.id.tv_title1));
        assertEquals("每45分钟做眼保健操", text(list.getChildAt(1), R.id.tv_title1));
        // A row of one reminder is 300 px high, as the adapter sets it.
        assertEquals(300, list.getChildAt(0).findViewById(R.id.layout1).getHeight());

        // the row's button: a clock in the database and the list, with its system alarm
        list.getChildAt(0).findViewById(R.id.imgBtn1).performClick();
        idle();
        // The clock added from the row is named 喝水, not after the row's title.
        BaseClock water = clock("喝水");
        assertNotNull(water);
        assertEquals(5, water.mClock.round_type);
        // Round type 5 with a 60-minute interval is what an hourly reminder becomes.
        assertEquals(60, water.mClock.interval_Miniter);
        // The system alarm is set at the clock's next ring time.
        assertEquals(water.GetNextTime(), alarmAt((int) water.mClock.ID));

        // the detail screen of the other row, and its add button
        list.getChildAt(1).findViewById(R.id.layout1).performClick();
        idle();
        discoveryDetailActivity detail = follow(lib, discoveryDetailActivity.class);
        assertEquals("每45分钟做眼保健操", text(detail, R.id.clock_name));
        assertEquals("休息一下眼睛", text(detail, R.id.tv_content));
        assertEquals("间隔时间 45分", text(detail, R.id.tv_clock_time));
        click(detail, R.id.tv_add_clock);
        // After adding, the button's text changes to 添加成功.
        assertEquals("添加成功", text(detail, R.id.tv_add_clock));
        // The query by name checks that the detail screen added exactly one record, with a
        // 45-minute interval.
        Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(
                "select interval_Miniter from tb_clocks where clock_name=?", new String[]{"眼保健操"});
        assertEquals(1, c.getCount());
        assertEquals(45, c.getInt(0));
        c.close();
        assertNotNull(clock("眼保健操"));

        // A record the library marks deleted has no clock: its detail screen shows the title alone.
        tabs.performItemClick(tabs.getChildAt(3), 3, 3);
        idle();
        // The first row's record is edited in memory after the tab has loaded, so the detail
        // screen opened next reads the changed format; the ^ anchor limits the rewrite to the
        // start of the string.
        lib.mDataType.get(0).itemOne.clock_format = lib.mDataType.get(0).itemOne.clock_format.replaceFirst("^2\\|0\\|", "2|1|");
        list.getChildAt(0).findViewById(R.id.layout1).performClick();
        idle();
        detail = follow(lib, discoveryDetailActivity.class);
        assertEquals("工作日午休", text(detail, R.id.clock_name));
        // The content is empty, because such a record has no clock.
        assertEquals("", text(detail, R.id.tv_content));
    }
}
