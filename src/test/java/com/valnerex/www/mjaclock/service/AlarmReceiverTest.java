/*
 * Calls AlarmReceiver.onReceive directly with the alarm_now intent that alarmNow builds. It learns
 * from the app's started activities whether an alarm opened PlayAlarmActivity. The first test
 * walks the lateness limit and the guard against a repeat while the ringing screen is open. The
 * second rings a clock so its notification exists, moves the clock's stop date into the past, then
 * fires the notification's delete intent.
 */
package com.valnerex.www.mjaclock.service;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;

import com.valnerex.www.mjaclock.RingTest;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.PlayAlarmActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Which alarms AlarmReceiver lets ring, and the alarm notification swiped away. */
public class AlarmReceiverTest extends RingTest {
    /**
     * The id extra is put as an int, so the long clock ID is narrowed. The second test looks up
     * the notification by the same narrowed value.
     */
    private static Intent alarmNow(long id, long alarmtime) {
        return new Intent(app(), AlarmReceiver.class).setAction("alarm_now").putExtra("id", (int) id)
                .putExtra("alarmtime", alarmtime);
    }

    @Test
    public void lateOrRepeatedAlarmsAreIgnored() throws Exception {
        startMain(false);
        long id = addMaskClock().mClock.ID;
        long now = System.currentTimeMillis();

        // 43,260,000 ms is 12 h 1 min and 43,140,000 ms is 11 h 59 min, so the two calls sit one
        // minute either side of a 12-hour limit.
        new AlarmReceiver().onReceive(app(), alarmNow(id, now - 43260000L));   // 12 h 1 min late
        assertNull(shadowOf(app()).getNextStartedActivity());

        new AlarmReceiver().onReceive(app(), alarmNow(id, now - 43140000L));   // 11 h 59 min late
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PlayAlarmActivity.class.getName(), started.getComponent().getClassName());

        // Within a second of the ringing screen opening, a further alarm is dropped.
        ActivityController<PlayAlarmActivity> c = open(started);
        new AlarmReceiver().onReceive(app(), alarmNow(id, now));
        assertNull(shadowOf(app()).getNextStartedActivity());
        destroy(c);
        awaitNextRingSet();
    }

    @Test
    public void swipedNotificationEndsPassedClock() throws Exception {
        startMain(false);
        long id = addMaskClock().mClock.ID;
        new AlarmReceiver().onReceive(app(), alarmNow(id, System.currentTimeMillis()));
        awaitNextRingSet();
        ContentValues passed = new ContentValues();
        // A stop date in the past makes the clock passed, so dismissing its notification is
        // expected to end it, leaving state 2.
        passed.put("stop_date", "2020-01-01 08:00:00");
        MainActivity.m_dbAcc.mDbTool.updataData("tb_clocks", passed, "ID=" + id);
        // The notification was posted under the clock ID narrowed to int. Sending its deleteIntent
        // does what swiping the notification away does.
        shadowOf(app().getSystemService(NotificationManager.class)).getNotification((int) id).deleteIntent.send();
        idle();
        assertEquals(2, MainActivity.m_dbAcc.GetOne(id).mClock.state);
    }
}
