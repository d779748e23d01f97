/*
 * Adds an alarm, a birthday and a count-down through their editors, then for each one taps it in
 * the list, renames it and leaves with back, where the save prompt's confirm button saves the
 * edit. Finally it renames one clock, leaves with cancel and declines to save, which keeps the
 * stored name. Each editor is followed from the main screen before anything is typed into it.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddBirthdayActivity;
import com.valnerex.www.mjaclock.activity.AddClockActivity;
import com.valnerex.www.mjaclock.activity.AddCountDownActivity;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A tap on a clock in the list opens its editor; leaving it through the "save?" prompt saves or drops the edit. */
public class EditClockJobTest extends ClockJobTest {

    @Test
    public void editFromListAndLeaveThroughSavePrompt() {
        // An alarm, a birthday and a count-down, each added through its editor.
        Activity a = fromPanel(R.id.btnAddCustom, AddClockActivity.class);
        type(a, R.id.edit_title, "闹钟");
        click(a, R.id.btn_save);
        a = fromPanel(R.id.btnAddBirthCustom, AddBirthdayActivity.class);
        type(a, R.id.edit_title, "生日");
        click(a, R.id.btn_save);
        a = fromPanel(R.id.btnAddCDCustom, AddCountDownActivity.class);
        type(a, R.id.edit_title, "倒数");
        // A count-down needs a date, so tomorrow is picked before saving.
        click(a, R.id.layout_date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(tomorrow);
        click(a, R.id.btn_save);

        // Each clock's name is paired with the editor class a tap on it must open.
        Object[][] clocks = {{"闹钟", AddClockActivity.class}, {"生日", AddBirthdayActivity.class}, {"倒数", AddCountDownActivity.class}};
        for (Object[] c : clocks) {
            String name = (String) c[0];
            long id = saved(name).mClock.ID;
            // The ID and the next ring are read before editing, to be compared after the rename.
            long next = saved(name).GetNextTime();
            tapInList(name);
            @SuppressWarnings("unchecked")
            Activity e = follow(main, (Class<Activity>) c[1]);
            // The editor receives the clock's ID as the long extra "ID"; the -1 default would fail
            // the check.
            assertEquals(id, e.getIntent().getLongExtra("ID", -1));
            type(e, R.id.edit_title, name + "改");
            e.onBackPressed();
            idle();
            tap(dialog(), cn.pedant.SweetAlert.R.id.confirm_button);
            assertTrue(e.isFinishing());
            assertNull(row(name));
            // The renamed row keeps the old ID, so the edit updated the same record instead of
            // adding another.
            assertEquals(id, row(name + "改").ID);
            // the same clock, re-listed under its new name with the same ring
            assertRings(name + "改", next);
        }

        // Leaving without saving keeps the stored clock.
        tapInList("闹钟改");
        Activity e = follow(main, AddClockActivity.class);
        type(e, R.id.edit_title, "不要");
        click(e, R.id.btn_cancel);
        // The prompt's cancel button drops the edit and still closes the editor.
        tap(dialog(), cn.pedant.SweetAlert.R.id.cancel_button);
        assertTrue(e.isFinishing());
        assertNull(row("不要"));
        // The clock is still stored under its previous name.
        saved("闹钟改");
    }
}
