/*
 * Exercises the me page in one long run on a single main screen. It logs in against the server,
 * changes the avatar through the camera and crop intents and checks the server and the page show
 * it, sets a notification text and then hides the notification, changes two vibrate settings, and
 * opens feedback, donation, share and about. Last it logs out and exits. The steps run in order,
 * each reading state the earlier ones left. The public static helpers register and wait for sync
 * threads, write the image the camera or crop would, press dialog items and buttons, and read the
 * shown notification.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.aboutActivity;
import com.valnerex.www.mjaclock.activity.showBigHeader;
import com.valnerex.www.mjaclock.activity.webBroserActivity;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.tools.myPathUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static com.valnerex.www.mjaclock.jobs.LibraryJobTest.text;
import static org.junit.Assert.*;

/** The me page. */
public class MePageJobTest extends AppTest {
    /** The system's media provider, which the camera intent asks to scan its file:// output (target SDK 28). */
    public static class Media extends ContentProvider {
        /**
         * Every method returns an empty or neutral value; only the provider's registration under
         * the media authority matters to the test.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers the address on the server and logs in as login.java does after its reply; then lets
     * the login's sync and the start's (2 s after `started`) run to their end.
     */
    public static void login(String mail, String pwd, long started) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("username", mail);
        // The password is encoded with EncodeStr before it is posted.
        p.put("password", baseFun.EncodeStr(pwd));
        // The server's reply is parsed as the new user's ID; a reply that isn't a number throws
        // NumberFormatException and fails the test.
        int id = Integer.parseInt(baseFun.submitPostData(app().getString(R.string.url_reg), p, "utf-8"));
        MainActivity.m_dbAcc.mCurUser.AddLoginfo(id, mail, pwd);
        // Message 3 follows storing the login, and idle() then runs what it queues.
        MainActivity.mMainhandler.sendEmptyMessage(3);
        idle();
        // Sleeps until 2.5 s after started, half a second past the start's 2 s delay: called 800
        // ms after started, it sleeps 1700 ms; Math.max keeps the sleep at 0 if that time has
        // passed.
        Thread.sleep(Math.max(0, started + 2500 - System.currentTimeMillis()));
        // Then waits for the threads whose names start with the sync package.
        UpdateJobTest.joinThreads("com.valnerex.www.mjaclock.sync.");
    }

    /** What the camera or the crop writes: a square JPEG in the avatar's temp file. */
    public static void photo(int size) throws Exception {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        // The same temp file that mePage watches; the upload deleting it is how the test knows the
        // upload ended.
        try (FileOutputStream out = new FileOutputStream(myPathUtils.getPathHeaderTempPath() + "headCamara.jpg")) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks an item of the latest list dialog. */
    public static AlertDialog choose(int item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // The item's child view must be laid out, since it is passed to the click.
        lv.performItemClick(lv.getChildAt(item), item, item);
        idle();
        return d;
    }

    static void confirmSweet() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    static Notification note() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0; mePage expects null once the notification is hidden.
        return Shadows.shadowOf(nm).getNotification(0);
    }

