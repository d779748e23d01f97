/*
 * Opens the ring picker from the quick count-down editor, with a media store that returns a fixed
 * cursor. It previews a built-in ring, picks a local song and sets a 90-second custom length. It
 * then checks the editor's summary and the saved clock. The picker's result is passed back to the
 * editor by hand with receiveResult, which is why the request intent is peeked before follow takes
 * it. music, from the base class, is the player the previews are checked against.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.RingTest;
import com.valnerex.www.mjaclock.activity.AddCountDownQKActivity;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.selMusicActivity;
import com.valnerex.www.mjaclock.model.ClockItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An editor's ring row opens the ring picker; a built-in ring, a local song and a ring length are picked. */
public class RingPickerJobTest extends RingTest {
    @Test
    public void pickRingAndLength() throws Exception {
        // An empty file is enough: the row only needs its path to point at a real file on external
        // storage.
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        // The columns are title, duration in ms, file path and display name. At 4999 ms the first
        // row falls under the cut-off, so one item is expected.
        MatrixCursor audio = new MatrixCursor(new String[]{MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
        audio.addRow(new Object[]{"beep", 4999, "/sdcard/beep.mp3", "beep.mp3"});   // 4 s or less: left out
        audio.addRow(new Object[]{"晨曲", 200000, song.getPath(), "song.mp3"});
        // Every query on the media-store authority returns this same cursor, whatever projection
        // or selection is passed. The other operations do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {   // the device's media store
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String order) { return audio; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });

        startMain(false);
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnAddCDMask);
        AddCountDownQKActivity editor = follow(panel, AddCountDownQKActivity.class);
        click(editor, R.id.layout_ring);
        // Peeking leaves the intent queued for follow, and it is the intent the result is matched
        // against later.
        Intent toPicker = shadowOf(editor).peekNextStartedActivityForResult().intent;
        selMusicActivity picker = follow(editor, selMusicActivity.class);

        // A built-in ring plays as a preview.
        click(picker, R.id.ring_warm3);
        assertTrue(music.IsPlaying());

        // Local music: the song listed from MediaStore is picked and previewed.
        ((android.support.design.widget.TabLayout) picker.findViewById(R.id.tab_sel_music)).getTabAt(1).select();
        // Idling lets the tab switch start loading. waitFor then polls, because the list may still
        // fill after idle returns.
        idle();
        ListView list = picker.findViewById(R.id.listview_local_music);
        waitFor("the local music list", () -> list.getAdapter().getCount() == 1);
        // The built-in preview is stopped first, so IsPlaying afterwards proves the song itself
        // started.
        music.StopMusic();
        list.performItemClick(null, 0, 0);
        assertTrue(music.IsPlaying());

        // Ring length: custom, 90 s.
        click(picker, R.id.layout_ring_set);
        Dialog length = ShadowDialog.getLatestDialog();
        length.findViewById(R.id.rb_custom).performClick();
        // An empty length is refused; the dialog stays open for one.
        ((EditText) length.findViewById(R.id.edit_comtom_min)).setText("");
        // The ok button is pressed with an empty field.
        length.findViewById(R.id.btn_ok).performClick();
        assertTrue(length.isShowing());
        ((EditText) length.findViewById(R.id.edit_comtom_min)).setText("90");
        length.findViewById(R.id.btn_ok).performClick();
        // The result intent is read from the picker after its cancel button and passed to the
        // editor with result code 7.
        click(picker, R.id.btn_cancel);
        shadowOf(editor).receiveResult(toPicker, 7, shadowOf(picker).getResultIntent());

        // 90 seconds is shown as 1 minute 30 seconds, followed by the picked file's display name.
        assertEquals("响铃1分钟30秒song.mp3", ((TextView) editor.findViewById(R.id.tv_ring)).getText().toString());
        click(editor, R.id.btn_save);
        // get(0) assumes this is the only clock saved in the test.
        ClockItem saved = MainActivity.m_dbAcc.findAll().get(0).mClock;
        assertEquals(90, saved.warm_sec);
        // The saved ring is the song's full path, not its title or display name.
        assertEquals(song.getPath(), saved.getWarmVoice());
    }
}
