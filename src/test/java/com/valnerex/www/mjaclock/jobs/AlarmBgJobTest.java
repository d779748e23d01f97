/*
 * Tests the alarm background chooser opened from the me page: random backgrounds turned off, a
 * bundled or downloaded image chosen, a cropped gallery image added, previewed and deleted, and
 * the download started with the app. The choice is read back from the sp_mjaclock preferences
 * after each step. The rows come from the activity's mDataList, each row holding a left and a
 * right image.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.clockAlarmBg.AlarmBgSetActivity;
import com.valnerex.www.mjaclock.clockAlarmBg.preViewAlarm;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.tools.myPathUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm background chooser, a custom image from the gallery, its preview and removal; the download after start. */
public class AlarmBgJobTest extends AppTest {
    /**
     * Builds a fresh view from the adapter each time, so checks see what the adapter would draw
     * now rather than an old view.
     */
    private static View row(AlarmBgSetActivity a, int i) {
        return a.malarmBgSetAdpter.getView(i, null, (ListView) a.findViewById(R.id.listview_alarmbgset));
    }

    /**
     * A side or screen counts as showing its image once its background has become a
     * BitmapDrawable.
     */
    private static boolean shown(View side) {
        return side.getBackground() instanceof BitmapDrawable;
    }

    @Test
    public void chooseAddPreviewAndDelete() throws Exception {
        startMain(false);
        AlarmBgSetActivity bg = fromMePage(R.id.layout_set_warm_bg, AlarmBgSetActivity.class);
        SharedPreferences sp = app().getSharedPreferences("sp_mjaclock", 0);
        click(bg, R.id.switch_random_warm_bg);   // random off: the list shows
        assertEquals(0, sp.getInt("warm_bg_is_random", 1));
        assertEquals(View.VISIBLE, bg.findViewById(R.id.listview_alarmbgset).getVisibility());

        // The bundled pair, then the server's six, two a row, each image fetched from the server.
        waitFor("the backgrounds", () -> bg.malarmBgSetAdpter != null && bg.mDataList.size() == 4 && shown(row(bg, 3).findViewById(R.id.layout_right)));
        assertEquals("sunrise.jpg", bg.mDataList.get(1).strNameLeft);
        // Row 1's left side is the first server image; choosing it stores its file name as
        // warm_bg.
        row(bg, 1).findViewById(R.id.layout_left).performClick();
        assertEquals("sunrise.jpg", sp.getString("warm_bg", ""));

        // A custom image: picked in the gallery (5), then cropped (6) into the temp folder.
        click(bg, R.id.btn_local_img);
        // The pick result makes the activity start a crop request. Its output Uri names the file
        // the test then writes itself, as a cropper would.
        ShadowActivity.IntentForResult pick = shadowOf(bg).getNextStartedActivityForResult();
        shadowOf(bg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(bg).getNextStartedActivityForResult();
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result moves the image into the background folder under a custom_ name, removes
        // the temp file and appends it as row 4, as the checks below confirm.
        shadowOf(bg).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        String custom = sp.getString("warm_bg", "");
        assertTrue(custom.startsWith("custom_"));
        File customFile = new File(myPathUtils.getAlarmBgImgPath() + custom);
        assertTrue(customFile.exists());
        assertFalse(cropped.exists());
        assertEquals(custom, bg.mDataList.get(4).strNameLeft);
        waitFor("the custom image", () -> shown(row(bg, 4).findViewById(R.id.layout_left)));

        // Preview, in the ringing screen's layout.
        row(bg, 4).findViewById(R.id.previewLeft).performClick();
        preViewAlarm preview = follow(bg, preViewAlarm.class);
        assertEquals("预览背景图", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        assertTrue(shown(preview.findViewById(R.id.layout_wnd)));
        // Its close panel, touched 20 px below its top and released there, low: it stays in its place.
        View panel = preview.findViewById(R.id.paperlayoutClose);
        // The touch is placed from the panel's screen position so it lands inside the panel; down
        // and up at the same point must leave the top margin at 0 and the screen open.
        int[] at = new int[2];
        panel.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, at[1] + 20, 0));
        assertEquals(0, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin);
        assertFalse(preview.isFinishing());

        // Delete: the file, the row and the choice go.
        row(bg, 4).findViewById(R.id.delete_left).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(customFile.exists());
        assertEquals(4, bg.mDataList.size());
        // With the chosen custom image gone, the choice falls back to def_0.
        assertEquals("def_0", sp.getString("warm_bg", ""));

        // Back on the me page, the tip tells random backgrounds are off.
        shadowOf(main).receiveResult(new Intent(main, AlarmBgSetActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("已关闭随机背景", ((TextView) main.findViewById(R.id.tv_alarm_bg_tip)).getText().toString());
    }

    /** Custom images saved earlier fill rows 4 and 5; row 4 deleted side by side, row 5 moves up and still works. */
    @Test
    public void rowAfterADeletedRowIsChosen() throws Exception {
        // Three custom files written before start fill both sides of row 4 and the left of row 5,
        // giving six rows.
        for (int i = 1; i <= 3; i++)
            try (FileOutputStream out = new FileOutputStream(myPathUtils.getAlarmBgImgPath() + "custom_0_" + i + ".jpg")) {
                Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        startMain(false);
        AlarmBgSetActivity bg = fromMePage(R.id.layout_set_warm_bg, AlarmBgSetActivity.class);
        click(bg, R.id.switch_random_warm_bg);
        waitFor("the custom rows", () -> bg.malarmBgSetAdpter != null && bg.mDataList.size() == 6 && shown(row(bg, 5).findViewById(R.id.layout_left)));
        String last = bg.mDataList.get(5).strNameLeft;
        // Deleting row 4's left and then its right empties that row, so the row is dropped and the
        // former row 5 becomes row 4.
        for (int side : new int[]{R.id.delete_left, R.id.delete_right}) {
            row(bg, 4).findViewById(side).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(5, bg.mDataList.size());
        // A click on the moved row must choose the image that was in row 5, not one found by its
        // old position.
        row(bg, 4).findViewById(R.id.layout_left).performClick();
        assertEquals(last, app().getSharedPreferences("sp_mjaclock", 0).getString("warm_bg", ""));
    }

    @Test
    public void downloadAfterStart() throws Exception {
        startMain(false);
        // The check waits 15 s after start on a thread of its own; it is woken here instead.
        for (Thread t : appThreads("AlarmBgSetActivity")) t.interrupt();
        // The alarmbg config entry turning non-empty marks the end of the downloads.
        waitFor("the downloads", () -> !baseFun.isStringEmpty(MainActivity.m_dbAcc.GetConfig("alarmbg", true, 864000)));
        for (String f : new String[]{"sunrise.jpg", "forest.jpg", "sea.jpg", "snow.jpg", "sky.jpg", "sand.jpg"})
            assertTrue(f, new File(myPathUtils.getAlarmBgImgPath() + f).exists());
        assertEquals(3, app().getSharedPreferences("sp_mjaclock", 0).getInt("alarm_bg_version", 0));

        // A reply that is no image (decoded as a device does) leaves no empty file behind.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String dir = myPathUtils.getAlarmBgImgPath();
        assertNull(fileFun.downloadImgAndCatch(app(), "http://www.clockapp.example/webService/clock/get_version.php", dir));
        // The file it would have written, named after the URL's last segment, must not remain.
        assertFalse(new File(dir + "get_version.php").exists());
    }
}
