/*
 * Compares BaseClock's next ring for every repeat type, jump type, snooze and skip with a ring
 * worked out independently in the test. clock() inserts a tb_clocks row of defaults plus the given
 * column pairs and loads it back by its last insert id. repeating() adds round_type and the times
 * as stop_date, stop_date1 and so on, dated today. Expected rings come from ClockJobTest's next(),
 * fmt() and lunarMonthly(). Most are relative to now, so the cases cover times already passed
 * today as well as times still to come.
 */
package com.valnerex.www.mjaclock.fun;

import android.content.ContentValues;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.jobs.ClockJobTest;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The next-ring rules of BaseClock: each repeat type, the jump types, snooze and skip. Clocks are rows of
 * tb_clocks read back through DbAccess.GetOne (InitData); expectations are worked out here from the current
 * date, or from fixed dates where the rule takes a time.
 */
public class BaseClockTest extends ClockJobTest {
    /**
     * A long, so minutes * MIN is computed in long.
     */
    private static final long MIN = 60 * 1000L;

    /** A clock row with the given columns (name, value, …), read back as the app reads it. */
    private static BaseClock clock(Object... kv) {
        ContentValues cv = new ContentValues();
        cv.put("MY_GUID", baseFun.CreateGuid());
        cv.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
        cv.put("clock_type", 1);
        cv.put("clock_name", "规则");
        cv.put("warm_voice", "默认铃声");
        cv.put("warm_voice_android_costom", "none");
        cv.put("DeleteFlag2", 0);
        cv.put("OnDevice", 0);
        cv.put("GROUP_GUID", "0");
        // Every value is stored as a string. A later pair for the same column replaces its
        // default, for example clock_name in the snooze test.
        for (int i = 0; i < kv.length; i += 2)
            cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", cv);
        // Loading through GetOne gives each clock exactly the state the app would read, not the
        // state built here.
        return MainActivity.m_dbAcc.GetOne(MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks"));
    }

    /** Clock times ("HH:mm:ss") at now plus the minutes, sorted as the editor stores them. */
    private static String[] times(int... minutes) {
        String[] t = new String[minutes.length];
        for (int i = 0; i < t.length; i++)
            t[i] = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes[i] * MIN));
        // A text sort is chronological for zero-padded HH:mm:ss.
        Arrays.sort(t);
        return t;
    }

    /** A repeating clock of that type at those times (stored on today's date, as the editor does). */
    private static BaseClock repeating(int roundType, String[] t, Object... kv) {
        // Room for the caller's pairs, the round_type pair and one pair per time.
        Object[] all = Arrays.copyOf(kv, kv.length + 2 + 2 * t.length);
        all[kv.length] = "round_type";
        all[kv.length + 1] = roundType;
        // The trailing space lets today + t[i] form "yyyy-MM-dd HH:mm:ss".
        String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        for (int i = 0; i < t.length; i++) {
            all[kv.length + 2 + 2 * i] = i == 0 ? "stop_date" : "stop_date" + i;
            all[kv.length + 3 + 2 * i] = today + t[i];
        }
        return clock(all);
    }

    private static Calendar cal(String s) {
        return timeFun.String2Calendar(s);
    }

    @Test
    public void onceAndDaily() {
        long now = System.currentTimeMillis();
        // a date: the first of its times still to come; none left gives 0, shown as expired
        BaseClock c = clock("round_type", 0, "stop_date", fmt(now - 60 * MIN),
                "stop_date1", fmt(now + 60 * MIN), "stop_date2", fmt(now + 120 * MIN));
        assertEquals(fmt(now + 60 * MIN), fmt(c.GetNextTime()));
        c = clock("round_type", 0, "stop_date", fmt(now - 60 * MIN), "stop_date1", fmt(now - 2 * MIN));
        // With every time passed, GetNextTime is 0, which GetRemainTime shows as expired and
        // CheckIsAllPassed reports.
        assertEquals(0, c.GetNextTime());
        assertEquals("已到期", c.GetRemainTime());
        assertTrue(c.CheckIsAllPassed());
        // daily: the next of its times today, or the first one tomorrow
        for (String[] t : new String[][]{times(-2, 2), times(-3, -1), times(5)})
            assertEquals(Arrays.toString(t), fmt(next(x -> true, t)), fmt(repeating(1, t).GetNextTime()));
        // a validity start given as a date alone bounds nothing (and loads)
        String[] t = times(5);
        // A ValidStart that has no time of day must neither delay the ring nor stop the clock
        // loading.
        assertEquals(fmt(next(x -> true, t)), fmt(repeating(1, t, "ValidStart", "2020-01-01").GetNextTime()));
    }

    @Test
    public void weekly() {
        // DAY_OF_WEEK runs 1 to 7. w % 7 + 1 is tomorrow, (w + 3) % 7 + 1 four days on and (w + 5)
        // % 7 + 1 six days on; for example w = 7 gives 1, 4 and 6.
        int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int[][] dayLists = {{w}, {w % 7 + 1, (w + 3) % 7 + 1}, {(w + 5) % 7 + 1}};
        for (int[] days : dayLists)
            for (String[] t : new String[][]{times(-2), times(2)}) {
                StringBuilder rd = new StringBuilder();
                // round_days ends each day with a comma, for example "1,4,".
                for (int d : days) rd.append(d).append(',');
                Predicate<Calendar> on = x -> Arrays.stream(days).anyMatch(d -> d == x.get(Calendar.DAY_OF_WEEK));
                assertEquals(rd + " " + t[0], fmt(next(on, t)), fmt(repeating(2, t, "round_days", rd).GetNextTime()));
            }
    }

    @Test
    public void monthlyGregorianAndLunar() {
        Calendar today = Calendar.getInstance();
        // Today's value of ChineseCalendar field 803, used as one lunar round_days entry so that
        // one case falls on today.
        int lunarDay = new ChineseCalendar(today).get(803);
        // Each list pairs bCalendarType with round_days: the 31st or 30th, today's date, and the
        // 1st and 15th, first Gregorian and then lunar.
        Object[][] cases = {{0, "31,"}, {0, today.get(Calendar.DATE) + ","}, {0, "1,15,"},
                {1, "30,"}, {1, lunarDay + ","}, {1, "1,15,"}};
        for (Object[] k : cases) {
            List<String> days = Arrays.asList(((String) k[1]).split(","));
            boolean lunar = (Integer) k[0] == 1;
            Predicate<Calendar> on = x -> lunar ? lunarMonthly(x, days) : days.contains(String.valueOf(x.get(Calendar.DATE)));
            for (String[] t : new String[][]{times(-2), times(2)})
                assertEquals(k[1] + " " + lunar + " " + t[0], fmt(next(on, t)),
                        fmt(repeating(3, t, "round_days", k[1], "bCalendarType", k[0]).GetNextTime()));
        }
    }

    @Test
    public void yearlyGregorianAndLunar() {
        // a day ten days on rings this year, one ten days back next year, today's passed time next year
        for (int off : new int[]{10, -10, 0}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, off);
            // Today's case uses a time already passed so the ring moves on a year; the others use
            // a time one minute ahead.
            String[] t = off == 0 ? times(-2) : times(1);
            // every_month is 1-based while Calendar.MONTH is 0-based, hence m + 1 below.
            int m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
            assertEquals(fmt(next(x -> x.get(Calendar.MONTH) == m && x.get(Calendar.DATE) == d, t)),
                    fmt(repeating(4, t, "every_month", m + 1, "every_day", d).GetNextTime()));
            // the lunar date of that day (moved off a leap month): its Gregorian date this lunar year or next
            ChineseCalendar l = new ChineseCalendar(day);
            while (l.get(802) < 0) l.add(Calendar.DATE, off < 0 ? -30 : 30);
            // Read after the loop has stepped 30 days at a time, away from today in off's
            // direction, until field 802 is no longer negative.
            int lm = l.get(802), ld = l.get(803);
            assertEquals(fmt(next(x -> new ChineseCalendar(x).get(802) == lm && new ChineseCalendar(x).get(803) == ld, t)),
                    fmt(repeating(4, t, "every_month", lm, "every_day", ld, "bCalendarType", 1).GetNextTime()));
        }
    }

    @Test
    public void interval() {
        // rings at start + k periods: the first still to come, or one period after a start ahead
        long now = System.currentTimeMillis();
        // Each pair is a start offset and a period, both in seconds. -1234 with 300 gives n =
        // (1234 + 299) / 300 = 5, a ring 266 s from now. 100 with 300 gives n = 1, one period
        // after the start.
        long[][] cases = {{-1234, 300}, {100, 300}, {-1000, 90}};
        for (long[] k : cases) {
            long start = now + k[0] * 1000;
            // Ceiling of the elapsed time over the period, so the counted ring is never in the
            // past.
            long n = k[0] >= 0 ? 1 : (-k[0] + k[1] - 1) / k[1];
            // The period is split into minutes and seconds, so 90 becomes 1 and 30.
            BaseClock c = clock("round_type", 5, "start_time", start, "interval_begin_Type", 0,
                    "interval_Miniter", k[1] / 60, "interval_sec", k[1] % 60);
            // Compared in whole seconds with a tolerance of 1, since now was taken before the
            // clock was built.
            assertEquals(Arrays.toString(k), (start + n * k[1] * 1000) / 1000, c.GetNextTime() / 1000, 1);
        }
    }

    @Test
    public void shift() {
        // a 4-day cycle from 2027-01-04: two times, one time, two rest days
        BaseClock c = clock("round_type", 6, "shift_format", "2027-01-04,08:00:00-20:00:00,22:00:00,rest,rest");
        String[][] cases = {
                {"2027-01-01 12:00:00", "2027-01-04 08:00:00"},     // before the start: its first time
                {"2027-01-04 12:00:00", "2027-01-04 20:00:00"},     // the day's second time
                {"2027-01-05 23:00:00", "2027-01-08 08:00:00"},     // past the last work time: next cycle
                {"2027-01-14 06:00:00", "2027-01-16 08:00:00"},     // a rest day of the third cycle
                {"2027-01-13 21:00:00", "2027-01-13 22:00:00"}};
        // 2027-01-14 is day 2 of the cycle starting 01-12, a rest day, so the next work time is
        // 01-16 at 08:00.
        for (String[] k : cases)
            assertEquals(k[0], k[1], fmt(c.CheckShiftRemain(cal(k[0]))));
    }

    @Test
    public void jumpTypes() {
        // 2026-10-01 Thursday holiday, 10-10 Saturday worked in lieu, 10-11 Sunday, 10-12 Monday
        String[] days = {"2026-10-01", "2026-10-10", "2026-10-11", "2026-10-12"};
        // Rows are jump types 1 to 4 and columns the four days. Type 1 jumps the holiday only,
        // type 2 the weekend days, type 3 the holiday and Sunday, and type 4 the Saturday and
        // Monday.
        boolean[][] jumped = {{true, false, false, false}, {false, true, true, false},
                {true, false, true, false}, {false, true, false, true}};
        for (int type = 1; type <= 4; type++) {
            BaseClock daily = repeating(1, times(1), "jumpType", type);
            BaseClock monthly = repeating(3, times(1), "jumpType", type, "round_days", "1,");
            for (int i = 0; i < days.length; i++) {
                assertEquals(type + " " + days[i], jumped[type - 1][i], daily.CheckNeedJump(cal(days[i] + " 08:00:00")));
                // A monthly clock with the same jump type jumps none of these days.
                assertFalse(monthly.CheckNeedJump(cal(days[i] + " 08:00:00")));
            }
        }
        // The search passes over the jumped days (holiday lists from fun.base).
        List<String> hol = Arrays.asList(base.g_strHoliday), ban = Arrays.asList(base.g_strBan);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Predicate<Calendar> weekend = x -> x.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || x.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        Predicate<Calendar> holiday = x -> hol.contains(f.format(x.getTime())), worked = x -> ban.contains(f.format(x.getTime()));
        // Days each type rings on: 1 on non-holidays, 2 on weekdays, 3 on non-holidays that are
        // worked days or weekdays, 4 on holidays or weekends not worked.
        List<Predicate<Calendar>> rings = Arrays.asList(holiday.negate(), weekend.negate(),
                holiday.negate().and(worked.or(weekend.negate())), holiday.or(worked.negate().and(weekend)));
        for (int type = 1; type <= 4; type++) {
            // A time already passed pushes the search past today, so it has to step over any
            // jumped days.
            String[] t = times(-2);
            assertEquals("type " + type, fmt(next(rings.get(type - 1), t)), fmt(repeating(1, t, "jumpType", type).GetNextTime()));
        }
    }

    @Test
    public void snooze() {
        String[] t = times(120);
        long ring = next(x -> true, t);
        BaseClock c = repeating(1, t);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MINUTE, 5);
        // Passing true also writes DelayToTime to the row and schedules the alarm, as the checks
        // below show.
        c.DelayToDB(to, true);
        assertEquals(to.getTimeInMillis(), c.GetNextTime());
        assertEquals(to.getTimeInMillis(), row("规则").DelayToTime);
        assertTrue(alarms(c.mClock.ID).contains(to.getTimeInMillis() / 1000));
        // While snoozed, the remaining-time text opens with the snooze label and no skip is
        // offered.
        assertTrue(c.GetRemainTimeHtml().toString().startsWith("已延时"));
        assertFalse(c.CheckCanSkip(false));
        // Clears the snooze in the row and moves the alarm back to the regular ring.
        c.ZeroDelay(true);
        assertEquals(fmt(ring), fmt(c.GetNextTime()));
        assertEquals(0, row("规则").DelayToTime);
        assertTrue(alarms(c.mClock.ID).contains(ring / 1000));

        // A passed snooze: dropped (and cleared in the row) on a repeating clock, kept on a single one.
        long past = System.currentTimeMillis() - MIN;
        c = repeating(1, t, "DelayToTime", past, "clock_name", "过期");
        // Loading a repeating clock with a passed snooze clears DelayToTime in its row, and the
        // clock rings at its usual time.
        assertFalse(c.CheckIsDelay());
        assertEquals(0, row("过期").DelayToTime);
        assertEquals(fmt(ring), fmt(c.GetNextTime()));
        c = clock("round_type", 0, "stop_date", fmt(past - MIN), "DelayToTime", past);
        assertTrue(c.CheckIsDelay());
        // A one-off clock keeps its passed snooze, and because that snooze went by unanswered the
        // clock counts as lost.
        assertTrue("a snooze that went by unanswered is lost", c.CheckIsLost());
    }

    @Test
    public void skip() {
        String[] t = times(60, 120);
        long ring = next(x -> true, t);
        BaseClock c = repeating(1, t);
        assertEquals(fmt(ring), fmt(c.GetNextTime()));
        assertTrue(c.CheckCanSkip(false));
        Calendar r = Calendar.getInstance();
        r.setTimeInMillis(ring);
        // Skipping the day is allowed only when the next ring is today. With times one and two
        // hours ahead, that depends on the hour the test runs.
        assertEquals(r.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE), c.CheckCanSkip(true));
        assertFalse(clock("round_type", 0, "stop_date", fmt(ring), "clock_name", "单次").CheckCanSkip(false));

        // this ring: the next time after it; then cancelled
        c.Skip(0);
        assertEquals(ring + 10000, row("规则").SkipTime);
        // Searching from ring + 10 s finds the ring after the skipped one.
        long after = next(ring + 10000, x -> true, t);
        assertEquals(fmt(after), fmt(c.GetNextTime()));
        assertTrue(alarms(c.mClock.ID).contains(after / 1000));
        assertTrue(c.CheckIsSkiped() && c.getStrForShow().contains("已跳"));
        c.CancelSkip();
        assertEquals(0, row("规则").SkipTime);
        assertEquals(fmt(ring), fmt(c.GetNextTime()));
        // the whole day of the ring: the first time of the next day
        c.Skip(1);
        // Midnight after the ring's day, where the search for the next ring starts.
        r.add(Calendar.DATE, 1);
        r.set(Calendar.HOUR_OF_DAY, 0);
        r.set(Calendar.MINUTE, 0);
        r.set(Calendar.SECOND, 0);
        assertEquals(fmt(next(r.getTimeInMillis(), x -> true, t)), fmt(c.GetNextTime()));

        // a lunar monthly clock ringing tomorrow: skipped, it rings on that day of a later month
        String[] p = times(-2);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's value of ChineseCalendar field 803, the day the lunar monthly clock repeats
        // on.
        List<String> day = Arrays.asList(String.valueOf(new ChineseCalendar(tomorrow).get(803)));
        c = repeating(3, p, "round_days", day.get(0) + ",", "bCalendarType", 1, "clock_name", "农历");
        ring = c.GetNextTime();
        assertEquals(fmt(next(x -> lunarMonthly(x, day), p)), fmt(ring));
        assertTrue(c.Skip(0));
        // After the skip, the ring is the same lunar day in a later month.
        assertEquals(fmt(next(ring + 10000, x -> lunarMonthly(x, day), p)), fmt(c.GetNextTime()));
    }
}
