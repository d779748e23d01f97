/*
 * Checks that the login screen's forgot-password button opens the in-app browser at the configured
 * address, then registers a new address and, on a fresh install, logs in with it. The user ID kept
 * after registering must be the same after the second login, which shows both installs reach one
 * account. The second login runs inside awaitSync, so the returned sync result is the one
 * compared.
 */
package com.valnerex.www.mjaclock.jobs;

import android.webkit.WebView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.CloudTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.login;
import com.valnerex.www.mjaclock.activity.webBroserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The forgotten-password page, register, and log in on another device. */
public class LoginJobTest extends CloudTest {
    @Test
    public void forgotPasswordRegisterAndLogIn() throws Exception {
        startDevice();
        login l = openLogin();
        click(l, R.id.btn_forget_pwd);
        webBroserActivity web = follow(l, webBroserActivity.class);
        // The page opened must be the one stored in the string resource.
        assertEquals(app().getString(R.string.url_find_pwd),
                shadowOf((WebView) web.findViewById(R.id.webview_broser)).getLastLoadedUrl());

        // Registered in the app, the user is logged in and its first sync isn't refused.
        String mail = newMail();
        assertEquals("同步成功", register(mail, "secret1"));
        // Kept to compare with the ID the second install gets.
        long id = MainActivity.m_dbAcc.mCurUser.UserID;
        assertEquals(mail, ((TextView) me(R.id.tv_username)).getText().toString());

        // The same account on a new install.
        switchDevice(null, null);
        startDevice();
        final login l2 = openLogin();
        // The login is passed to awaitSync as a callback, so the sync it starts can be awaited.
        assertEquals("同步成功", awaitSync(() -> logIn(l2, mail, "secret1")));
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertEquals(id, MainActivity.m_dbAcc.mCurUser.UserID);
        assertEquals(mail, ((TextView) me(R.id.tv_username)).getText().toString());
    }
}
