/*
 * Follows one account across two installs against the stub server. A quick count-down saved
 * offline is uploaded by pulling the list down, a car added from the me page syncs after its save,
 * and after switching to an empty install a login brings back the clock, the car and the member
 * name. awaitSync runs each action and returns the sync's reported text. StubServer.overHttps maps
 * each call path to whether that call came over https. It is cleared at the start, so only this
 * test's calls are checked.
 */
package com.valnerex.www.mjaclock.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valnerex.www.mjaclock.CloudTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddCountDownQKActivity;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.login;
import com.valnerex.www.mjaclock.activity.notRingActivity;
import com.valnerex.www.mjaclock.carLimit.AddCarActivity;
import com.valnerex.www.mjaclock.carLimit.CarLimitActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Clocks, cars and member info sync after login, after an edit and by pulling the list down. */
public class SyncJobTest extends CloudTest {
    @Test
    public void clockAndCarReachANewInstall() throws Exception {
        startDevice();
        StubServer.overHttps.clear();
        String mail = newMail();
        register(mail, "secret1");

        // A quick count-down saved offline: its sync can't run.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Setting the active network to null makes the device look offline. The original info is
        // kept to restore it after the save.
        net.setActiveNetworkInfo(null);
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnAddCDNoodles);
        AddCountDownQKActivity qk = follow(panel, AddCountDownQKActivity.class);
        // The editor fills in a title, which is read back so the clock can be found by name on the
        // new install.
        String name = ((EditText) qk.findViewById(R.id.edit_title)).getText().toString();
        click(qk, R.id.btn_save);
        // The first clock saved opens the "alarm doesn't ring" guide.
        assertEquals(notRingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        net.setActiveNetworkInfo(online);

        // Back online, pulling the clock list down sends it.
        click(main, R.id.line1);
        assertEquals("同步成功", awaitSync(() -> pullDown()));
        // Exactly one record is uploaded: the clock saved offline waited for this pull.
        assertEquals("同步完成，上传1条", ShadowToast.getTextOfLatestToast());

        // A car from the me page, synced after its edit.
        click(main, R.id.line3);
        me(R.id.layout_carlimit).performClick();
        CarLimitActivity list = follow(main, CarLimitActivity.class);
        click(list, R.id.tv_add_recommand);
        AddCarActivity add = follow(list, AddCarActivity.class);
        ((EditText) add.findViewById(R.id.edit_car_no)).setText("沪B54321");
        // Weekday index 2 is picked with CarLimitJobTest's helper. That class's back helper closes
        // the editor, which is where the sync is expected.
        CarLimitJobTest.pickWeekday(add, 2);
        click(add, R.id.btn_save);
        assertEquals("同步成功", awaitSync(() -> CarLimitJobTest.back(list, add)));

        // A new install logs in and gets the clock, the car and the member info.
        switchDevice(null, null);
        startDevice();
        final login l = openLogin();
        assertEquals("同步成功", awaitSync(() -> logIn(l, mail, "secret1")));
        boolean found = false;
        for (BaseClock c : MainActivity.m_dbAcc.findAll())
            found |= c.mClock.clock_name.equals(name) && c.mClock.clock_type == 5;
        assertEquals(name + " arrived", true, found);
        assertEquals("沪B54321", MainActivity.m_dbAcc.GetCarList().get(0).license_plate_number);
        // The member name shown is the part of the mail before the @.
        assertEquals(mail.substring(0, mail.indexOf('@')), ((TextView) me(R.id.tv_name)).getText().toString());
        // Each call that carries the password came over https.
        for (String call : new String[]{"www.clock-sync.example/clocksync/GetUpdateRecord.php", "www.clock-sync.example/clocksync/up_note_modify.php",
                "www.sync-host.example/clocksync/car/GetUpdateRecord.php", "www.sync-host.example/clocksync/car/up_modify.php",
                "www.sync-host.example/webService/member/getmemInfo.php",
                "www.sync-host.example/webService/member/reg.php", "www.sync-host.example/webService/member/login.php"})
            assertEquals(call, Boolean.TRUE, StubServer.overHttps.get(call));
    }
}
