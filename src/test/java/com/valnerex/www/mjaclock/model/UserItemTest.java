/*
 * Logs a test user in and uploads an avatar straight to the server, as another device would. It
 * then checks that a SyncMem sync brings the avatar into the UserItem held by
 * MainActivity.m_dbAcc, keeps it while its date is unchanged, and stores it so LoadLastUser can
 * reload it. Finally it feeds SaveMemInfo hand-made positional field lists: another user's ID must
 * be refused, an encoded '|' must be decoded, and a non-http avatar URL must leave the avatar date
 * alone.
 */
package com.valnerex.www.mjaclock.model;

import android.graphics.Bitmap;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.httpFun;
import com.valnerex.www.mjaclock.sync.SyncMem;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.valnerex.www.mjaclock.jobs.MePageJobTest.login;
import static org.junit.Assert.*;

/** The member info (getmemInfo.php) read into UserItem: its fields, and the avatar it brings back. */
public class UserItemTest extends AppTest {
    @Test
    public void memberInfoBringsBackTheUploadedAvatar() throws Exception {
        long started = System.currentTimeMillis();
        startMain(false);
        login("avatar.back@example.com", "pw-back", started);
        UserItem u = MainActivity.m_dbAcc.mCurUser;

        // uploaded from another device: this one has no avatar yet
        Bitmap b = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // The form fields carry the logged-in user's own ID and password, so the server files the
        // avatar under this user.
        Map<String, String> p = new HashMap<>();
        p.put("UserID", String.valueOf(u.UserID));
        p.put("pwd", u.Pwd);
        assertEquals("ok", httpFun.toUploadFile(b, "file", "https://www.clockapp.example/data/avatar/uploadHeader.php", p));
        // Uploading through httpFun does not touch the UserItem, so its avatar stays null until a
        // sync reads the member info.
        assertNull(u.user_header);

        System.out.println("UP " + (System.currentTimeMillis()-started));assertTrue(new SyncMem().syncing(MainActivity.m_dbAcc));System.out.println("SM " + (System.currentTimeMillis()-started));
        Bitmap got = u.user_header;
        assertEquals(150, got.getWidth());
        assertTrue(u.user_header_addDate > 0);
        assertEquals("avatar.back", u.cnname);
        // the next sync, with the same avatar date, fetches nothing
        assertTrue(new SyncMem().syncing(MainActivity.m_dbAcc));
        // assertSame proves the Bitmap object was not replaced, meaning nothing was downloaded a
        // second time.
        assertSame(got, u.user_header);
        // kept in the database for the next start
        u.LoadLastUser(false, false);
        assertEquals(150, u.user_header.getWidth());
        long date = u.user_header_addDate;
        assertTrue(date > 0);

        // another user's info is refused
        String uid = String.valueOf(u.UserID);
        // The list is positional and entry 0 is the user ID. An ID one higher than the current one
        // must make SaveMemInfo return false and leave every field as it was.
        assertFalse(u.SaveMemInfo(Arrays.asList(String.valueOf(u.UserID + 1), "别人", "0", "0", "0", "", "", "0", "0", "0", "", "0", "", "_loadok")));
        assertEquals("avatar.back", u.cnname);
        // '|' comes encoded; an avatar URL that is not plain http is not fetched
        assertTrue(u.SaveMemInfo(Arrays.asList(uid, "甲#mja_vertical#乙", "1", "2", "300", "简#mja_vertical#介", "会员", "3", "4", "500",
                "2026-01-02", String.valueOf(date + 100), "https://www.clockapp.example/data/avatar/" + uid + ".jpg", "_loadok")));
        assertEquals("简|介", u.intoo);
        assertEquals(300, u.integral);
        assertEquals(500, u.nextIntegral);
        assertEquals(date, u.user_header_addDate);
        // Reloading from the database shows that the decoded name and the stars were saved, not
        // only set in memory.
        u.LoadLastUser(false, false);
        assertEquals("甲|乙", u.cnname);
        assertEquals(4, u.stars);
        assertEquals(date, u.user_header_addDate);
    }
}
