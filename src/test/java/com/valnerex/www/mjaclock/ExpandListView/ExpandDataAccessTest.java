/*
 * Checks that ExpandDataAccess.InitList sorts clocks into six groups by the day of each clock's
 * next ring, with group 5 holding clocks whose day has already passed. Each test builds clocks
 * through TestClocks' add and loads them into a new ExpandDataAccess. It then reads childData to
 * see which group holds each clock and mgroupData for each group's count.
 */
package com.valnerex.www.mjaclock.ExpandListView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.timeFun;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.valnerex.www.mjaclock.jobs.TestClocks.*;
import static org.junit.Assert.*;

/** The list's groups: which group a clock falls in by the day of its next ring. */
public class ExpandDataAccessTest extends AppTest {
    @Before
    public void start() throws Exception {
        avoidMidnight();
        startMain(false);
    }

    /**
     * Keeps the first 11 characters of at(days, 0) and appends the given time, so day(1,
     * "23:59:59") is tomorrow's date at its last second.
     */
    static String day(int days, String time) {
        return at(days, 0).substring(0, 11) + time;
    }

    /**
     * Index of the first child list that contains the clock, or -1 when no group holds it.
     */
    static int groupOf(ExpandDataAccess acc, BaseClock c) {
        for (int g = 0; g < acc.childData.size(); g++)
            if (acc.childData.get(g).contains(c)) return g;
        return -1;
    }

    /** Group bounds by whole days, at the first and the last second of a day. */
    @Test
    public void groupsByTheDayOfTheNextRing() {
        // Past days are expected in group 5, today in 0, tomorrow in 1, days 2 to 7 in 2, 8 to 30
        // in 3 and 31 onward in 4, with each bound tried from both sides.
        int[][] cases = {   // days from today, group
                {-2, 5}, {-1, 5}, {0, 0}, {1, 1}, {2, 2}, {7, 2}, {8, 3}, {30, 3}, {31, 4}, {400, 4}};
        List<BaseClock> clocks = new ArrayList<>();
        for (int[] k : cases) {
            // Two clocks per case, at the day's first and last second, so a bound that cut inside
            // a day would fail one of them.
            clocks.add(add(1, 0, null, day(k[0], "00:00:00")));
            clocks.add(add(1, 0, null, day(k[0], "23:59:59")));
        }
        ExpandDataAccess acc = new ExpandDataAccess();
        acc.InitList(clocks);
        for (int i = 0; i < clocks.size(); i++)
            assertEquals(clocks.get(i).mClock.stop_date, cases[i / 2][1], groupOf(acc, clocks.get(i)));
        // Counts follow from the cases: one case each for groups 0 and 1 gives 2 clocks, and two
        // cases each for groups 2 to 5 give 4.
        int[] nums = {2, 2, 4, 4, 4, 4};
        for (int g = 0; g < 6; g++) assertEquals(nums[g], acc.mgroupData.get(g).getNum());

        // A second load empties the groups first.
        acc.InitList(clocks.subList(0, 1));
        // The one clock left is two days past, so it lands in group 5; group 4 dropping from 4 to
        // 0 shows the first load's entries did not stay.
        assertEquals(1, acc.mgroupData.get(5).getNum());
        assertEquals(0, acc.mgroupData.get(4).getNum());
    }

    /**
     * A paused repeating clock whose ring went by is grouped by its next ring, not as expired; so is a
     * running one, whose ring recounts a copy of it (AlarmReceiver's GetOne), not the list's clock.
     */
    @Test
    public void pausedDailyClockThatRangIsGroupedByItsNextRing() throws Exception {
        String t = at(0, 2);
        BaseClock c = add(1, 1, null, t);
        // Only c is paused; running keeps the state it was added with, so the pair covers both run
        // states.
        c.SetRunState(1);
        BaseClock running = add(1, 1, null, t);
        // A whole second past it, as the ringing's own recount (alarmFun.setNext) waits too.
        waitFor("the ring time to pass", () -> System.currentTimeMillis() > ms(t) + 1000);
        ExpandDataAccess acc = new ExpandDataAccess();
        List<BaseClock> one = new ArrayList<>();
        one.add(c);
        one.add(running);
        acc.InitList(one);
        // The expected next ring is the same time of day one day later, which by the first test's
        // bounds is group 1.
        Calendar next = timeFun.String2Calendar(t);
        next.add(Calendar.DATE, 1);
        for (BaseClock k : one) {
            assertEquals(next.getTimeInMillis(), k.GetNextTime());
            assertEquals(1, groupOf(acc, k));
        }
    }
}
