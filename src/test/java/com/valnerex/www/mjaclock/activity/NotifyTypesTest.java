/*
 * Writes a notify type and an optional text to sp_mjaclock and rebuilds the persistent
 * notification with MainActivity.showNotifictionIcon. It then reads back notification 0 from the
 * shadow NotificationManager. Type 0 must show one of the space-separated jokes in
 * R.string.jokestr. Type 1 shows the stored text or a default, and type 2 posts nothing, so the
 * lookup returns null.
 */
package com.valnerex.www.mjaclock.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The persistent notification's text by show_main_notify_type: 0 a joke, 1 the user's text, 2 none. */
public class NotifyTypesTest extends AppTest {
    static Notification show(int type, String text) {
        SharedPreferences.Editor e = app().getSharedPreferences("sp_mjaclock", 0).edit().putInt("show_main_notify_type", type);
        (text == null ? e.remove("notify_content") : e.putString("notify_content", text)).commit();
        MainActivity.showNotifictionIcon(app());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, or null when nothing is posted.
        return Shadows.shadowOf(nm).getNotification(0);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void textAndTitleByType() {
        Notification n = show(0, "我的话");
        // Any joke passes, so the result does not depend on which one was picked; the shown text
        // becomes the failure message.
        assertTrue(text(n), Arrays.asList(app().getString(R.string.jokestr).split(" ")).contains(text(n)));
        assertEquals("晨曦闹钟正在为您服务", title(n));
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        n = show(1, "我的话");
        assertEquals("我的话", text(n));
        assertEquals("晨曦闹钟正在为您服务", title(n));
        // no text of one's own yet: the default, under the plain title
        n = show(1, null);
        assertEquals("点击打开晨曦闹钟", text(n));
        assertEquals("晨曦闹钟", title(n));
        assertNull(show(2, "我的话"));
    }
}
