/*
 * Drives PlayAlarmActivity directly with an alarm_now intent for a mask clock added through the
 * UI, and edits the clock's row in tb_clocks between runs. ringDurationModes checks the three ring
 * lengths: -1 only vibrates, a positive count plays and then stops, and 0 alternates sound and
 * silence on the screen's Timer, whose queued task the test runs by hand.
 * closeEndsSnoozeOrPassedClock follows the clock's system alarm through a snooze, a close after
 * the snooze, and a close once its one-off time has passed.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Vibrator;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.RingTest;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.timeFun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import sun.misc.Unsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ringing screen's rules: how long it rings, and what closing or snoozing does to the clock. */
public class PlayAlarmActivityTest extends RingTest {
    private static Intent ringing(BaseClock clock) {
        // The intent the ringing screen is opened with for this clock; the id extra is an int, so
        // the long ID is narrowed.
        return new Intent(app(), PlayAlarmActivity.class).setAction("alarm_now").putExtra("id", (int) clock.mClock.ID);
    }

    private static void update(BaseClock clock, String column, Object value) {
        // Every value is stored in its string form, and the where clause selects the clock's row
        // by ID.
        ContentValues v = new ContentValues();
        v.put(column, value.toString());
        MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", v, "ID=" + clock.mClock.ID);
    }

    /** The task a Timer of the app has scheduled, to run its next period now (java.util keeps it private). */
    private static TimerTask scheduled(Timer timer) throws Exception {
        // Reads the Timer's private queue and that queue's private array by field offset through
        // Unsafe.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        Object queue = u.getObject(timer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        // The Timer keeps its tasks in an array heap that starts at index 1, so [1] is the task
        // due next.
        return ((TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
    }

    /** Runs the main looper through the next frame. */
    private static boolean frame() {
        // 16 ms is about one frame at 60 Hz; with the choreographer paused, animation frames
        // advance only as this clock does.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        // Returns true so it can sit inside the && chain of a waitFor condition.
        return true;
    }

    @Test
    public void ringDurationModes() throws Exception {
        startMain(false);
        BaseClock clock = addMaskClock();   // rings 60 s
        Vibrator vibrator = app().getSystemService(Vibrator.class);

        // -1, here from the global ring setting, which wins over the clock's own: vibration only.
        app().getSharedPreferences("sp_mjaclock", 0).edit().putBoolean("global_music_state", true)
                .putInt("global_warm_sec", -1).commit();
        // The clock's own length is 60 s, yet the screen must only vibrate because the global
        // setting is on with -1.
        ActivityController<PlayAlarmActivity> c = open(ringing(clock));
        assertTrue(shadowOf(vibrator).isVibrating());
        // Expects 500 ms waits and 500 ms pulses in turn.
        assertArrayEquals(new long[]{500, 500, 500, 500}, shadowOf(vibrator).getPattern());
        assertFalse(music.IsPlaying());
        destroy(c);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Turned off again so the clock's own warm_sec governs the runs below.
        app().getSharedPreferences("sp_mjaclock", 0).edit().putBoolean("global_music_state", false).commit();

        // n > 0: rings n seconds, then falls silent.
        update(clock, "warm_sec", 1);
        // Opened again so the screen reads the updated warm_sec from the database.
        c = open(ringing(clock));
        assertTrue(music.IsPlaying());
        waitFor("the ring to stop after 1 s", () -> !music.IsPlaying());
        destroy(c);

        // 0: continuous, ringing and silent by turns, a minute each. The pulsing icon is the
        // screen's "ringing" flag; Robolectric ends an endless animation at once unless its frames
        // wait for the test's clock, stepped here a frame at a time.
        update(clock, "warm_sec", 0);
        ShadowChoreographer.setPaused(true);
        // q is kept for the lambdas below, while c holds the controller for destroy.
        PlayAlarmActivity q = (c = Robolectric.buildActivity(PlayAlarmActivity.class, ringing(clock)).setup()).get();
        waitFor("the first minute's ring", () -> frame() && music.IsPlaying() && q.objectAnimator.isRunning());
        // The Timer's next task is the minute switch, and running it by hand stands in for a
        // minute passing.
        TimerTask minute = scheduled(q.timerPlayType);
        minute.run();
        frame();
        assertFalse(music.IsPlaying() || q.objectAnimator.isRunning());
        // A second run restores sound and pulse, showing that the turns alternate rather than stop
        // for good.
        minute.run();
        frame();
        assertTrue(music.IsPlaying() && q.objectAnimator.isRunning());
        destroy(c);
        assertFalse(music.IsPlaying());
    }

    @Test
    public void closeEndsSnoozeOrPassedClock() throws Exception {
        startMain(false);
        BaseClock clock = addMaskClock();
        // The trigger time of the clock's own alarm, kept for comparison after the snooze and the
        // close.
        long own = alarm("alarm_now", clock.mClock.ID).triggerAtTime;

        ActivityController<PlayAlarmActivity> c = open(ringing(clock));
        // Sliding the delay panel snoozes the ring, which must move the alarm off the clock's own
        // time.
        slideUp(c.get().findViewById(R.id.paperlayoutDelay));
        destroy(c);
        assertNotEquals(own, alarm("alarm_now", clock.mClock.ID).triggerAtTime);

        // Closing the snoozed ring puts the clock back to its own time.
        c = open(ringing(clock));
        slideUp(c.get().findViewById(R.id.paperlayoutClose));
        // Close finishes the screen itself; destroy then plays out the rest of the lifecycle the
        // way the system would.
        assertTrue(c.get().isFinishing());
        destroy(c);
        assertEquals(own, alarm("alarm_now", clock.mClock.ID).triggerAtTime);
        // A DelayToTime of 0 shows that the stored clock keeps no snooze.
        assertEquals(0, MainActivity.m_dbAcc.GetOne(clock.mClock.ID).mClock.DelayToTime);

        // A one-off clock whose time has passed ends when its ring is closed.
        Calendar passed = timeFun.getNow();
        passed.add(Calendar.MINUTE, -1);
        // Set one minute in the past, in the string form Calendar2String gives with true, which
        // the app reads back as stop_date.
        update(clock, "stop_date", timeFun.Calendar2String(passed, true));
        c = open(ringing(clock));
        slideUp(c.get().findViewById(R.id.paperlayoutClose));
        destroy(c);
        BaseClock ended = MainActivity.m_dbAcc.GetOne(clock.mClock.ID);
        // An ended clock is stored with state 2 and run_state 1.
        assertEquals(2, ended.mClock.state);
        assertEquals(1, ended.mClock.run_state);
    }
}
