/*
 * Drives the update check end to end: starting MainActivity runs the daily automatic check, its
 * dialog's positive button should open the apk download, a second resume the same day should stay
 * silent, and the me page's button asks again. The static helpers are shared with other tests.
 * nextDialog polls ShadowDialog for a new dialog instance. joinThreads and joinChecks wait for
 * UpdateManager's background threads. unreachable points a JVM proxy port at a closed socket.
 * Results arrive from another thread, so joinChecks must run before any dialog or toast is
 * inspected.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.update.UpdateManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.valnerex.www.mjaclock.jobs.LibraryJobTest.text;
import static org.junit.Assert.*;

/** The update check, once a day on start and by hand from the me page; the server offers 1.1. */
public class UpdateJobTest extends AppTest {
    /** Waits for a dialog other than `last` and returns it. */
    public static AlertDialog nextDialog(final Dialog last) throws Exception {
        // Compares by identity. Passing null accepts the first dialog ever shown; passing the
        // previous dialog waits until a different instance is the latest.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != last);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the app's threads of classes named so (its anonymous Thread subclasses) to end, then runs what they posted. */
    public static void joinThreads(String classPrefix) throws Exception {
        // getAllStackTraces is a snapshot of the threads alive now, so a thread started after this
        // line is not waited for. Anonymous or inner classes declared in a class have names that
        // begin with that class's name (e.g. name$1), which is what the prefix match relies on.
        // The 15 s bound on each join keeps a hung thread from stalling the test forever.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(classPrefix))
                t.join(15000);
        idle();
    }

    /** Waits for the update checks' network threads. */
    public static void joinChecks() throws Exception {
        joinThreads(UpdateManager.class.getName());
    }

    /** Runs r with the JVM's proxy for scheme ("http", "https") on a closed port: the server unreachable. */
    public static void unreachable(String scheme, java.util.concurrent.Callable<?> r) throws Exception {
        String key = scheme + ".proxyPort", port = System.getProperty(key);
        // Port 0 makes the OS pick a free port. Closing the socket at once leaves a port that
        // refuses connections, so requests through that proxy port fail quickly.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        System.setProperty(key, String.valueOf(s.getLocalPort()));
        s.close();
        try {
            r.call();
        } finally {
            // Restored in finally, so later code reaches the server again even when r throws.
            System.setProperty(key, port);
        }
    }

    @Test
    public void updateCheckDailyAndByHand() throws Exception {
        startMain(false);
        AlertDialog auto = nextDialog(null);
        assertEquals("发现新版本 1.1", text(auto.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        // The automatic check is expected to record today's day of the year, which is what lets
        // the next resume the same day skip the check.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                main.getSharedPreferences("sp_mjaclock", 0).getLong("last_checkupdate_day", 0));
        auto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.clockapp.example/download/mjaclock-1.1.apk", download.getDataString());

        // the next resume the same day asks nothing; the me page's button asks again
        main.checkUpdateInTime();
        joinChecks();
        assertSame(auto, ShadowDialog.getLatestDialog());
        click(main, R.id.line3);
        assertEquals("当前版本 1.0", text(main.findViewById(R.id.scrollView), R.id.id_info_version));
        click(main, R.id.layout_checkversion);
        // joinChecks runs after the new dialog appears, so whatever the check thread posts is
        // handled before the title is read.
        AlertDialog manual = nextDialog(auto);
        joinChecks();
        assertEquals("发现新版本 1.1", text(manual.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        // Exactly two dialogs: the automatic one and the manual one. The same-day resume check
        // added none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
