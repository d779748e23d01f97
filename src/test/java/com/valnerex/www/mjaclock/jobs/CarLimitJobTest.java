/*
 * Takes one car through the restriction screens: added with today's weekday, edited to tomorrow's,
 * then to an odd/even rule, then deleted. After each save it checks the row's text, the database's
 * IsCarLimit and the large icon of notification 0. Each editor returns through back(), which
 * forwards its result to the list as the system would.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.AddPanelActivity;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.carLimit.AddCarActivity;
import com.valnerex.www.mjaclock.carLimit.CarAdpter;
import com.valnerex.www.mjaclock.carLimit.CarItem;
import com.valnerex.www.mjaclock.carLimit.CarLimitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car list, add, edit and delete a car, and the today/tomorrow check in the list and the notification. */
public class CarLimitJobTest extends AppTest {
    @Test
    public void addEditDeleteCar() {
        startMain(false);
        click(main, R.id.line2);
        AddPanelActivity panel = follow(main, AddPanelActivity.class);
        click(panel, R.id.btn_car_limit);
        CarLimitActivity list = follow(panel, CarLimitActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.listview_car);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the numbering pickWeekday expects.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // A new car restricted on today's weekday, weekends and holidays included.
        click(list, R.id.tv_add_recommand);
        AddCarActivity add = follow(list, AddCarActivity.class);
        ((EditText) add.findViewById(R.id.edit_car_no)).setText("京A12345");
        pickWeekday(add, today);
        // Item 0 of both dialogs is chosen so the car is also restricted on weekends and holidays,
        // keeping today restricted whatever day it is.
        choose(add, R.id.layout_is_week_limit, 0);
        choose(add, R.id.layout_holiday, 0);
        click(add, R.id.btn_save);
        back(list, add);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("今日限行", row(lv, R.id.tv_limit));
        assertEquals(1, MainActivity.m_dbAcc.IsCarLimit());
        // A car restricted today gives notification 0 a large icon; deleting it later removes the
        // icon.
        assertNotNull(notification(list).getLargeIcon());
        // A refresh with the list the adapter already holds keeps its cars.
        java.util.List<CarItem> cars = MainActivity.m_dbAcc.GetCarList();
        // SetDate receives the same list given to the constructor, and must not empty it when
        // source and target are one object.
        CarAdpter same = new CarAdpter(list, cars);
        same.SetDate(cars);
        assertEquals(1, same.getCount());

        // Edit: tomorrow's weekday instead.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        AddCarActivity edit = follow(list, AddCarActivity.class);
        assertEquals("京A12345", ((TextView) edit.findViewById(R.id.edit_car_no)).getText().toString());
        // today % 7 + 1 wraps Saturday (7) to Sunday (1); for example Tuesday 3 becomes Wednesday
        // 4.
        pickWeekday(edit, today % 7 + 1);
        click(edit, R.id.btn_save);
        back(list, edit);
        assertEquals("明日限行", row(lv, R.id.tv_limit));

        // Odd/even by day of month, the parity that isn't today's: tomorrow is restricted unless it has
        // today's parity too (the 31st, then the 1st).
        Calendar c = Calendar.getInstance();
        // pick is today's parity. On the 14th pick is 0, so the row reads 单号限行 and the 15th is
        // restricted. On the 31st pick is 1, 双号限行, and the 1st shares that parity, so it reads
        // 今明不限行.
        int pick = c.get(Calendar.DAY_OF_MONTH) % 2;
        c.add(Calendar.DATE, 1);
        boolean tomorrow = c.get(Calendar.DAY_OF_MONTH) % 2 != pick;
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        edit = follow(list, AddCarActivity.class);
        choose(edit, R.id.layout_limittype, 1);
        choose(edit, R.id.layout_danshuang, pick);
        click(edit, R.id.btn_save);
        back(list, edit);
        assertEquals(pick == 1 ? "京A12345，双号限行" : "京A12345，单号限行", row(lv, R.id.tv_car_no));
        assertEquals(tomorrow ? "明日限行" : "今明不限行", row(lv, R.id.tv_limit));

        // Delete through its confirmation: the list is empty and the notification loses the icon.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        edit = follow(list, AddCarActivity.class);
        click(edit, R.id.layout_delete);
        // The confirmation is a SweetAlert dialog, so its button is looked up by that library's
        // id.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        back(list, edit);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, MainActivity.m_dbAcc.IsCarLimit());
        assertNull(notification(list).getLargeIcon());
    }

    /** The weekday dialog: only `dw` (Calendar.DAY_OF_WEEK) checked, then OK. */
    static void pickWeekday(Activity a, int dw) {
        click(a, R.id.layout_weekly);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] boxes = {R.id.cb_week7, R.id.cb_week1, R.id.cb_week2, R.id.cb_week3, R.id.cb_week4, R.id.cb_week5, R.id.cb_week6};
        for (int i = 0; i < 7; i++)
            ((android.widget.CheckBox) d.findViewById(boxes[i])).setChecked(i == dw - 1);
        d.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    /** A row's single-choice dialog: picks item `which`. */
    static void choose(Activity a, int row, int which) {
        click(a, row);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item click goes to the dialog's own list at position which, with no row view passed.
        d.getListView().performItemClick(null, which, which);
        idle();
    }

    /** Hands the finished editor's result back to the list, as the system does. */
    static void back(Activity to, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        // The latest toast is the failure message, so a save refused with a toast shows why the
        // editor stayed open.
        assertTrue(ShadowToast.getTextOfLatestToast(), finished.isFinishing());
        // The editor's start intent is passed as the request, and Robolectric matches it to the
        // list's pending request.
        shadowOf(to).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
        idle();
    }

    /**
     * Reads a text view of row 0, the only row in this test, from a freshly made view.
     */
    static String row(ListView lv, int id) {
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Reads the notification with ID 0, the one whose large icon the car tests check.
     */
    static android.app.Notification notification(Context c) {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }
}