    @Test
    public void mePage() throws Exception {
        // Registered before the main screen starts, so the camera flow finds a provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Taken before startMain, because login times its wait from the start.
        long started = System.currentTimeMillis();
        startMain(false);
        login("me-job@example.com", "secret19", started);
        click(main, R.id.line3);
        View me = main.findViewById(R.id.scrollView);
        long uid = MainActivity.m_dbAcc.mCurUser.UserID;
        final File temp = new File(myPathUtils.getPathHeaderTempPath() + "headCamara.jpg");

        // the avatar: camera, crop, upload; the server then serves it to any client
        click(main, R.id.user_header);
        choose(0);
        Intent camera = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera's 600 px output is written before the OK result is delivered, which then
        // starts the crop.
        photo(600);
        Shadows.shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop reads the camera's temp file and is asked for a 150 px wide output.
        assertEquals(Uri.fromFile(temp), crop.getData());
        assertEquals(150, crop.getIntExtra("outputX", 0));
        photo(150);
        Shadows.shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The temp file disappears once the upload ends; idle() then applies the result on the
        // main looper.
        waitFor("the upload", () -> !temp.exists());
        idle();
        Map<String, String> p = new HashMap<>();
        p.put("UserID", String.valueOf(uid));
        p.put("pd", MainActivity.m_dbAcc.mCurUser.Pwd);
        // With client_img_date 0, the reply holds the stored avatar's address, checked next.
        p.put("client_img_date", "0");
        String info = baseFun.submitPostData("http://www.sync-host.example/webService/member/getmemInfo.php", p, "utf-8");
        assertTrue(info, info.contains("http://www.clockapp.example/data/avatar/" + uid + ".jpg"));
        assertEquals(150, baseFun.returnBitMap("http://www.clockapp.example/data/avatar/" + uid + ".jpg").getWidth());
        Bitmap header = MainActivity.m_dbAcc.mCurUser.user_header;
        assertEquals(150, header.getWidth());
        ImageView round = (ImageView) me.findViewById(R.id.user_header);
        // The page shows the same bitmap object the user holds, not a copy.
        assertSame(header, ((BitmapDrawable) round.getDrawable()).getBitmap());

        // and large
        click(main, R.id.user_header);
        choose(2);
        showBigHeader big = follow(main, showBigHeader.class);
        ImageView bigImage = (ImageView) big.findViewById(R.id.showimg_big);
        assertSame(header, ((BitmapDrawable) bigImage.getDrawable()).getBitmap());
        // The big image spans the screen's width less 10 pixels.
        assertEquals(big.getResources().getDisplayMetrics().widthPixels - 10, bigImage.getWidth());

        // the notification: own text, then hidden
        click(main, R.id.layout_show_notifyicon);
        choose(1);
        AlertDialog textDlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is the first child of the dialog's custom panel.
        EditText edit = (EditText) ((ViewGroup) textDlg.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        edit.setText("  早起的鸟儿有虫吃 ");
        textDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The leading and trailing spaces typed above are trimmed before the text is shown.
        assertEquals("早起的鸟儿有虫吃", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("已显示自定义", text(me, R.id.id_show_main_icon_info));
        click(main, R.id.layout_show_notifyicon);
        choose(2);
        assertNull(note());
        assertEquals("已隐藏", text(me, R.id.id_show_main_icon_info));

        // silent-to-vibrate and the vibrate delay, read by the ringing screen
        click(main, R.id.layout_silent_to_vibrate);
        choose(1);
        click(main, R.id.layout_warn_nodo);
        choose(2);
        // The preference is read with true as default, so false proves the choice was written.
        assertFalse(main.getSharedPreferences("sp_mjaclock", 0).getBoolean("silent_to_vibrate", true));
        assertEquals("仍然响铃", text(me, R.id.id_silent_to_vibrate_info));
        // The default 1 differs from the expected 5, so the check shows the write.
        assertEquals(5, main.getSharedPreferences("sp_mjaclock", 0).getInt("warn_close_time_out_min", 1));
        assertEquals("5分钟后震动20秒", text(me, R.id.id_warn_nodo_info));

        // feedback through goto.php, which signs the user in and goes on to the page
        click(main, R.id.layout_feedback);
        webBroserActivity web = follow(main, webBroserActivity.class);
        String url = Shadows.shadowOf((WebView) web.findViewById(R.id.webview_broser)).getLastLoadedUrl();
        // While logged in, feedback goes through the sign-in redirect page, carrying the user's
        // ID.
        assertTrue(url, url.startsWith("https://www.alarmclock.example/webService/goto.php?secversion=1&u=" + uid + "&"));
        HttpURLConnection go = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read.
        go.setInstanceFollowRedirects(false);
        assertEquals(302, go.getResponseCode());
        assertEquals(app().getString(R.string.url_feedback), go.getHeaderField("Location"));
        // any page's address arrives whole, though its Base64 has a '+' and is longer than a line
        String page = "http://www.sync-host.example/webService/feedback.php?q=a>b&page=~1";
        go = (HttpURLConnection) new URL(MainActivity.m_dbAcc.mCurUser.genMemUrl(page)).openConnection();
        go.setInstanceFollowRedirects(false);
        assertEquals(page, go.getHeaderField("Location"));

        // donation, share, about
        click(main, R.id.layout_juanzhu);
        Intent pay = Shadows.shadowOf(main).getNextStartedActivity();
        // Donation opens a view intent for an external page.
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("qr.alipay.com", pay.getData().getHost());
        click(main, R.id.img_share);
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share wraps a send intent in a chooser; the text carries the app's page.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("m.clockapp.example"));
        click(main, R.id.layout_about);
        assertEquals("当前版本 1.0", text(follow(main, aboutActivity.class), R.id.tv_version));

        // log out
        click(main, R.id.layout_logout);
        confirmSweet();
        // Logout zeroes the in-memory user ID and clears IsLogin in the stored row.
        assertEquals(0, MainActivity.m_dbAcc.mCurUser.UserID);
        assertEquals("登录", text(me, R.id.tv_name));
        assertEquals(View.GONE, me.findViewById(R.id.layout_logout).getVisibility());
        Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor("select IsLogin from tb_Users where UserID=?",
                new String[]{String.valueOf(uid)});
        assertEquals(0, c.getInt(0));
        c.close();
        click(main, R.id.layout_feedback);
        // Logged out, feedback opens the plain feedback address without the sign-in redirect.
        assertEquals(app().getString(R.string.url_feedback), Shadows.shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // exit: the services stop and the app closes
        click(main, R.id.layout_exit);
        confirmSweet();
        assertTrue(main.isFinishing());
        // Exiting stops the music playback service and finishes the main screen.
        assertEquals("com.valnerex.www.mjaclock.service.PlayMusicService",
                Shadows.shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }
}
