/*
 * Checks which clocks made by TestClocks.add may be skipped with the main screen running, where a
 * skip moves the next ring and the scheduled alarm, and what the SkipTime column holds.
 * avoidMidnight runs first so the times worked out here stay on a single day.
 */
package com.valnerex.www.mjaclock.fun;

import com.valnerex.www.mjaclock.AppTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import static com.valnerex.www.mjaclock.jobs.TestClocks.*;
import static org.junit.Assert.*;

/** The skip, cancel-skip and snooze rules the list's long-press menu uses. */
public class BaseClockSkipTest extends AppTest {
    @Before
    public void start() throws Exception {
        avoidMidnight();
        startMain(false);
    }

    /**
     * Same wall-clock time one calendar day later, in epoch ms.
     */
    static long tomorrow(String t) {
        Calendar c = timeFun.String2Calendar(t);
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /** A daily clock at two times today: skip this ring, skip today, and cancelling a skip. */
    @Test
    public void skipThisRingOrTodayAndCancel() {
        // Both times are later today, with t1 before t2.
        String t1 = at(0, 120), t2 = at(0, 240);
        BaseClock c = add(1, 1, null, t1, t2);
        assertTrue(c.CheckCanSkip(false));
        assertTrue(c.CheckCanSkip(true));

        assertTrue(c.Skip(0));
        assertEquals(ms(t2), c.GetNextTime());
        assertEquals(ms(t2), alarmOf(c));
        // Skipping one ring stores that ring plus 10 seconds, so t1 at 10:00:00 gives 10:00:10.
        assertEquals(ms(t1) + 10000, column(c, "SkipTime"));
        assertTrue(c.CheckIsSkiped());
        assertFalse(c.CheckCanSkip(false));

        assertTrue(c.CancelSkip());
        assertEquals(ms(t1), alarmOf(c));
        assertEquals(0, column(c, "SkipTime"));
        assertFalse(c.CheckIsSkiped());

        assertTrue(c.Skip(1));
        assertEquals(tomorrow(t1), c.GetNextTime());
        assertEquals(tomorrow(t1), alarmOf(c));
        // Skipping the day stores its last second: t1's first 11 characters, the "yyyy-MM-dd "
        // date part, followed by 23:59:59.
        assertEquals(ms(t1.substring(0, 11) + "23:59:59"), column(c, "SkipTime"));
    }

    /** What cannot be skipped: a one-off clock, a ring 8 hours or more away, a paused and a snoozed clock. */
    @Test
    public void clocksThatCannotBeSkipped() {
        BaseClock once = add(1, 0, null, at(0, 120));
        assertFalse(once.CheckCanSkip(false));

        // A daily clock whose time went by a minute ago rings tomorrow, nearly a day away.
        BaseClock far = add(1, 1, null, at(0, -60));
        // The next ring is about 23 hours away, past the 8-hour limit, so neither kind of skip is
        // allowed.
        assertFalse(far.CheckCanSkip(false));
        assertFalse(far.CheckCanSkip(true));

        BaseClock paused = add(1, 1, null, at(0, 120));
        paused.SetRunState(1);
        assertFalse(paused.CheckCanSkip(false));

        // Snoozed 5 minutes on the ringing screen: the snooze rings, and a skip is refused.
        String t = at(0, 120);
        BaseClock snoozed = add(1, 1, null, t);
        Calendar d = timeFun.getNow();
        d.add(Calendar.MINUTE, 5);
        snoozed.DelayToDB(d, true);
        assertFalse(snoozed.CheckCanSkip(false));
        // The skip is refused outright and SkipTime stays 0. The snooze time remains both the next
        // ring and the alarm.
        assertFalse(snoozed.Skip(0));
        assertEquals(0, column(snoozed, "SkipTime"));
        assertEquals(d.getTimeInMillis(), snoozed.GetNextTime());
        assertEquals(d.getTimeInMillis(), alarmOf(snoozed));
    }
}
