/*
 * Walks the avatar change on the me page. After a login, tapping the header and taking the gallery
 * choice must start an image pick, and the pick's result must start a crop that writes to the temp
 * file. The crop's result is then handed directly to the page's fragment with request code 6 three
 * times: cancelled, with the server unreachable and with a refused password. photo(150) fills the
 * temp file before each attempt. The end of an upload shows as the file vanishing or the user
 * being logged out.
 */
package com.valnerex.www.mjaclock.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.myPathUtils;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.valnerex.www.mjaclock.jobs.MePageJobTest.choose;
import static com.valnerex.www.mjaclock.jobs.MePageJobTest.login;
import static com.valnerex.www.mjaclock.jobs.MePageJobTest.photo;
import static com.valnerex.www.mjaclock.jobs.UpdateJobTest.unreachable;
import static org.junit.Assert.*;

/** The avatar's way from the gallery through the crop (request codes 5, 6), and its upload's failures. */
public class AvatarUploadTest extends AppTest {
    @Test
    public void galleryCropAndFailedUploads() throws Exception {
        long started = System.currentTimeMillis();
        startMain(false);
        login("avatar.err@example.com", "pw-err", started);
        click(main, R.id.line3);
        // Picks the Fragment_3 among the manager's fragments once its tab is shown; if several
        // matched, the last one would be taken.
        Fragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_3)
                found = f;
        final Fragment me = found;
        // The crop's output file, which the crop intent must name below.
        final File temp = new File(myPathUtils.getPathHeaderTempPath() + "headCamara.jpg");

        click(main, R.id.user_header);
        // choose(1) answers the header's dialog so that a gallery pick is started, as the next
        // asserts check.
        choose(1);
        Intent pick = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image comes back as the pick's RESULT_OK data, which must start the crop on
        // that same uri.
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        assertEquals(Uri.fromFile(temp), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // the crop left without a result: nothing is sent
        photo(150);
        // Delivered straight to the fragment; with RESULT_CANCELED the temp file must survive,
        // which shows no upload began.
        me.onActivityResult(6, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(temp.exists());

        // the server unreachable: the error is shown, the user stays logged in, the file is gone
        unreachable("https", () -> {
            // The upload removes the temp file when it ends, so the wait ends on the file's
            // absence even when the upload fails.
            me.onActivityResult(6, Activity.RESULT_OK, new Intent());
            waitFor("the upload", () -> !temp.exists());
            idle();
            return null;
        });
        assertEquals("更新头像出错，请稍候重试", ShadowToast.getTextOfLatestToast());
        // UserID above 0 means the failure kept the login, and a null user_header means no new
        // avatar was stored.
        assertTrue(MainActivity.m_dbAcc.mCurUser.UserID > 0);
        assertNull(MainActivity.m_dbAcc.mCurUser.user_header);

        // a refused credential logs the user out and opens the login screen with the name
        MainActivity.m_dbAcc.mCurUser.Pwd = baseFun.EncodeStr("not-the-password");
        photo(150);
        me.onActivityResult(6, Activity.RESULT_OK, new Intent());
        // The answer arrives off the test's thread, so the logout is awaited by polling until
        // UserID returns to 0.
        waitFor("the logout", () -> MainActivity.m_dbAcc.mCurUser.UserID == 0);
        idle();
        Intent relogin = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(login.class.getName(), relogin.getComponent().getClassName());
        // The login screen receives the address through the curusername extra.
        assertEquals("avatar.err@example.com", relogin.getStringExtra("curusername"));
        assertNull(MainActivity.m_dbAcc.mCurUser.user_header);
    }
}
