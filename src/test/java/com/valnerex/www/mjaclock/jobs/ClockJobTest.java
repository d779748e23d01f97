/*
 * Shared base of the clock editor tests. Every test starts the main screen, opens an editor
 * through the add panel, and fills its dialogs with these helpers. It finishes with assertRings,
 * which ties together the in-memory list entry, its database row, the scheduled alarm_now and the
 * row drawn in the main screen's expandable list. next() gives the expected ring without the app's
 * code, by walking days forward from now.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.timeFun;
import com.valnerex.www.mjaclock.model.ClockItem;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Helpers of the clock editors' tests: the add panel, the editors' dialogs, and the saved clock's checks. */
public abstract class ClockJobTest extends AppTest {
    @Before
    public void startApp() {
        startMain(false);
    }

    /** Tab 2 opens the add panel; its button opens the editor. */
    protected <T extends Activity> T fromPanel(int button, Class<T> editor) {
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, button);
        return follow(panel, editor);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Sets the hour, minute and second wheels of a selectTimeView inside root (day too if given). */
    protected static void wheels(View root, int... dhms) {
        // Values fill the wheels from the right: three values start at the hour wheel (offset 4 -
        // 3 = 1), and four include the day wheel.
        int[] ids = {R.id.numberPickerDay, R.id.numberPickerHour, R.id.numberPickerMin, R.id.numberPickerSecond};
        for (int i = 0; i < dhms.length; i++)
            ((NumberPicker) root.findViewById(ids[ids.length - dhms.length + i])).setValue(dhms[i]);
    }

    /** Taps a time label, sets the time dialog to h:m:00 and confirms it. */
    protected static void pickTime(View label, int h, int m) {
        label.performClick();
        idle();
        Dialog d = dialog();
        // Seconds are set to 0, so the chosen time falls on a whole minute.
        wheels(d.getWindow().getDecorView(), h, m, 0);
        tap(d, R.id.btn_ok);
    }

