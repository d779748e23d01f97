/*
 * Follows one alarm from ring to snooze. A mask count-down clock is made to ring, the ringing
 * screen and its notification are checked, and the strong-warning alarm is fired. A slide-up
 * snooze is then checked against the scheduled system alarm and the database. RingTest supplies
 * the clock, the ring, the music player and the alarm lookups.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.RingTest;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.PlayAlarmActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An alarm rings, warns strongly after a minute, and is snoozed for 5 minutes. */
public class AlarmRingJobTest extends RingTest {
    @Test
    public void ringWarnStronglyAndSnooze() throws Exception {
        startMain(false);
        BaseClock clock = addMaskClock();
        int id = (int) clock.mClock.ID;

        // before and after bracket the ring, so the strong warning set during it must trigger
        // between before + 60000 and after + 60000.
        long before = System.currentTimeMillis();
        ActivityController<PlayAlarmActivity> c = ring(clock);
        long after = System.currentTimeMillis();
        PlayAlarmActivity screen = c.get();
        assertEquals("面膜敷好了！", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
        assertEquals("面膜敷好了！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("the screen plays the ring, the notification no sound", 0, n.defaults & Notification.DEFAULT_SOUND);
        assertTrue(music.IsPlaying());

        // Unanswered, it warns strongly after the set minutes (1 by default).
        ScheduledAlarm strong = alarm("alarm_strong", id);
        assertTrue(strong.triggerAtTime >= before + 60000 && strong.triggerAtTime <= after + 60000);
        Thread.sleep(1000);   // a ring within a second of the screen opening is ignored
        strong.operation.send();
        idle();
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        // In Android's off/on vibration pattern, this is no delay, three 2 s buzzes 0.5 s apart,
        // then 10 s.
        waitFor("the strong vibration", () -> Arrays.equals(new long[]{0, 2000, 500, 2000, 500, 2000, 500, 10000},
                shadowOf(vibrator).getPattern()));
        awaitNextRingSet();   // the user answers later

        slideUp(screen.findViewById(R.id.paperlayoutDelay));
        assertEquals("5分钟后再次响铃", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The snooze moment is taken right after the slide, so the next ring must fall between it
        // plus 300000 ms (5 minutes) and now plus 300000.
        long snoozed = System.currentTimeMillis();
        // The checks that follow run after the screen is destroyed: music stopped, strong alarm
        // and notification gone.
        destroy(c);
        assertFalse(music.IsPlaying());
        assertNull(alarm("alarm_strong", id));
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id));
        long next = alarm("alarm_now", id).triggerAtTime;
        assertTrue(next >= snoozed + 300000 && next <= System.currentTimeMillis() + 300000);
        // The snooze is also stored on the clock as DelayToTime, equal to the scheduled trigger.
        assertEquals(next, MainActivity.m_dbAcc.GetOne(id).mClock.DelayToTime);
    }
}
