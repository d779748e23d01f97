/*
 * Runs two devices against the test server through CloudTest's startDevice and switchDevice to
 * check how Sync and SyncCar merge clocks and cars edited on both sides. lastEditWins creates
 * three clocks and two cars, lets device B fetch them, and edits them on each device with chosen
 * edit times. It syncs A first and B last, then checks with assertNames both B's database and that
 * of a fresh install. edit writes rows the way the editors do, including the changed flag that the
 * merge looks at. refusedPasswordLogsOut covers the server rejecting the password the app holds.
 */
package com.valnerex.www.mjaclock.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import com.valnerex.www.mjaclock.CloudTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.login;
import com.valnerex.www.mjaclock.carLimit.CarItem;
import com.valnerex.www.mjaclock.db.DbAccess;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sync's merge by last edit (Sync, SyncCar) and the refused password. */
public class SyncRulesTest extends CloudTest {
    /**
     * The names and plates double as LIKE prefixes. edit and assertNames find each row by its base
     * name followed by anything, so the editor's suffix (A or B) tells the copies apart.
     */
    static final String[] CLOCKS = {"X", "Y", "Z"}, CARS = {"京P00001", "京Q00002"};

    /**
     * Both devices edit the same clocks and cars; B syncs last. A clock from the server replaces B's changed
     * copy only if its LastEditUTC is greater (X: B's newer, Y: A's newer, Z: the same); a car likewise by
     * last_edit_utc (P: B's newer, Q: A's newer).
     */
    @Test
    public void lastEditWins() throws Exception {
        startDevice();
        String mail = newMail();
        register(mail, "secret1");
        for (String n : CLOCKS)
            addQuickCountDown(n);
        for (String plate : CARS) {
            CarItem car = new CarItem();
            car.license_plate_number = plate;
            car.warn_weekdays = "2,";
            car.AddToDB(MainActivity.m_dbAcc, true);
        }
        // This first sync puts all five records on the server, which is where B gets them on
        // login.
        assertEquals("同步成功", awaitSync(() -> MainActivity.m_dbAcc.mSync.StartSync()));

        // B gets them all, then edits them offline: X and P an hour ahead, Y and Q an hour behind, Z at t.
        switchDevice("A", null);
        startDevice();
        final login l = openLogin();
        assertEquals("同步成功", awaitSync(() -> logIn(l, mail, "secret1")));
        // Times are in seconds. t = now + 100, and both devices give Z that same t, so Z's edit
        // times tie.
        long now = System.currentTimeMillis() / 1000, t = now + 100;
        edit("B", now + 3600, now - 3600, t);

        // A edits them all now (Z at t too) and syncs first.
        switchDevice("B", "A");
        startDevice();
        edit("A", now, now, t);
        assertEquals("同步成功", awaitSync(() -> MainActivity.m_dbAcc.mSync.StartSync()));

        // B syncs on start: what it keeps, and what a new install gets from the server.
        switchDevice(null, "B");
        startDevice();
        // Expected, with A's times at now: X is B (now+3600 beats now), Y is A (now beats
        // now-3600), Z is B (equal times, so the server copy does not replace B's changed one). P
        // follows X's times and Q follows Y's, giving B and A.
        assertNames("B", "A", "B", "B", "A");
        switchDevice(null, null);
        startDevice();
        final login l2 = openLogin();
        assertEquals("同步成功", awaitSync(() -> logIn(l2, mail, "secret1")));
        // The fresh install gets the same names, so B's sync also sent its winning copies to the
        // server.
        assertNames("B", "A", "B", "B", "A");
    }

    /** An edit as the editors store it: new name (a clock's name, the car's plate with it), the edit time, changed. */
    static void edit(String by, long x, long y, long z) {
        DbAccess db = MainActivity.m_dbAcc;
        // The three times go to X, Y and Z by index. The cars use only the first two, so P shares
        // X's time and Q shares Y's.
        long[] times = {x, y, z};
        for (int i = 0; i < CLOCKS.length; i++) {
            ContentValues v = new ContentValues();
            v.put("clock_name", CLOCKS[i] + by);
            v.put("LastEditUTC", times[i]);
            // IsChanged = 1 is what makes these rows count as changed copies in the merge.
            v.put("IsChanged", 1);
            // sqlEscapeString quotes the prefix as a SQL literal. The count of 1 requires exactly
            // one matching row.
            assertEquals(1, db.mDbTool.updataData("tb_clocks", v, "clock_name like " + DatabaseUtils.sqlEscapeString(CLOCKS[i] + "%")));
        }
        for (int i = 0; i < CARS.length; i++) {
            ContentValues v = new ContentValues();
            v.put("license_plate_number", CARS[i] + by);
            v.put("last_edit_utc", times[i]);
            v.put("is_changed", 1);
            assertEquals(1, db.mDbTool.updataData("tb_car_limit", v, "license_plate_number like " + DatabaseUtils.sqlEscapeString(CARS[i] + "%")));
        }
    }

    /** The editor (A or B) of X, Y, Z, P, Q in this device's database. */
    static void assertNames(String... by) {
        StringBuilder want = new StringBuilder(), got = new StringBuilder();
        String[] all = {CLOCKS[0], CLOCKS[1], CLOCKS[2], CARS[0], CARS[1]};
        for (int i = 0; i < all.length; i++) {
            want.append(all[i]).append(by[i]).append(' ');
            boolean car = i >= CLOCKS.length;
            // Deleted rows are skipped, so only live copies are listed. Any extra live row adds a
            // name to got and breaks the comparison.
            Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(car
                    ? "select license_plate_number from tb_car_limit where license_plate_number like ? and is_delete=0"
                    : "select clock_name from tb_clocks where clock_name like ? and DeleteFlag2=0", new String[]{all[i] + "%"});
            for (; !c.isAfterLast(); c.moveToNext())
                got.append(c.getString(0)).append(' ');
            c.close();
        }
        // Comparing whole strings shows every record's name at once when the test fails, e.g. want
        // is "XB YA ZB 京P00001B 京Q00002A ".
        assertEquals(want.toString(), got.toString());
    }

    /**
     * The server refuses the password the app holds (changed elsewhere): the pull's sync fails, the user is
     * logged out and the login screen opens with the notice and the user's name; logging in again syncs.
     */
    @Test
    public void refusedPasswordLogsOut() throws Exception {
        startDevice();
        String mail = newMail();
        register(mail, "secret1");
        // Replaces the stored password with one the server never had for this mail, so the next
        // sync is refused.
        MainActivity.m_dbAcc.mCurUser.AddLoginfo((int) MainActivity.m_dbAcc.mCurUser.UserID, mail, "oldsecret");
        click(main, R.id.line1);
        assertEquals("同步失败", awaitSync(() -> pullDown()));
        assertTrue(ShadowToast.showedToast("\"密码已经失效，请重新登陆"));
        // UserID 0 is what the test expects once the user is logged out.
        assertEquals(0, MainActivity.m_dbAcc.mCurUser.UserID);
        assertEquals("登录", ((TextView) me(R.id.tv_name)).getText().toString());
        // follow picks up the login activity that the failed sync started, so the visible notice
        // and the prefilled mail belong to that screen.
        final login l = follow(main, login.class);
        assertEquals(View.VISIBLE, l.findViewById(R.id.tv_login_invalid).getVisibility());
        assertEquals(mail, ((TextView) l.findViewById(R.id.username)).getText().toString());
        assertEquals("同步成功", awaitSync(() -> logIn(l, mail, "secret1")));
    }
}
