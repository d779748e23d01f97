/*
 * Drives the guide screen that opens on a first start. For two device setups, it checks which rows
 * the guide shows and which intent each row starts once its confirmation dialog is accepted.
 * openGuide takes the first-start path into notRingActivity. confirm clicks a row, can check the
 * dialog text, presses confirm and reads the next start recorded on main, so confirmed rows are
 * expected to start their screens through main and not the guide. The manufacturer and
 * system-property overrides are set before a guide is built, because its rows are checked right
 * after creation.
 */
package com.valnerex.www.mjaclock.jobs;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.notRingActivity;
import com.valnerex.www.mjaclock.activity.webBroserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.*;

/** The "alarm doesn't ring" guide, opened on the first start. */
public class NotRingGuideJobTest extends AppTest {
    notRingActivity openGuide() {
        // The true argument is the first-start path, and the guide must be the activity it leads
        // to.
        startMain(true);
        return follow(main, notRingActivity.class);
    }

    /** Clicks the row, checks the dialog's text, confirms, and returns what MainActivity started. */
    Intent confirm(notRingActivity g, int row, String content) {
        click(g, row);
        // The dialog is read as the latest one shown, so the click just made must be what opened
        // it.
        SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // A null content skips the text check for dialogs whose wording the test does not pin.
        if (content != null)
            assertEquals(content, ((android.widget.TextView) d.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Idling runs the queued main-looper work, so the start caused by the confirm button is
        // recorded before it is read.
        idle();
        // The start is read from main, not from the guide. If nothing was started, this returns
        // null and the caller's assertions fail.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    static void assertAppDetails(Intent i) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // Uri equality is used, so the scheme and package name must match exactly.
        assertEquals(Uri.parse("package:com.valnerex.www.mjaclock"), i.getData());
    }

    /** A Huawei phone without its maker's screens: the permission editor and the details are the app's details; the guide pages. */
    @Test
    public void guideOpensAppDetailsAndGuidePages() throws Exception {
        // No maker component is registered in this test, so every maker screen is expected to fall
        // back to the app-details page.
        ShadowBuild.setManufacturer("HUAWEI");
        notRingActivity g = openGuide();
        // With no maker auto-start screen, only the second auto-start row shows, and the power row
        // stays hidden.
        assertEquals(View.GONE, g.findViewById(R.id.layout_autorun).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.layout_autorun2).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.layout_shenyin).getVisibility());

        // Three permission items here, while the other test expects four, so the dialog text
        // depends on the device checks.
        assertAppDetails(confirm(g, R.id.layout_runonscreen, "1、后台弹出界面\n2、读写手机存储\n3、相机"));
        // This row starts its screen without a dialog, so the start is read right after the click.
        click(g, R.id.layout_bmd);
        assertAppDetails(Shadows.shadowOf(main).getNextStartedActivity());

        // The three arrays are parallel by index: rows[i] must load pages[i], and the served page
        // must carry titles[i].
        int[] rows = {R.id.layout_bai_360, R.id.layout_bai_guanjia, R.id.layout_bai_baidu};
        String[] pages = {"360", "tx", "baidu"};
        String[] titles = {"在360手机卫士中允许闹钟运行", "在腾讯手机管家中允许闹钟运行", "在百度手机卫士中允许闹钟运行"};
        for (int i = 0; i < 3; i++) {
            click(g, rows[i]);
            // Unlike the confirmed rows, these start the browser activity from the guide itself.
            webBroserActivity w = follow(g, webBroserActivity.class);
            String url = Shadows.shadowOf((WebView) w.findViewById(R.id.webview_broser)).getLastLoadedUrl();
            assertEquals("http://www.alarmguide.example/4g/guid/" + pages[i] + ".php", url);
            // The page the WebView would show, as the server serves it.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                // The body is decoded as UTF-8 and only the title element is matched, so other
                // changes to the page do not fail the test.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>" + titles[i] + "</title>"));
            }
        }

        click(g, R.id.btn_cancel);
        assertTrue(g.isFinishing());
    }

    /** A MIUI phone: its auto-start manager, permission editor and power policy screens. */
    @Test
    public void miuiPhoneOpensItsOwnScreens() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer and the version property are both set, so the phone is marked whichever
        // of the two the guide checks.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName power = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        // Only the auto-start component is registered at first, so the guide opened next must hide
        // the power row.
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(autostart);
        // Without the power policy screen, no row for it.
        assertEquals(View.GONE, openGuide().findViewById(R.id.layout_shenyin).getVisibility());
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(power);

        // A second guide is built directly, without another start, so main stays the activity
        // whose starts confirm reads. Its rows are decided again now that the power screen exists.
        notRingActivity g = Robolectric.buildActivity(notRingActivity.class).setup().get();
        assertEquals(View.VISIBLE, g.findViewById(R.id.layout_autorun).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.layout_autorun2).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.layout_shenyin).getVisibility());

        // The component must equal the registered auto-start one exactly. The dialog text is not
        // checked.
        assertEquals(autostart, confirm(g, R.id.layout_autorun, null).getComponent());
        Intent perm = confirm(g, R.id.layout_runonscreen, "1、锁屏显示\n2、后台弹出界面\n3、读写手机存储\n4、相机");
        assertEquals("miui.intent.action.APP_PERM_EDITOR", perm.getAction());
        // The package is passed in the extra_pkgname extra, not as a data URI.
        assertEquals("com.valnerex.www.mjaclock", perm.getStringExtra("extra_pkgname"));
        Intent policy = confirm(g, R.id.layout_shenyin, null);
        assertEquals(power, policy.getComponent());
        // This screen takes the package under package_name instead.
        assertEquals("com.valnerex.www.mjaclock", policy.getStringExtra("package_name"));

        // A Huawei phone with only the protected-apps screen opens that one.
        ShadowBuild.setManufacturer("HUAWEI");
        ComponentName protect = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // The same guide g, built as the earlier phone, is reused. The protected-apps screen is
        // therefore looked up when the row is confirmed, not when the guide is created.
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(protect);
        assertEquals(protect, confirm(g, R.id.layout_autorun, null).getComponent());
    }
}
