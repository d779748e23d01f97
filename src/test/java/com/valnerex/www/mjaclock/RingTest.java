/*
 * Shared setup and helpers for tests of a ringing alarm, built on AppTest. Before each test it
 * clears any ringing screen left open, gives every media source a fixed length, turns up the alarm
 * stream and binds a real PlayMusicService. The helpers walk the user's way to a clock
 * (addMaskClock) and find the system alarm set for it (alarm). They fire that alarm and open the
 * screen it starts (ring, open), drag the screen's panels (slideUp) and end activities (destroy).
 * Each step idles the main looper, so posted work has run before the test checks.
 */
package com.valnerex.www.mjaclock;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.valnerex.www.mjaclock.activity.AddCountDownQKActivity;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.PlayAlarmActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.alarmFun;
import com.valnerex.www.mjaclock.service.PlayMusicService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests around a ringing alarm: the services the app binds, a clock to ring, the system
 * alarms the app sets and the ringing screen's slide-up panels.
 */
public abstract class RingTest extends AppTest {
    /** The service PlayAlarmActivity and selMusicActivity bind to play a ring. */
    protected PlayMusicService music;

    @Before
    public void ringSetUp() throws Exception {
        PlayAlarmActivity.instance = null;   // a ringing screen an earlier test left open
        // Every data source reports a 60000 ms duration and no preparation delay, so the player
        // can prepare and play any ring.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Robolectric starts with the alarm stream silent, which makes the ringing screen vibrate only.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Kept in a field so tests ask IsPlaying of the same instance the app's screens are bound
        // to.
        music = serve(PlayMusicService.class);
    }

    /** A created instance of the service that bindService hands to the app (Robolectric binds nothing by itself). */
    protected static <S extends Service> S serve(Class<S> cls) {
        // create() runs onCreate. The binder from onBind is then registered for an intent naming
        // cls, so bindService for that component receives this instance's binder.
        S s = Robolectric.buildService(cls).create().get();
        Intent i = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
        return s;
    }

    /** Adds the 15-minute mask count-down from the add panel, as a user does; returns the saved clock. */
    protected BaseClock addMaskClock() {
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnAddCDMask);
        click(follow(panel, AddCountDownQKActivity.class), R.id.btn_save);
        while (shadowOf(app()).getNextStartedActivity() != null) ;   // the first-clock guide
        // Precondition: no other clock is stored, because the first clock findAll returns is taken
        // as the new one.
        return MainActivity.m_dbAcc.findAll().get(0);
    }

    /** The system alarm set with this action (and id, unless 0), or null. */
    protected static ScheduledAlarm alarm(String action, long id) {
        // Scans the pending alarms and matches each one on the intent saved in its PendingIntent.
        // The first match is returned.
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // An id of 0 matches any clock. Otherwise an intent without an id extra reads as 0 and
            // does not match.
            if (Objects.equals(action, i.getAction()) && (id == 0 || i.getIntExtra("id", 0) == id)) return a;
        }
        return null;
    }

    /** Fires the clock's system alarm and opens the ringing screen AlarmReceiver starts. */
    protected static ActivityController<PlayAlarmActivity> ring(BaseClock clock) throws Exception {
        // Sending the PendingIntent delivers it the way the system would at trigger time. A
        // missing alarm yields null here and fails the test.
        alarm("alarm_now", clock.mClock.ID).operation.send();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The receiver's first started activity must be the ringing screen.
        assertEquals(PlayAlarmActivity.class.getName(), started.getComponent().getClassName());
        return open(started);
    }

    /** Waits for the clock's next ring, which AlarmReceiver sets on a thread of its own 2 s after a ring. */
    protected static void awaitNextRingSet() throws InterruptedException {
        // Joins each thread that appThreads finds for alarmFun$1, and returns at once when there
        // is none.
        for (Thread t : appThreads("alarmFun$1")) t.join();
    }

    protected static ActivityController<PlayAlarmActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; idling
        // then runs what those steps posted.
        ActivityController<PlayAlarmActivity> c = Robolectric.buildActivity(PlayAlarmActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Drags a PagerLayout of the ringing screen up past its threshold and lets go. */
    protected static void slideUp(View pager) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // One gesture at x 10: down at y 10, then move and up at y -2000, a drag of 2010 px
            // upward meant to pass the pager's threshold.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : -2000, 0));
        }
        idle();
    }

    /** What the system does after finish(): the rest of the activity's life, down to onDestroy. */
    protected static void destroy(ActivityController<?> c) {
        // Steps through pause, stop and destroy in lifecycle order, since the controller moves one
        // state at a time.
        c.pause().stop().destroy();
        idle();
    }
}
