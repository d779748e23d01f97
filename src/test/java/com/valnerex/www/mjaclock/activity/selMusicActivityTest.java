/*
 * Turns on the global ring in the picker reached from the me page, picks the second ring and the
 * silent vibration length, and checks what is saved in sp_mjaclock. An editor opened from the add
 * panel must then show the global ring, and its picker must open on that ring and length.
 * Switching the global ring off there must restore the default ring, and the editor's own label
 * once the picker's result is passed back to it.
 */
package com.valnerex.www.mjaclock.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.RingTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ring picker's global switch: its ring serves every clock until switched off again. */
public class selMusicActivityTest extends RingTest {
    /**
     * layout_ring_set opens the length dialog, which is then the latest dialog Robolectric has
     * recorded.
     */
    private static Dialog lengthDialog(selMusicActivity picker) {
        click(picker, R.id.layout_ring_set);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void globalRingSwitch() throws Exception {
        startMain(false);
        selMusicActivity picker = fromMePage(R.id.layout_set_music, selMusicActivity.class);
        click(picker, R.id.switch_global_music);   // on
        click(picker, R.id.ring_warm2);
        Dialog length = lengthDialog(picker);
        length.findViewById(R.id.rb_silence).performClick();
        // OK keeps the silence choice; btn_cancel then leaves the picker, and the asserts below
        // show the choices were saved anyway.
        length.findViewById(R.id.btn_ok).performClick();
        click(picker, R.id.btn_cancel);
        SharedPreferences sp = app().getSharedPreferences("sp_mjaclock", 0);
        assertTrue(sp.getBoolean("global_music_state", false));
        assertEquals("铃声2", sp.getString("global_warm_voice", ""));
        // -1 is the silent vibration length, the same value PlayAlarmActivityTest uses for
        // vibration only.
        assertEquals(-1, sp.getInt("global_warm_sec", 0));

        // An editor shows the global ring; its picker opens on it, with the length dialog on vibration.
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btnAddCDMask);
        AddCountDownQKActivity editor = follow(panel, AddCountDownQKActivity.class);
        assertEquals("全局铃声 静音震动2分钟铃声2", ((TextView) editor.findViewById(R.id.tv_ring)).getText().toString());
        click(editor, R.id.layout_ring);
        // Only peeked, so follow can still take the same start; the intent is kept so the picker's
        // result can be delivered later.
        Intent toPicker = shadowOf(editor).peekNextStartedActivityForResult().intent;
        picker = follow(editor, selMusicActivity.class);
        assertEquals(R.id.ring_warm2, ((RadioGroup) picker.findViewById(R.id.rg_def_ring)).getCheckedRadioButtonId());
        length = lengthDialog(picker);
        assertTrue(((RadioButton) length.findViewById(R.id.rb_silence)).isChecked());
        assertEquals("静音震动2分钟", ((TextView) length.findViewById(R.id.tv_msg)).getText().toString());
        // Cancel leaves the length dialog without changing its choice.
        length.findViewById(R.id.btn_cancel).performClick();

        // Switched off, the clock's own ring comes back, and so does the editor's own label.
        click(picker, R.id.switch_global_music);
        assertEquals(R.id.ring_def, ((RadioGroup) picker.findViewById(R.id.rg_def_ring)).getCheckedRadioButtonId());
        click(picker, R.id.btn_cancel);
        assertFalse(sp.getBoolean("global_music_state", true));
        // Result code 7 and the picker's result intent are handed to the editor as if the picker
        // had returned them itself.
        shadowOf(editor).receiveResult(toPicker, 7, shadowOf(picker).getResultIntent());
        assertEquals("响铃1分钟默认铃声", ((TextView) editor.findViewById(R.id.tv_ring)).getText().toString());
    }
}
