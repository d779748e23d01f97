/*
 * Helpers for the list and guide tests. They avoid midnight, build date texts, save clocks
 * straight into tb_clocks, and read back a column or the clock's scheduled system alarm. add
 * follows the editors' save order: insert the row, read it back by its last insert ID, register it
 * with ModifyToList so its alarm is set, then post the reload message and idle the main looper.
 * Everything runs on MainActivity.m_dbAcc, so the activity must be started before these helpers
 * are called.
 */
package com.valnerex.www.mjaclock.jobs;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.BaseClock;
import com.valnerex.www.mjaclock.fun.baseFun;
import com.valnerex.www.mjaclock.fun.timeFun;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Helpers of the list and guide tests: clocks saved the way the editors save them, the system alarms. */
public class TestClocks {
    /** Waits past midnight when the day has under 5 minutes left, so "today" stays one day in a test. */
    public static void avoidMidnight() throws InterruptedException {
        Calendar c = timeFun.getNow();
        // Seconds left in the day: at 23:57:30 it is 150, so the sleep is 152 seconds, ending just
        // after midnight.
        int left = 86400 - (c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND));
        if (left < 300) Thread.sleep(left * 1000L + 2000);
    }

    /** "yyyy-MM-dd HH:mm:ss" of now plus days and seconds. */
    public static String at(int days, int sec) {
        Calendar c = timeFun.getNow();
        // Days and then seconds are added, each rolling into the larger fields, so at(0, 120) at
        // 23:59 gives the next day's date.
        c.add(Calendar.DATE, days);
        c.add(Calendar.SECOND, sec);
        return timeFun.Calendar2String(c, true);
    }

    /**
     * Saves a clock as AddClockActivity.doSave (clock_type 1) or AddCountDownActivity.doSave (5) do: the
     * row, then GetOne and ModifyToList, which sets its system alarm, and the list's reload (message 11).
     */
    public static BaseClock add(int clockType, int roundType, String roundDays, String... stops) {
        ContentValues cv = new ContentValues();
        cv.put("MY_GUID", baseFun.CreateGuid());
        cv.put("UserID", MainActivity.m_dbAcc.mCurUser.UserID);
        cv.put("GROUP_GUID", "0");
        cv.put("Scenes", "0");
        cv.put("addDate", timeFun.getNowTimeMillis());
        cv.put("start_time", timeFun.getNowTimeMillis());
        cv.put("ValidStart", "");
        cv.put("IsChanged", 1);
        cv.put("LastEditUTC", timeFun.getNowUTC());
        cv.put("clock_type", clockType);
        // The name comes from the first stop date, so clocks in one test are told apart by their
        // stop dates.
        cv.put("clock_name", "测试" + stops[0]);
        cv.put("round_type", roundType);
        cv.put("round_days", roundDays);
        cv.put("warm_voice", "默认铃声");
        cv.put("warm_voice_android_costom", "none");
        cv.put("warm_sec", 60);
        cv.put("DelayToTime", 0);
        cv.put("SkipTime", 0);
        cv.put("stop_date", stops[0]);
        // Further stops go to stop_date1, stop_date2 and so on. At least one stop is required,
        // since stops[0] is read without a check.
        for (int i = 1; i < stops.length; i++) cv.put("stop_date" + i, stops[i]);
        MainActivity.m_dbAcc.mDbTool.insertData("tb_clocks", cv);
        // Reading the row back gives c the database ID that the system alarm and the column helper
        // are keyed on.
        BaseClock c = MainActivity.m_dbAcc.GetOne(MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_clocks"));
        MainActivity.m_dbAcc.ModifyToList(c, true);
        MainActivity.mMainhandler.sendEmptyMessage(11);
        // Idling runs message 11 before returning, so the list is current when the test continues.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return c;
    }

    /** A column of the clock's row. */
    public static long column(BaseClock c, String name) {
        // The row is selected by the clock's database ID, and the named column is read as a long.
        Cursor cur = MainActivity.m_dbAcc.mDbTool.queryData2Cursor("select * from tb_clocks where ID=?",
                new String[]{String.valueOf(c.mClock.ID)});
        long v = cur.getLong(cur.getColumnIndex(name));
        cur.close();
        return v;
    }

    /** Trigger time of the clock's system alarm (AlarmReceiver, alarm_now), or -1 when none is set. */
    public static long alarmOf(BaseClock c) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
            Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
            // Matched by the alarm_now action and the clock's ID in the id extra, and the first
            // match is returned.
            if ("alarm_now".equals(i.getAction()) && i.getIntExtra("id", -1) == c.mClock.ID)
                return a.triggerAtTime;
        }
        return -1;
    }

    /** Epoch millis of a "yyyy-MM-dd HH:mm:ss" text. */
    public static long ms(String s) {
        // The text is parsed with timeFun.String2Calendar, the counterpart of the Calendar2String
        // call in at.
        return timeFun.String2Calendar(s).getTimeInMillis();
    }
}
