/*
 * Base for Robolectric tests that drive the app through its screens. Before each test it starts
 * StubServer, clears statics that a new process would reset, and grants the storage and camera
 * permissions. After each test it drops the main activity reference, then interrupts and joins
 * leftover worker threads. The helpers start MainActivity, follow started intents into the next
 * activity, click views, and run the main looper either once or until a condition holds.
 */
package com.valnerex.www.mjaclock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.clockAlarmBg.AlarmBgSetActivity;
import com.valnerex.www.mjaclock.fun.alarmFun;
import com.valnerex.www.mjaclock.fun.baseFun;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * Base of the tests: each starts from the app's launcher activity, as a user does, because other
 * screens read MainActivity's statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by startMain; fromMePage and the subclasses click through it.
     */
    protected MainActivity main;

    @Before
    public void resetApp() throws Exception {
        // The replacement server of stubs/server; the build's proxy settings send the app's calls to it.
        StubServer.start();
        // Statics outlive a test's application (a device starts a new process): the database access,
        // the cached system services, which belong to an earlier application, the car check's result and
        // the background check's running flag, which a check thread that threw in a later test leaves set.
        MainActivity.m_dbAcc = null;
        baseFun.manager = null;
        ReflectionHelpers.setStaticField(alarmFun.class, "mNotifyManager", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mNotifyManager", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "car_limit_type", -1);
        ReflectionHelpers.setStaticField(AlarmBgSetActivity.class, "bDownThreadIsRunning", false);
        // Granted up front so that the app's permission checks pass without a dialog.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * On a device the app's threads end with its process. The background check MainActivity starts
     * (it sleeps 15 s) would otherwise wake in a later test and write to that test's database; woken
     * now with no activity, it returns at once.
     */
    @After
    public void endAppThreads() throws InterruptedException {
        // Cleared before the interrupt, so the thread sees no activity as soon as it wakes.
        MainActivity.mainActivity = null;
        for (Thread t : appThreads("AlarmBgSetActivity")) {
            t.interrupt();
            // Waits up to 5 s for each thread, so one that is still finishing can't run into the
            // next test.
            t.join(5000);
        }
    }

    /** The live threads whose stack passes through code of that name (the app's own worker threads). */
    protected static List<Thread> appThreads(String inStack) {
        List<Thread> found = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (Arrays.toString(t.getStackTrace()).contains(inStack)) found.add(t);
        return found;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity with the guide already seen, unless firstStart. */
    protected MainActivity startMain(boolean firstStart) {
        if (!firstStart) {
            // commit, not apply, so the flag is stored before the activity is built.
            app().getSharedPreferences("sp_mjaclock", 0).edit()
                    .putBoolean("is_first_install", false).commit();
        }
        // setup takes the activity through creation, start and resume before returning it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the start-up posted to the main looper.
        idle();
        return main;
    }

    /** Tab 3, the me page; its row opens the screen. */
    protected <T extends Activity> T fromMePage(int row, Class<T> screen) {
        click(main, R.id.line3);
        click(main, row);
        // follow checks that the row's click started exactly this screen.
        return follow(main, screen);
    }

    protected static void idle() {
        // Runs the main looper's pending tasks, which clicks and start-ups post.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity that `from` started last, with its intent, through its whole start-up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        // Built with the started intent, so its extras reach the new activity.
        T a = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return a;
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view fails with a clear assertion rather than a NullPointerException at the
        // click.
        assertNotNull(v);
        v.performClick();
        idle();
    }

    /** Runs the main looper until cond holds (the app's work on Timer and worker threads), at most 15 s. */
    protected static void waitFor(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms and runs the looper between checks so that posted results are
        // delivered; e.g. a condition that becomes true after 1 s takes about 50 rounds.
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            idle();
        }
    }
}
