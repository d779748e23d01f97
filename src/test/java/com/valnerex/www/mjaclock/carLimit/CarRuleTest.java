/*
 * Checks CarItem.CheckLimit for the weekday and odd/even rules, and MainActivity.getCarLimitType
 * over cars stored in the database. Each case moves the default time zone so that local time is
 * noon of a chosen date, then queries the rule, swapping base.g_strHoliday as needed. @After
 * restores the zone and holiday list captured when the class loaded, so later tests see the real
 * date and holidays.
 */
package com.valnerex.www.mjaclock.carLimit;

import android.app.NotificationManager;
import android.content.Context;

import com.valnerex.www.mjaclock.AppTest;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.base;

import org.junit.After;
import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The restriction rule (CarItem.CheckLimit: 0 free today and tomorrow, 1 today, 2 tomorrow) and the app's
 * answer over all cars (MainActivity.getCarLimitType). The app reads the date through Calendar.getInstance(),
 * so a test puts the device on a date with a time zone that far off (within the 24 days an offset can reach).
 */
public class CarRuleTest extends AppTest {
    /**
     * Captured at class load, before any test moves the zone.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    static final String[] HOLIDAY = base.g_strHoliday;
    /**
     * FRI is the first Friday strictly after today, so it lies 1 to 7 days ahead, well within an
     * offset's reach.
     */
    static final LocalDate TODAY = LocalDate.now(), FRI = TODAY.with(TemporalAdjusters.next(DayOfWeek.FRIDAY));

    @After
    public void restore() {
        TimeZone.setDefault(ZONE);
        base.g_strHoliday = HOLIDAY;
    }

    /** The device's local time becomes noon of d. */
    static void on(LocalDate d) {
        // Noon UTC of d in epoch milliseconds. The zone's offset is the gap from now to that
        // instant, so now + offset reads as noon of d; for d two days ahead the offset is about
        // two days minus the current UTC time of day plus 12 h.
        long noon = d.toEpochDay() * 86400000L + 43200000L;
        // An int offset spans at most about 24.8 days in either direction.
        TimeZone.setDefault(new SimpleTimeZone((int) (noon - System.currentTimeMillis()), "test"));
    }

    static CarItem car(int type, String weekdays, int danShuang, int jumpWeekday, int jumpHoliday) {
        CarItem c = new CarItem();
        c.warn_type = type;
        c.warn_weekdays = weekdays;
        c.warn_dan_shuang = danShuang;
        c.is_jump_weekday = jumpWeekday;
        c.is_jump_holiday = jumpHoliday;
        return c;
    }

    @Test
    public void weekdayRuleWithWeekendsAndHolidays() {
        base.g_strHoliday = new String[0];
        // Weekdays 2 to 6 with both skip flags set; the asserts show that 6 stands for Friday and
        // 2 for Monday.
        CarItem workdays = car(0, "2,3,4,5,6,", 0, 1, 1);
        on(FRI);
        assertEquals(1, workdays.CheckLimit());
        on(FRI.plusDays(1));
        // On Saturday the car is free both today and tomorrow.
        assertEquals(0, workdays.CheckLimit());
        on(FRI.plusDays(2));
        // On Sunday the car is free today but restricted tomorrow, which is Monday.
        assertEquals(2, workdays.CheckLimit());
        // Monday a holiday (fun.base's list, yyyy-MM-dd): free unless holidays are restricted too.
        base.g_strHoliday = new String[]{FRI.plusDays(3).toString()};
        // Still Sunday: with Monday listed as a holiday the car is free, but with is_jump_holiday
        // 0 the holiday is restricted like any weekday.
        assertEquals(0, workdays.CheckLimit());
        assertEquals(2, car(0, "2,3,4,5,6,", 0, 1, 0).CheckLimit());
        // Saturday's number: restricted on Saturday only when weekends are.
        on(FRI);
        // On Friday, a Saturday number (7) gives 2, tomorrow, while is_jump_weekday is 0; set to
        // 1, Saturday is skipped and the answer is 0.
        assertEquals(2, car(0, "7,", 0, 0, 1).CheckLimit());
        assertEquals(0, car(0, "7,", 0, 1, 1).CheckLimit());
    }

    @Test
    public void oddEvenRule() {
        // An odd day whose next day is even (not the 31st); the day after it is even, and the next odd.
        LocalDate odd = TODAY;
        // Moves forward to an odd day other than the 31st, so that the next day is even.
        while (odd.getDayOfMonth() % 2 == 0 || odd.getDayOfMonth() == 31)
            odd = odd.plusDays(1);
        // danShuang 0 restricts odd days and 1 even days, as the asserts below bear out.
        CarItem oddDays = car(1, "", 0, 0, 0), evenDays = car(1, "", 1, 0, 0);
        on(odd);
        assertEquals(1, oddDays.CheckLimit());
        assertEquals(2, evenDays.CheckLimit());
        on(odd.plusDays(1));
        assertEquals(2, oddDays.CheckLimit());
        assertEquals(1, evenDays.CheckLimit());
    }

    /** Over all cars a restriction today beats one tomorrow; the answer is kept for the day and drives the notification's icon. */
    @Test
    public void limitTypeOverCarsAndDays() {
        // Set before startMain so the app starts on Friday.
        on(FRI);
        startMain(false);
        assertEquals(0, MainActivity.getCarLimitType(main, true));
        // Saturday's number, so with the date on Friday it is restricted tomorrow.
        car(0, "7,", 0, 0, 0).AddToDB(MainActivity.m_dbAcc, true);   // tomorrow
        CarItem today = car(0, "6,", 0, 0, 0);
        today.AddToDB(MainActivity.m_dbAcc, true);
        // Restricted today (1) beats restricted tomorrow (2).
        assertEquals(1, MainActivity.getCarLimitType(main, true));
        // A restriction today gives the notification a large icon.
        assertNotNull(icon());
        today.DeleteToReclye(MainActivity.m_dbAcc, today.my_guid);
        // With false the answer kept for the day, 1, comes back even though the car restricted
        // today is gone.
        assertEquals(1, MainActivity.getCarLimitType(main, false));
        // With true the cars are counted again: only the Saturday car is left, so the answer is 2.
        assertEquals(2, MainActivity.getCarLimitType(main, true));
        on(FRI.plusDays(2));
        // On Sunday the answer kept on Friday is not reused, and neither car restricts Sunday or
        // Monday, so the answer is 0.
        assertEquals(0, MainActivity.getCarLimitType(main, false));
        MainActivity.showNotifictionIcon(main);
        // With an answer of 0 the rebuilt notification carries no large icon.
        assertNull(icon());
    }

    /**
     * Large icon of the notification posted with id 0.
     */
    static android.graphics.drawable.Icon icon() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).getLargeIcon();
    }
}
