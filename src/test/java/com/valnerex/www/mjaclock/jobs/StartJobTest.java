/*
 * Checks what MainActivity sets up on a first start and on a later one. This covers the list
 * fragment, the two started services, the talking clock's scheduled ticks, the crash handler, the
 * ongoing notification with its car-restriction icon, and the first-start guide. It then covers
 * tab switching and the double Back press to the home screen. The static helpers read the
 * Robolectric shadows of the notification and alarm managers. The tests read the clock themselves
 * and assert time windows, because the code under test also reads the current time.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.Fragment_1;
import com.valnerex.www.mjaclock.activity.Fragment_3;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.notRingActivity;
import com.valnerex.www.mjaclock.carLimit.CarItem;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.service.PlayMusicService;
import com.valnerex.www.mjaclock.telltime.TellTimeReceiver;
import com.valnerex.www.mjaclock.telltime.telltimeService;
import com.valnerex.www.mjaclock.tools.CrashHandler;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;

/** The start, and the tabs with Back twice. */
public class StartJobTest extends AppTest {
    /** A car of user 0 (nobody logged in) restricted on the given weekdays ("1234567": every day). */
    static void addCar(DbAccess dba, String weekdays) {
        CarItem car = new CarItem();
        car.license_plate_number = "京A12345";
        // Digits are Calendar DAY_OF_WEEK values, as the second test passes String.valueOf of one.
        car.warn_weekdays = weekdays;
        // Both is_jump flags are cleared, so only warn_weekdays decides the restricted days.
        car.is_jump_weekday = 0;
        car.is_jump_holiday = 0;
        assertTrue(car.AddToDB(dba, true));
    }

    static Notification mainNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The main notification is read by id 0, and null means nothing is posted under it.
        return Shadows.shadowOf(nm).getNotification(0);
    }

    /** Trigger times of the talking clock's two ticks (TellTimeReceiver, id 1 and 2). */
    static long[] ticks() {
        // Indexed by the id extra, so t[1] and t[2] hold the two ticks. An unset slot stays 0, and
        // a tick without an id lands in t[0].
        long[] t = new long[3];
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
            Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
            // Only alarms whose PendingIntent targets TellTimeReceiver count. If two share an id,
            // the later one in the list wins.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TellTimeReceiver.class.getName()))
                t[i.getIntExtra("id", 0)] = a.triggerAtTime;
        }
        return t;
    }

    static long nextHalfHour(Calendar c) {
        // Rounds c up to the next half hour and mutates it. 10:12 gives 10:30. 10:45 sets minute
        // 60, which rolls to 11:00. Exactly 10:30 also gives 11:00.
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) < 30 ? 30 : 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The first start, with a car restricted today. */
    @Test
    public void firstStartOpensTheListServicesTicksNotificationAndGuide() {
        // The car is written before the start so the start's car check finds it, and the value
        // covers every weekday.
        addCar(new DbAccess(app()), "1234567");
        long before = System.currentTimeMillis();
        // half is taken before the start and halfAfter after it, so the tick check still passes if
        // a half hour ends during the start.
        long half = nextHalfHour(Calendar.getInstance());
        startMain(true);
        long after = System.currentTimeMillis();

        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(list instanceof Fragment_1);
        assertTrue(list.isVisible());
        // Services are read in start order: the music service first, then the talking-clock
        // service.
        assertEquals(PlayMusicService.class.getName(), Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(telltimeService.class.getName(), Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());

        long[] t = ticks();
        long halfAfter = nextHalfHour(Calendar.getInstance());
        // The trigger is truncated to whole seconds before comparing, so any milliseconds on it
        // are ignored.
        assertTrue("tick at " + t[1], t[1] / 1000 * 1000 == half || t[1] / 1000 * 1000 == halfAfter);
        // The second tick must fall one hour (3600000 ms) after the start, within the window
        // bracketed by before and after.
        assertTrue("sync tick at " + t[2], t[2] >= before + 3600000 && t[2] <= after + 3600000);

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Notification n = mainNotification();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("晨曦闹钟正在为您服务", n.extras.getString(Notification.EXTRA_TITLE));
        String joke = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text must be one of the space-separated entries of the jokestr resource.
        assertTrue(joke, Arrays.asList(app().getString(R.string.jokestr).split(" ")).contains(joke));
        // A car restricted today gives type 1. The second test expects 2 for a restriction
        // tomorrow only.
        assertEquals(1, MainActivity.getCarLimitType(main, false));
        assertNotNull(n.getLargeIcon());

        // follow fails unless the guide was started, and the second test shows a later start does
        // not start it.
        follow(main, notRingActivity.class);
    }

    /** The start's notification modes and the car check, on a later start (no guide then). */
    @Test
    public void notificationShowsOwnTextTomorrowsCarOrNothing() {
        // commit writes synchronously, so the start reads type 1 and the text in notify_content.
        app().getSharedPreferences("sp_mjaclock", 0).edit()
                .putInt("show_main_notify_type", 1).putString("notify_content", "早上跑步").commit();
        startMain(false);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        Notification n = mainNotification();
        assertEquals("早上跑步", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no car in the database, no large icon is set.
        assertNull(n.getLargeIcon());

        // A car restricted tomorrow only, then the forced check the car list makes after an edit.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        addCar(MainActivity.m_dbAcc, String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK)));
        // The second argument true is what the car list passes, and tomorrow's restriction gives
        // type 2 and brings the icon back.
        assertEquals(2, MainActivity.getCarLimitType(main, true));
        assertNotNull(mainNotification().getLargeIcon());

        // The me page's "none": the notification goes.
        app().getSharedPreferences("sp_mjaclock", 0).edit().putInt("show_main_notify_type", 2).commit();
        // showNotifictionIcon is called to apply the changed preference. Type 2 must leave nothing
        // posted under id 0.
        MainActivity.showNotifictionIcon(main);
        assertNull(mainNotification());
    }

    /** The tabs, and Back twice within a second to the home screen. */
    @Test
    public void tabsAndBackTwiceGoHome() throws Exception {
        startMain(false);
        click(main, R.id.line3);
        Fragment me = main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        assertTrue(me instanceof Fragment_3);
        assertTrue(me.isVisible());
        // Tab switches hide fragments instead of replacing them, so Fragment_1.instance survives
        // and only its visibility changes.
        assertTrue(Fragment_1.instance.isHidden());
        assertEquals(main.getColor(R.color.colorTextViewPress), ((android.widget.TextView) main.findViewById(R.id.textview_3)).getCurrentTextColor());

        click(main, R.id.line2);
        // The middle tab opens the add panel as an activity and leaves the shown fragment in
        // place.
        follow(main, AddPanelActivity.class);
        assertTrue(me.isVisible());
        click(main, R.id.line1);
        assertTrue(Fragment_1.instance.isVisible());
        assertTrue(me.isHidden());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed, only shows the toast and starts nothing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        Thread.sleep(1100);     // a second press more than a second later only hints again
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // A press within a second of the previous one starts the home intent, and main is not
        // finished.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent home = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
