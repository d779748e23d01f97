/*
 * Adds two alarms through the custom-alarm editor and sets each one's other-parameters dialog. It
 * then checks the stored row, whether a system alarm is set, and whether the clock enters the
 * in-memory list. OnDevice is expected to be 2 for the phone choice and 1 for the PC choice. Only
 * the phone alarm may reach AlarmManager or m_dbAcc.mlist.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddClockActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.model.ClockItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The other-parameters dialog (device, importance, note) of an alarm. */
public class OtherParaJobTest extends ClockJobTest {

    @Test
    public void setDeviceImportanceAndNote() {
        // Phone only, level 3, with a note: saved with the alarm, which is listed and set.
        AddClockActivity a = fromPanel(R.id.btnAddCustom, AddClockActivity.class);
        type(a, R.id.edit_title, "开会");
        click(a, R.id.layout_orther);
        Dialog para = dialog();
        tap(para, R.id.rb_devmobile);
        tap(para, R.id.layout_implevel);
        AlertDialog levels = (AlertDialog) dialog();
        // Position 3 must store impLevel 3, so the level list's items map to levels by position.
        levels.getListView().performItemClick(null, 3, 3);
        idle();
        tap(para, R.id.layout_content);
        Dialog note = dialog();
        ((EditText) note.findViewById(R.id.et_content)).setText("带上电脑");
        // The note dialog is confirmed first because it was opened from the parameters dialog,
        // which is still open beneath it.
        tap(note, R.id.btn_ok);
        tap(para, R.id.btn_ok);
        click(a, R.id.btn_save);
        ClockItem c = row("开会");
        assertEquals(2, c.OnDevice);
        assertEquals(3, c.impLevel);
        assertEquals("带上电脑", c.clock_content);
        // The clock's next trigger time must match a scheduled system alarm.
        assertRings("开会", saved("开会").GetNextTime());

        // PC only: stored, but neither listed nor set on this phone.
        a = fromPanel(R.id.btnAddCustom, AddClockActivity.class);
        type(a, R.id.edit_title, "电脑上");
        click(a, R.id.layout_orther);
        para = dialog();
        tap(para, R.id.rb_devpc);
        tap(para, R.id.btn_ok);
        click(a, R.id.btn_save);
        c = row("电脑上");
        assertEquals(1, c.OnDevice);
        assertTrue(alarms(c.ID).isEmpty());
        // The in-memory clock list is matched by database ID, not by name.
        for (com.valnerex.www.mjaclock.fun.BaseClock b : MainActivity.m_dbAcc.mlist)
            assertTrue(b.mClock.ID != c.ID);
    }
}
