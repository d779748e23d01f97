/*
 * Runs single UpdateManager checks against the server's 1.1. The installed version name is set
 * through the package manager shadow, and check reads the outcome back as a dialog, a toast's text
 * or silence. The @Before records today's check as done before MainActivity starts, so its
 * start-up check adds no dialog. The daily test then moves that day back. joinChecks must follow
 * each check because the outcome is posted from UpdateManager's thread.
 */
package com.valnerex.www.mjaclock.update;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import com.valnerex.www.mjaclock.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.valnerex.www.mjaclock.jobs.UpdateJobTest.joinChecks;
import static com.valnerex.www.mjaclock.jobs.UpdateJobTest.unreachable;
import static org.junit.Assert.*;

/** The update check against the server's version 1.1: the version comparison, manual and automatic mode, the daily check. */
public class UpdateManagerTest extends AppTest {
    /**
     * Day of the year, the unit stored under last_checkupdate_day.
     */
    static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    @Before
    public void startToday() {
        // today's automatic check is done already
        app().getSharedPreferences("sp_mjaclock", 0).edit().putLong("last_checkupdate_day", TODAY).commit();
        startMain(false);
    }

    /** Runs one check as the given app version: "dialog", the toast's text, or "" when it stays silent. */
    String check(String appVersion, boolean manual) throws Exception {
        // The version name is changed in place on the package info, so the next check reads it as
        // the installed version.
        Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = appVersion;
        // Counting before the check lets check tell a new dialog or toast from those that earlier
        // checks in the same test left.
        int dialogs = ShadowDialog.getShownDialogs().size();
        int toasts = ShadowToast.shownToastCount();
        new UpdateManager(main).checkUpdate(manual, !manual);
        joinChecks();
        if (ShadowDialog.getShownDialogs().size() > dialogs)
            return "dialog";
        // A new dialog wins over a toast: if both appear, "dialog" is returned.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "";
    }

    @Test
    public void versionComparison() throws Exception {
        assertEquals("dialog", check("1.0", true));
        // The expected results fit a part-by-part numeric comparison: 1.0.9 is older than 1.1,
        // 1.1.0 counts as equal, and 1.2 and 10.0 count as newer.
        assertEquals("dialog", check("1.0.9", true));
        assertEquals("已是最新版本", check("1.1", true));
        assertEquals("已是最新版本", check("1.1.0", true));
        assertEquals("已是最新版本", check("1.2", true));
        assertEquals("已是最新版本", check("10.0", true));
    }

    @Test
    public void automaticCheckIsSilentUnlessNewer() throws Exception {
        assertEquals("dialog", check("1.0", false));
        assertEquals("", check("1.1", false));

        // Only the http proxy port is closed, and the check fails, so the check's request goes
        // over http.
        unreachable("http", () -> {
            assertEquals("检查更新失败，请稍后再试", check("1.0", true));
            // An automatic check stays silent when it fails; only a manual one shows a toast.
            assertEquals("", check("1.0", false));
            return null;
        });

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the manual check shows a different toast from the one for an
        // unreachable server.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("请检查网络是否连接？", check("1.0", true));
        assertEquals("", check("1.0", false));
    }

    @Test
    public void dailyCheckNeedsStoragePermissionAndAnotherDay() throws Exception {
        app().getSharedPreferences("sp_mjaclock", 0).edit().putLong("last_checkupdate_day", TODAY - 1).commit();
        // With storage permission denied, the daily check must neither show a dialog nor record
        // today, so it tries again on the next resume.
        Shadows.shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.checkUpdateInTime();
        joinChecks();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(TODAY - 1, main.getSharedPreferences("sp_mjaclock", 0).getLong("last_checkupdate_day", 0));

        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.checkUpdateInTime();
        joinChecks();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Once permission is granted, the check runs, shows its dialog and records today.
        assertEquals(TODAY, main.getSharedPreferences("sp_mjaclock", 0).getLong("last_checkupdate_day", 0));
    }
}
