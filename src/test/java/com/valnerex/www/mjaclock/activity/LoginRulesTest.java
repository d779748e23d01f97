/*
 * Registers an address from one device, then switches to a new device. There, registering the
 * address again and logging in with a wrong password must both be refused, each screen staying
 * open with its toast. The test ends with no user logged in and no stored user names.
 */
package com.valnerex.www.mjaclock.activity;

import android.widget.EditText;

import com.valnerex.www.mjaclock.CloudTest;
import com.valnerex.www.mjaclock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The server's refusals as login and reg show them: an address already registered (-4), a wrong password (-1). */
public class LoginRulesTest extends CloudTest {
    @Test
    public void refusals() throws Exception {
        startDevice();
        String mail = newMail();
        register(mail, "secret1");
        switchDevice(null, null);
        startDevice();
        login l = openLogin();

        click(l, R.id.btn_open_reg);
        final reg r = follow(l, reg.class);
        ((EditText) r.findViewById(R.id.username)).setText(mail);
        ((EditText) r.findViewById(R.id.password)).setText("other12");
        ((EditText) r.findViewById(R.id.repassword)).setText("other12");
        click(r, R.id.btn_reg);
        // btn_reg comes back enabled once the answer has arrived, so its state marks the end of
        // the request.
        waitFor("reg's answer", () -> r.findViewById(R.id.btn_reg).isEnabled());
        assertEquals("该帐号已被注册", ShadowToast.getTextOfLatestToast());
        assertFalse(r.isFinishing());

        // secret2 differs from the registered secret1, which produces the wrong-password refusal.
        logIn(l, mail, "secret2");
        assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(l.isFinishing());
        assertEquals(0, MainActivity.m_dbAcc.mCurUser.UserID);
        assertNull(MainActivity.m_dbAcc.GetUserNames());
    }
}
