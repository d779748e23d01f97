/*
 * Base for tests that register, log in and sync against StubServer. Devices are played one at a
 * time in the same process. switchDevice closes the database and saves or swaps the db.db file,
 * and startDevice starts MainActivity on whatever file is in place. Every sync is detected through
 * the clock list's header label. awaitSync clears the label, runs a step, then waits until it
 * shows a four-character text starting with 同步, so each sync has waitFor's 15 s to finish.
 */
package com.valnerex.www.mjaclock;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.valnerex.www.mjaclock.UI.PullToZoom.PullToZoomExpandListViewEx;
import com.valnerex.www.mjaclock.activity.AddCountDownQKActivity;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.Fragment_3;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.login;
import com.valnerex.www.mjaclock.activity.notRingActivity;
import com.valnerex.www.mjaclock.activity.reg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that log in and sync: accounts made through the app's own screens, several
 * "devices" (the app's database kept aside while another one runs), and waiting for a sync.
 */
public abstract class CloudTest extends AppTest {
    /**
     * The counter, added to the nano time, keeps addresses distinct even when two calls read the
     * same clock value.
     */
    private static int mails = 0;

    protected static String newMail() {
        return "u" + System.nanoTime() + "x" + (++mails) + "@example.com";
    }

    /**
     * Starts the app on this device. Logged in, it syncs 2 s after the start and this waits for it;
     * otherwise it waits the 2 s out, so that start sync (and any left by an earlier test's start)
     * can't run alongside the next one.
     */
    protected String startDevice() throws Exception {
        startMain(false);
        // A positive UserID means the database in place holds a logged-in user.
        if (MainActivity.m_dbAcc.mCurUser.UserID > 0)
            return awaitSync(null);
        // 2.2 s covers the 2 s delay with a small margin; idle then runs whatever that start
        // posted.
        Thread.sleep(2200);
        idle();
        return null;
    }

    /** Turns this device off, keeping its database as `keep` (if given), and puts `to`'s (or none, a new install) in place. */
    protected void switchDevice(String keep, String to) throws Exception {
        // Closed before copying so the file on disk is complete, and the static is cleared so
        // nothing keeps using the closed database.
        MainActivity.m_dbAcc.mDbTool.close();
        MainActivity.m_dbAcc = null;
        File db = app().getDatabasePath("db.db");
        if (keep != null)
            Files.copy(db.toPath(), new File(db.getParent(), keep).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With to null, the missing database is what a fresh install sees.
        app().deleteDatabase("db.db");
        if (to != null)
            Files.copy(new File(db.getParent(), to).toPath(), db.toPath());
    }

    /** Opens the login screen from the me page's name, as a logged-out user does. */
    protected login openLogin() {
        click(main, R.id.line3);
        // Clicked through the fragment's view, because the clock list's rows reuse some of these
        // ids and could be found first.
        me(R.id.tv_name).performClick();
        idle();
        return follow(main, login.class);
    }

    /** A view of the me page (the clock list's group rows use some of its ids too). */
    protected android.view.View me(int id) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_3)
                return f.getView().findViewById(id);
        return null;
    }

    /** Registers through login → reg; login then signs in and syncs, and this waits for that sync. */
    protected String register(String mail, String pwd) throws Exception {
        login l = openLogin();
        click(l, R.id.btn_open_reg);
        final reg r = follow(l, reg.class);
        ((EditText) r.findViewById(R.id.username)).setText(mail);
        ((EditText) r.findViewById(R.id.password)).setText(pwd);
        ((EditText) r.findViewById(R.id.repassword)).setText(pwd);
        // The label is cleared before the step runs, so a sync that ends during registration is
        // still seen.
        return awaitSync(() -> {
            click(r, R.id.btn_reg);
            waitFor("register", r::isFinishing);
            assertEquals(3, shadowOf(r).getResultCode());
            // Robolectric does not hand a finished activity's result back, so it is delivered to
            // login here with the same code and intent.
            shadowOf(l).receiveResult(r.getIntent(), 3, shadowOf(r).getResultIntent());
            idle();
        });
    }

    /** Types the account on the login screen and taps login; waits for the server's answer. */
    protected static void logIn(final login l, String mail, String pwd) throws Exception {
        ((EditText) l.findViewById(R.id.username)).setText(mail);
        ((EditText) l.findViewById(R.id.password)).setText(pwd);
        click(l, R.id.btn_login);
        // Polls the button's enabled state; the wait only lasts as long as the tap left the button
        // disabled.
        waitFor("login", () -> l.findViewById(R.id.btn_login).isEnabled());
    }

    /** Saves a quick count-down named `name` from the add panel (noodles preset) and waits for the sync its save starts. */
    protected void addQuickCountDown(String name) throws Exception {
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnAddCDNoodles);
        final AddCountDownQKActivity qk = follow(panel, AddCountDownQKActivity.class);
        ((EditText) qk.findViewById(R.id.edit_title)).setText(name);
        // The save is the step, so the label is cleared before the save starts its sync.
        assertEquals("同步成功", awaitSync(() -> click(qk, R.id.btn_save)));
        // The first clock saved also opens the "alarm doesn't ring" guide.
        android.content.Intent guide = shadowOf(main).peekNextStartedActivity();
        if (guide != null && guide.getComponent().getClassName().equals(notRingActivity.class.getName()))
            shadowOf(main).getNextStartedActivity();
    }

    /** A finger pulling the clock list's header down 200 px and letting go. */
    protected void pullDown() {
        android.view.View v = main.findViewById(R.id.pullexpandview);
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 100, moves to 150 and 500, and up at 500, all at x 100 and 50 ms apart.
        float[] ys = {100, 150, 500, 500};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
        idle();
    }

    /** The clock list's sync label: Fragment_1 shows each sync's end there. */
    protected TextView syncLabel() {
        // The label sits in the list's header view, so it is found through getHeaderView rather
        // than the activity.
        return (TextView) ((PullToZoomExpandListViewEx) main.findViewById(R.id.pullexpandview))
                .getHeaderView().findViewById(R.id.tv_refresh);
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step (null: nothing, a sync is on its way) and waits for the sync's end; its label, "同步成功" or "同步失败". */
    protected String awaitSync(Step step) throws Exception {
        final TextView tv = syncLabel();
        // Cleared first so that a label left by an earlier sync can't end the wait.
        tv.setText("");
        if (step != null)
            step.run();
        // Four characters, 同步 plus 成功 or 失败; any other text starting with 同步 keeps the wait going.
        waitFor("sync", () -> tv.getText().toString().startsWith("同步") && tv.getText().length() == 4);
        return tv.getText().toString();
    }
}