    /** The date dialog (built in code): its year, month and day wheels, then 确定. */
    protected static void pickDate(Calendar c) {
        Dialog d = dialog();
        List<NumberPicker> np = all(d.getWindow().getDecorView(), NumberPicker.class);
        np.get(0).setValue(c.get(Calendar.YEAR));
        // The month wheel takes Calendar's zero-based month and the day wheel a zero-based index,
        // hence the - 1; 5 March gives 2 and 4.
        np.get(1).setValue(c.get(Calendar.MONTH));
        np.get(2).setValue(c.get(Calendar.DAY_OF_MONTH) - 1);
        withText(d.getWindow().getDecorView(), "确定").performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> List<V> all(View v, Class<V> cls) {
        List<V> out = new ArrayList<>();
        if (cls.isInstance(v)) out.add((V) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    protected static View withText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // The first matching view is used, and finding none fails the test with the text named.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, out.size() > 0);
        return out.get(0);
    }

    /** The clock of that name in the app's list, checked against its row read back from the database. */
    protected static BaseClock saved(String name) {
        BaseClock found = null;
        // With no break the last entry of that name wins, so a duplicate name resolves to the
        // later one in the list.
        for (BaseClock c : MainActivity.m_dbAcc.mlist)
            if (name.equals(c.mClock.clock_name)) found = c;
        assertNotNull(name + " is not in the list", found);
        BaseClock row = MainActivity.m_dbAcc.GetOne(found.mClock.ID);
        assertEquals(name, row.mClock.clock_name);
        // Memory and database are compared in whole seconds, so a millisecond difference does not
        // fail the check.
        assertEquals(found.GetNextTime() / 1000, row.GetNextTime() / 1000);
        return found;
    }

    /** The row of that name in tb_clocks, or null. */
    protected static ClockItem row(String name) {
        // Reads tb_clocks directly, bypassing the in-memory list, with the name bound as a query
        // parameter.
        Cursor cur = MainActivity.m_dbAcc.mDbTool.queryData2Cursor("select * from tb_clocks where clock_name=?", new String[]{name});
        ClockItem c = null;
        if (cur.getCount() > 0) {
            c = new ClockItem();
            c.ReadToModel(cur);
        }
        cur.close();
        return c;
    }

    /** The system alarms (alarm_now) set for a clock ID. */
    protected static List<Long> alarms(long id) {
        List<Long> out = new ArrayList<>();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm al : Shadows.shadowOf(am).getScheduledAlarms()) {
            Intent i = Shadows.shadowOf(al.operation).getSavedIntent();
            // Only alarm_now intents whose id extra matches count; trigger times are cut to
            // seconds to match assertRings' at / 1000.
            if ("alarm_now".equals(i.getAction()) && i.getIntExtra("id", -1) == id)
                out.add(al.getTriggerAtMs() / 1000);
        }
        return out;
    }

    /** The clock is saved and listed with its next ring at `at`, and its system alarm is set for then. */
    protected void assertRings(String name, long at) {
        BaseClock c = saved(name);
        // The times are compared as formatted text, so a failure shows both readably, to the
        // second.
        assertEquals(name, fmt(at), fmt(c.GetNextTime()));
        assertTrue(name + ": no system alarm at " + fmt(at), alarms(c.mClock.ID).contains(at / 1000));
        // The list row shows only the HH:mm of the ring time.
        assertEquals(name, new SimpleDateFormat("HH:mm").format(new Date(at)),
                ((TextView) listRow(name).findViewById(R.id.item_tv_time)).getText().toString());
    }

    /** The clock list's row of that name as its adapter draws it (groups opened, as a user taps them). */
    protected View listRow(String name) {
        return (View) findInList(name)[0];
    }

    /** Taps the list row of that name. */
    protected void tapInList(String name) {
        Object[] r = findInList(name);
        ((ExpandableListView) r[1]).performItemClick((View) r[0], (Integer) r[2], 0);
        idle();
    }

    private Object[] findInList(String name) {
        // Searches the first ExpandableListView in the main window.
        ExpandableListView list = all(main.getWindow().getDecorView(), ExpandableListView.class).get(0);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            // Each group is expanded, so flat positions count its children as a user would see
            // them.
            list.expandGroup(g);
            for (int i = 0; i < ad.getChildrenCount(g); i++) {
                View row = ad.getChildView(g, i, false, null, list);
                // endsWith lets the title view show a prefix before the name.
                if (((TextView) row.findViewById(R.id.item_tv_title)).getText().toString().endsWith(name))
                    return new Object[]{row, list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, i))};
            }
        }
        throw new AssertionError(name + " is not shown in the list");
    }

    protected static String fmt(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /**
     * Whether a monthly lunar clock on those days rings on x: searching ahead the rule passes over leap
     * months, so it rings in one only while today is in it.
     */
    public static boolean lunarMonthly(Calendar x, List<String> days) {
        // Besides the day being in days, the date passes when field 802 is positive, or when
        // fields 802 and 801 both equal today's.
        ChineseCalendar c = new ChineseCalendar(x), now = timeFun.getNowCN();
        return days.contains(String.valueOf(c.get(803)))
                && (c.get(802) > 0 || c.get(802) == now.get(802) && c.get(801) == now.get(801));
    }

    /** The first of the times ("HH:mm:ss") on a day that `day` accepts, from now on (computed apart from the app). */
    public static long next(Predicate<Calendar> day, String... times) {
        return next(System.currentTimeMillis(), day, times);
    }

    /** The same from the time `now`. */
    public static long next(long now, Predicate<Calendar> day, String... times) {
        // Sorting zero-padded HH:mm:ss strings orders them by time, so the first one at or after
        // now on the first accepted day is the earliest ring.
        String[] ts = times.clone();
        Arrays.sort(ts);
        Calendar d = Calendar.getInstance();
        // Day 0 is today, so a time still ahead today is found; later days carry now's clock time,
        // which the set calls below replace.
        d.setTimeInMillis(now);
        // 800 days covers any yearly date with room to spare; a 10 March birthday searched from 11
        // March is found about 364 days on.
        for (int i = 0; i < 800; i++, d.add(Calendar.DATE, 1)) {
            if (!day.test(d)) continue;
            for (String t : ts) {
                String[] p = t.split(":");
                Calendar c = (Calendar) d.clone();
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
                c.set(Calendar.SECOND, Integer.parseInt(p[2]));
                c.set(Calendar.MILLISECOND, 0);
                // The check is >=, so a ring exactly at now is returned.
                if (c.getTimeInMillis() >= now) return c.getTimeInMillis();
            }
        }
        throw new AssertionError("no day found");
    }
}
