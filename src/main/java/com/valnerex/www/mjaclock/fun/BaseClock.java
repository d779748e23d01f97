/*
 * Wraps one alarm record read from a database cursor and works out when it rings next. InitData
 * runs the pipeline in order: ReadData fills the ClockItem, FormatData turns stored strings and
 * timestamps into Calendar values (stop times, validity window, shift pattern, URL list),
 * CalNextTime searches forward and caches the result in mLNextTime, and GetRemainTime is then
 * called. Actions such as delaying, skipping or restarting a timer change the in-memory model,
 * write the changed columns to tb_clocks together with IsChanged and LastEditUTC, and mostly
 * recompute the time, re-register the system alarm through resetAlarm and start a sync. The
 * display helpers all read mLNextTime, so they reflect the last CalNextTime run.
 */
package com.valnerex.www.mjaclock.fun;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.db.DbAccess;
import com.valnerex.www.mjaclock.model.ClockItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 闹钟基类
 */
public class BaseClock {
    /**
     * Model filled from the cursor; every method here reads its fields, and several write back to
     * it alongside the database.
     */
    public ClockItem mClock = null;
    /**
     * Ring times parsed from stop_date through stop_date7 in field order, skipping empty fields;
     * left empty for timer and shift alarms.
     */
    public List<Calendar> mListStopTime = new ArrayList<Calendar>();
    public List<urlItem> mListUrl = new ArrayList<urlItem>();
    /**
     * A non-null value marks the alarm as delayed; CheckIsDelay tests only this field, so it and
     * mClock.DelayToTime must be kept in step.
     */
    public Calendar mDelayToTime = null;
    /**
     * Null when the stored ValidStart string is empty; the same holds for mValidityEnd with
     * ValidEnd.
     */
    public Calendar mValidityStart = null;
    public Calendar mValidityEnd = null;
    public int moldVState = 0;
    /**
     * Length of one shift cycle in days: the number of comma fields in shift_format minus the
     * leading start date.
     */
    public int miShiftDays = 0;
    public Calendar mShiftStart;
    /**
     * Per-day first and second shift times, indexed by day in the cycle; null means no ring in
     * that slot, and only hour, minute and second are read.
     */
    public List<Calendar> mShiftDt1 = new ArrayList<>();
    public List<Calendar> mShiftDt2 = new ArrayList<>();
    /**
     * Cached result of CalNextTime in epoch milliseconds; 0 before the first calculation or when
     * nothing was found, Long.MAX_VALUE when the search gave up.
     */
    private long mLNextTime = 0;
    /**
     * Cache for GetStopTime; InitData empties it so the description is rebuilt for freshly read
     * data.
     */
    private String mstrStopTimes = "";
    private DbAccess m_dbAcc;

    /**
     * The DbAccess is kept for every later table write and for starting sync.
     */
    public BaseClock(DbAccess dbAcc) {
        m_dbAcc = dbAcc;
        mClock = new ClockItem();
    }

    /**
     * Compares only the cached value, so it returns true before CalNextTime has run (value 0) and
     * never for Long.MAX_VALUE.
     */
    public boolean CheckIsPassed() {
        long nowMillis = timeFun.getNowTimeMillis();    //获取毫秒时间戳
        if (mLNextTime < nowMillis)
            return true;
        return false;
    }

    /**
     * Returns false only for a null cursor. The order matters: FormatData builds the lists that
     * CalNextTime reads.
     */
    public boolean InitData(Cursor cur) {
        if (cur == null)
            return false;
        mstrStopTimes = "";
        //读数据
        ReadData(cur);

        //格式化数据
        FormatData();

        //根据当前时间计算下一次响铃时间
        CalNextTime();

        //获取闹钟的描述文字
        GetRemainTime();

        return true;
    }

    // 检查闹钟是否丢失
    public boolean CheckIsLost() {
        // Returns true when a ring time has gone by while run_state is still 0. As side effects it
        // may clear an expired delay of a repeating alarm without syncing, or mark a fully passed
        // single alarm as state 2 in memory and in the table.
        if (mClock.state == 2)                                    //该闹钟已被卸载，则不再检查丢失标志
            return false;
        Calendar now = timeFun.getNow();
        // A delay still in the future hides the alarm from the loss checks; an expired delay
        // counts as lost if the alarm was never stopped.
        if (CheckIsDelay() == true) {                             //如果是延时闹钟
            if (mDelayToTime.compareTo(now) > 0)
                return false;
                //闹钟延时到期了
            else if (mClock.run_state == 0)                       //如果一直没有停止过
                return true;
            else if (mClock.round_type != 0)                      //如果是多轮次闹钟，则清空延时
                ZeroDelay(false);
        }
        if (mClock.round_type != 0)                               //周期闹钟不会丢失
            return false;
        if (mClock.state != 0)                                    //不是正常闹钟，则不会丢失
            return false;

        // Only single alarms get past the round_type test above, and CheckIsAllPassed uses the
        // current time and the raw stop list.
        if (CheckIsAllPassed() == false)                            //还有未到的时间，则不丢失
            return false;

        if (mClock.run_state == 0)                             //如果丢失了，并且未停止过这个闹钟，表示响过,报警
            return (true);
        else                                                        //已丢失，并停止过，则将此闹钟状态设置为已卸载
        {
            // Setting state 2 here and in memory makes the first test return false on later calls;
            // no sync is started from this method.
            ContentValues val = new ContentValues();
            val.put("IsChanged", 1);
            val.put("LastEditUTC", timeFun.getNowUTC());
            val.put("state", 2);
            m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);
            mClock.state = 2;                                       //2：已卸载
        }

        return false;
    }

    //重新设置闹钟
    public void resetAlarm() {
        // The ID cast to int is the key used both to cancel and to register the system alarm, so
        // the two calls address the same alarm.
        if (mClock.run_state == 1)    //已暂停
        {
            baseFun.cancelAlarm((int) mClock.ID);
            return;
        }
        // Uses the cached value, so CalNextTime must have run after the latest change; 0 cancels
        // the alarm.
        long nextTime = GetNextTime();
        if (nextTime <= 0)
            baseFun.cancelAlarm((int) mClock.ID);
        else
            baseFun.setAlarm((int) mClock.ID, nextTime, mClock.clock_name);
    }

    //将Cur读取到数据成员中
    void ReadData(Cursor cur) {
        // A missing model is recreated before reading, so ReadData can be called on its own.
        if (mClock == null)
            mClock = new ClockItem();
        mClock.ReadToModel(cur);
    }

    //格式化数据，把数据中的时间戳和字符串转化为calendar格式，便于后续处理
    public void FormatData() {
        //延时到变量赋初始值
        mDelayToTime = null;
        // For repeating alarms an expired delay is dropped and written back without sync; single
        // alarms keep it so CheckIsLost can still see it.
        if (mClock.DelayToTime > 0) {                                //表示设置了延时时间
            mDelayToTime = timeFun.timestampToCalendar(mClock.DelayToTime);

            if (mClock.round_type != 0 &&
                    (mDelayToTime.compareTo(timeFun.getNow()) <= 0)) {    //如果不是单次闹钟，并且延时到期了,则直接恢复
                mDelayToTime = null;
                mClock.DelayToTime = 0;
                DelayToDB(null, false);
            }
        }

        //mListStopTime
        formatTimes();

        //有效期的起始和结束时间
        mValidityStart = baseFun.isStringEmpty(mClock.ValidStart) ? null : timeFun.String2Calendar(mClock.ValidStart);
        mValidityEnd = baseFun.isStringEmpty(mClock.ValidEnd) ? null : timeFun.String2Calendar(mClock.ValidEnd);

        if (mClock.round_type == 6)         //轮班闹钟
            InitShift();

        //URLs
        initUrls();
    }

    /**
     * urls is a '>'-separated list read in groups of four: title, description, address, picture.
     * Fields beyond the last full group are ignored, e.g. 9 fields give n = 2 and the ninth is
     * dropped.
     */
    public void initUrls() {
        mListUrl.clear();
        if (!baseFun.isStringEmpty(mClock.urls)) {
            List<String> fields = baseFun.decodeCString(mClock.urls, '>');
            int n = fields.size() / 4;
            for (int i = 0; i < n; i++) {
                urlItem item = new urlItem();
                item.urltitle = fields.get(i * 4 + 0);
                item.urldiscription = fields.get(i * 4 + 1);
                item.url = fields.get(i * 4 + 2);
                item.urlpic = fields.get(i * 4 + 3);
                mListUrl.add(item);
            }
        }
    }

    //将stop_date~stop_date7的时间格式化到mListStopTime列表中
    private void formatTimes() {
        //格式化stop_time的列表
        mListStopTime.clear();

        //计时闹钟和轮班闹钟不需要读这种格式
        if (mClock.round_type == 5 || mClock.round_type == 6)
            return;

        //将所有的stop时间加入StopTimes中
        if (!baseFun.isStringEmpty(mClock.stop_date))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date));
        // Empty fields are skipped rather than stored as null, so list positions need not match
        // field numbers; stop_date and stop_date2 alone give a two-entry list.
        if (!baseFun.isStringEmpty(mClock.stop_date1))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date1));
        if (!baseFun.isStringEmpty(mClock.stop_date2))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date2));
        if (!baseFun.isStringEmpty(mClock.stop_date3))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date3));
        if (!baseFun.isStringEmpty(mClock.stop_date4))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date4));
        if (!baseFun.isStringEmpty(mClock.stop_date5))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date5));
        if (!baseFun.isStringEmpty(mClock.stop_date6))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date6));
        if (!baseFun.isStringEmpty(mClock.stop_date7))
            mListStopTime.add(timeFun.String2Calendar(mClock.stop_date7));

    }

    /**
     * The first comma field is the cycle start date, taken at midnight; each later field is one
     * day, either "rest" or one or two times joined by '-', where a missing or "未设置" second time
     * gives null. For example three day fields such as a two-time day, "rest" and a one-time day
     * give miShiftDays = 3 with nulls in the rest slot.
     */
    void InitShift() {
        List<String> list = baseFun.decodeCString(mClock.shift_format, ',');
        miShiftDays = list.size() - 1;
        mShiftStart = timeFun.String2Calendar(list.get(0) + " 00:00:00");

        mShiftDt1.clear();
        mShiftDt2.clear();
        for (int i = 0; i < miShiftDays; i++) {
            String s = list.get(i + 1);
            if (s.equals("rest")) {
                mShiftDt1.add(null);
                mShiftDt2.add(null);
            } else {
                List<String> list2 = baseFun.decodeCString(s, '-');
                // The fixed date only lets the time part parse; CheckShiftRemain and GetStopTime
                // read hour, minute and second alone.
                mShiftDt1.add(i, timeFun.String2Calendar("2018-01-01 " + list2.get(0)));

                if (list2.size() == 2 && !list2.get(1).equals("未设置"))
                    mShiftDt2.add(i, timeFun.String2Calendar("2018-01-01 " + list2.get(1)));
                else
                    mShiftDt2.add(i, null);
            }
        }
    }

    //获取下一次响铃时间
    public long GetNextTime() {
        // Returns the cached value without recalculating it.
        return mLNextTime;
    }

    //根据现在时间计算下一次响铃时间
    public void CalNextTime() {
        // A delay that is still in the future overrides every other rule and ends the calculation.
        long nextTime = 0L;
        Calendar now = timeFun.getNow();            //当前时间
        if (CheckIsDelay() && mDelayToTime.compareTo(now) > 0) {    //首先考虑是否是延时时间
            mLNextTime = mDelayToTime.getTimeInMillis();
            return;
        }

        // An active skip moves the search start to SkipTime, so any ring before it is passed over.
        if ((mClock.SkipTime > 0) && ((mClock.SkipTime - now.getTimeInMillis()) > 0))       //如果设置了跳过的话，那么检查时以跳过日期为准
            now.setTimeInMillis(mClock.SkipTime);

        //循环判断下一次闹钟，最多寻找15个，超过此数字则认为无效
        int tryCount = 15;
        // Each pass feeds the found time back as the new search start, so a rejected candidate
        // moves the search forward; after 15 rejections the alarm counts as having no valid time.
        boolean bvalid = false;
        while (tryCount > 0) {
            // When CalNextTimeTrue finds nothing it returns 0, and the search start becomes the
            // epoch. A single alarm then passes the validity check (state 2) and cannot jump, so
            // mLNextTime ends as 0, which the display treats as expired.
            nextTime = CalNextTimeTrue(now);                //取下一次闹钟的时间戳
            now.setTimeInMillis(nextTime);
            int iState = GetValidState(now);            //判断该次闹钟是否在有效期内，得到一个状态
            if (iState == 0 || iState == 2)            //无需任何改变
            {
                if (CheckNeedJump(now) == false) {    //如果不需要跳过
                    bvalid = true;
                    break;
                }
                //跳到明天再次循环
                now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                        now.get(Calendar.DATE), 0, 0, 0);
                now.add(Calendar.DATE, 1);
            } else if (iState == 1)                        //跳到有效期开始的地方，然后重新计算下个闹钟
            {
                // State 1 means the candidate lies outside the validity window; the search
                // restarts from the window start returned here.
                now = GetNextValidTime(now);
            } else if (iState == 3)                        //直接返回无效
                break;

            tryCount--;
        }

        //没有找到有效时间则置为最大值
        if (bvalid == false) {
            // Long.MAX_VALUE marks "no valid time"; GetRemainTime, GetDaysNum and CheckIsPassed
            // test for it.
            mLNextTime = Long.MAX_VALUE;
        } else {
            mLNextTime = nextTime;
        }
        return;
    }

    /**
     * Returns the earliest time at or after now at which the validity rules allow a ring; single
     * alarms pass through unchanged.
     */
    Calendar GetNextValidTime(Calendar now) {
        Calendar ret = now;

        if (mClock.round_type == 0)           //单次闹钟
            return ret;

        // Date window: only a ValidStart later than now moves the result; an end date is handled
        // by GetValidState returning 3.
        if (mClock.ValidState == 0) {    //每年、每月、每天格式
            if (!baseFun.isStringEmpty(mClock.ValidStart)) {
                Calendar t = timeFun.String2Calendar(mClock.ValidStart);
                if (t.compareTo(now) > 0)
                    ret = timeFun.String2Calendar(mClock.ValidStart);
            }
        } else {
            // Time-of-day window: now's clock time is placed on the start date and compared with
            // the start and end values. For example, with a 09:00 to 18:00 window, now at 20:00
            // gives tomorrow 09:00 and now at 07:00 gives today 09:00.
            Calendar start = timeFun.String2Calendar(mClock.ValidStart);
            Calendar end = timeFun.String2Calendar(mClock.ValidEnd);
            Calendar startT = timeFun.getCalendar(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            if (startT.compareTo(start) < 0) {    //小于开始，跳到当天开始时间
                return timeFun.getCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
            } else if (startT.compareTo(end) > 0)        //大于结束，则跳到明天开始时间
            {
                ret = timeFun.getCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
                ret.add(Calendar.DATE, 1);
            }
        }

        return ret;
    }

    /**
     * Returns true when this candidate day must be skipped for holiday or weekend rules;
     * CalNextTime then restarts from the following midnight.
     */
    boolean CheckNeedJump(Calendar now) {
        if (mClock.jumpType == 0)    //不跳转直接返回
            return false;

        //判断该闹钟类型是否支持节假日跳转,0:不跳转 1：节假日不响  2周末不响。3节假日、周末都不响 4只有节假日响
        if (CheckTypeCanJump(mClock.round_type) == false)
            return false;

        // A CheckHoliday result of 1 skips types 1 and 3; types 3 and 4 test the weekday only when
        // the result is 0, and type 4 also skips on a result of 2.
        if (mClock.jumpType == 1)        //节假日不响
        {
            int x = timeFun.CheckHoliday(now);
            if (1 == x)
                return true;
        } else if (mClock.jumpType == 2)    //周末不响
        {
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                return true;
        } else if (mClock.jumpType == 3)    //周末、节假日不响
        {
            int x = timeFun.CheckHoliday(now);
            if (1 == x)
                return true;
            if (x == 0 && (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY))
                return true;
        } else if (mClock.jumpType == 4)    //只有节假日响
        {
            int x = timeFun.CheckHoliday(now);
            if (2 == x)
                return true;
            if (x == 0 && now.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && now.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
                return true;
        }

        return false;
    }

    /**
     * Returns the first candidate time in milliseconds at or after origin for the round type,
     * ignoring validity and jump rules, or 0 when none is found. The local now is scratch space:
     * CheckIsHMSPassed writes a stop time into it and each case then moves it to the target date.
     */
    private long CalNextTimeTrue(Calendar origin) {
        long nextTime = 0;
        Calendar now = timeFun.getNow();

        switch (mClock.round_type) {
            case 0: {                //单次
                // The first entry not earlier than origin in list order wins, so the result relies
                // on the order of the stop_date fields.
                for (int i = 0; i < mListStopTime.size(); i++) {
                    if (mListStopTime.get(i).compareTo(origin) < 0)
                        continue;
                    nextTime = mListStopTime.get(i).getTimeInMillis();
                    break;
                }
            }
            break;
            case 1: {                    //多次
                // For example, with stops 07:00 and 19:00 and origin at 20:00, every stop has
                // passed, now holds 07:00 and the date becomes origin's day plus one.
                boolean bNext = CheckIsHMSPassed(now, origin);
                now.set(origin.get(Calendar.YEAR),
                        origin.get(Calendar.MONTH),
                        origin.get(Calendar.DATE));
                if (bNext)
                    now.add(Calendar.DATE, 1);

                nextTime = now.getTimeInMillis();
            }
            break;
            case 2: {                    //每周
                // round_days holds DAY_OF_WEEK numbers (1 = Sunday to 7 = Saturday); the text sort
                // orders them correctly because each is one digit.
                boolean bNext = CheckIsHMSPassed(now, origin);
                int w = origin.get(Calendar.DAY_OF_WEEK);
                List<String> list = baseFun.decodeCString(mClock.round_days, ',');
                Collections.sort(list);
                // The smallest day is the fallback when no day remains this week, which makes the
                // offset wrap into next week.
                int nNextDay = Integer.parseInt(list.get(0));
                for (int i = 0; i < list.size(); i++) {
                    int x = Integer.parseInt(list.get(i));
                    if (bNext == true) {
                        if (x > w) {
                            nNextDay = x;
                            break;
                        }
                    } else {
                        if (x >= w) {
                            nNextDay = x;
                            break;
                        }
                    }
                }
                // For example, days {2, 6} with origin on a Saturday (w = 7) find no day at or
                // after 7, take 2, and get offset 7 - 7 + 2 = 2, which is Monday.
                int iOffset = 0;
                if (nNextDay == w && list.size() == 1) //只有这一天，下一次响要么是今天，要么是下周（今天已响）
                {
                    if (bNext)        //过了，今天不算。
                        iOffset = 7;
                } else {
                    iOffset = nNextDay >= w ? (nNextDay - w) : (7 - w + nNextDay);
                }
                now.set(origin.get(Calendar.YEAR), origin.get(Calendar.MONTH), origin.get(Calendar.DATE));
                now.add(Calendar.DATE, iOffset);
                // Once the date leaves origin's day, the time is reset to the first stop time,
                // because CheckIsHMSPassed may have chosen a later stop that only applied to
                // origin's day.
                CheckIsToday(now, origin);
                nextTime = now.getTimeInMillis();
            }
            break;
            case 3: {                    //每月
                boolean bNext = CheckIsHMSPassed(now, origin);
                // Lunar mode: nDate is origin's lunar day and dateNum the length of its lunar
                // month; listed days longer than the month are passed over.
                if (mClock.bCalendarType == 1) {
                    ChineseCalendar cnDate = new ChineseCalendar(origin);
                    int nDate = cnDate.get(ChineseCalendar.CHINESE_DATE);        //803：农历日
                    int dateNum = ChineseCalendar.daysInChineseMonth(cnDate.get(ChineseCalendar.CHINESE_YEAR), cnDate.get(ChineseCalendar.CHINESE_MONTH));    //801：农历年，802：农历月
                    List<String> list = baseFun.decodeCString(mClock.round_days, ',');
                    int nNextDay = Integer.parseInt(list.get(0));                //每次响闹的日子
                    for (int i = 0; i < list.size(); i++) {
                        int x = Integer.parseInt(list.get(i));
                        if (bNext) {
                            if (x > nDate && x <= dateNum) {
                                nNextDay = x;
                                break;
                            }
                        } else {
                            if (x >= nDate && x <= dateNum) {
                                nNextDay = x;
                                break;
                            }
                        }
                    }

                    //测试闹钟下一次是否在本月了
                    if ((nNextDay > nDate || (!bNext && nNextDay == nDate)) && nNextDay <= dateNum) {                    //下次闹钟在本月
                        // The lunar day is set on the calendar, and the matching Gregorian date is
                        // then copied into now.
                        cnDate.set(ChineseCalendar.CHINESE_DATE, nNextDay);
                        // Calendar.YEAR, MONTH and DATE read the Gregorian date, so the lunar day is
                        // copied onto now as a Gregorian date.
                        now.set(cnDate.get(Calendar.YEAR), cnDate.get(Calendar.MONTH), cnDate.get(Calendar.DATE));
                    } else                                                        //下次闹钟跨到其他月份，不只一个月
                    {
                        // Math.abs turns a negative month value into its month number before
                        // stepping forward.
                        int tYear = cnDate.get(ChineseCalendar.CHINESE_YEAR);
                        int tMonth = Math.abs(cnDate.get(ChineseCalendar.CHINESE_MONTH)); //闰月之后是同号的下一个月
                        // Steps up to 12 lunar months until one is long enough for nNextDay, for
                        // example skipping a 29-day month when the day is 30.
                        for (int i = 0; i < 12; i++) {
                            if (tMonth == 12) {
                                tYear++;
                                tMonth = 1;
                            } else {
                                tMonth++;
                            }
                            if (nNextDay <= ChineseCalendar.daysInChineseMonth(tYear, tMonth)) break;
                        }

                        ChineseCalendar tCalendar = new ChineseCalendar(true, tYear, tMonth, nNextDay);
                        now.set(tCalendar.get(Calendar.YEAR), tCalendar.get(Calendar.MONTH), tCalendar.get(Calendar.DATE));
                    }
                } else {
                    // Gregorian mode follows the same scan. For example, round_days "1,15,31" with
                    // origin on day 20 of a 30-day month finds no usable day, keeps 1, and goes to
                    // the cross-month branch.
                    int nDate = origin.get(Calendar.DATE);
                    int dateNum = timeFun.GetDaysOfMonth(origin.get(Calendar.YEAR), origin.get(Calendar.MONTH));
                    List<String> list = baseFun.decodeCString(mClock.round_days, ',');
                    int nNextDay = Integer.parseInt(list.get(0));                //每次响闹的日子
                    for (int i = 0; i < list.size(); i++) {
                        int x = Integer.parseInt(list.get(i));
                        if (bNext) {
                            if (x > nDate && x <= dateNum) {
                                nNextDay = x;
                                break;
                            }
                        } else {
                            if (x >= nDate && x <= dateNum) {
                                nNextDay = x;
                                break;
                            }
                        }
                    }
                    //测试闹钟下一次是否在本月了
                    if ((nNextDay > nDate || (!bNext && nNextDay == nDate)) && nNextDay <= dateNum) {        //下次闹钟在本月
                        now.set(origin.get(Calendar.YEAR), origin.get(Calendar.MONTH), nNextDay);
                    } else {                            //下次闹钟跨到其他月份，不只一个月
                        // Steps month by month, up to 12 times, until a month has at least
                        // nNextDay days, then sets that date with the time already in now.
                        int tYear = origin.get(Calendar.YEAR);
                        int tMonth = origin.get(Calendar.MONTH);
                        for (int i = 0; i < 12; i++) {
                            if (tMonth == 12) {
                                tYear++;
                                tMonth = 1;
                            } else {
                                tMonth++;
                            }
                            if (nNextDay <= timeFun.GetDaysOfMonth(tYear, tMonth)) break;
                        }
                        now.set(tYear, tMonth, nNextDay);
                    }
                }
                CheckIsToday(now, origin);
                nextTime = now.getTimeInMillis();
            }
            break;
            case 4:                        //每年
            {
                // The returned flag is unused here; the call only loads a stop time's hour, minute
                // and second into now.
                CheckIsHMSPassed(now, origin);

                if (mClock.bCalendarType == 1) {
                    ChineseCalendar lunar = timeFun.getNowCN();
                    boolean bFound = false;
                    for (int i = 0; i < 10; i++)            //最多向后查找10个农历年
                    {
                        // The lunar search starts from the current lunar year, not origin's, and
                        // looks at most 10 years ahead, skipping years whose month is too short
                        // for every_day.
                        int nLunarYear = lunar.get(ChineseCalendar.CHINESE_YEAR) + i;    //801：农历年
                        if (mClock.every_day > ChineseCalendar.daysInChineseMonth(nLunarYear, mClock.every_month))
                            continue;
                        ChineseCalendar cDate = new ChineseCalendar(true, nLunarYear, mClock.every_month, mClock.every_day);
                        cDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        cDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                        cDate.set(Calendar.SECOND, now.get(Calendar.SECOND));
                        if (cDate.compareTo(origin) >= 0) {
                            now.set(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DATE));
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound)
                        return 0L;
                } else {
                    // every_month is one-based, hence the minus one; a date already behind origin
                    // moves to next year.
                    now.set(origin.get(Calendar.YEAR), mClock.every_month - 1, mClock.every_day);
                    if (now.compareTo(origin) < 0)
                        now.set(origin.get(Calendar.YEAR) + 1, mClock.every_month - 1, mClock.every_day);
                }
                CheckIsToday(now, origin);
                nextTime = now.getTimeInMillis();
            }
            break;
            case 5: {                //计时闹钟
                {
                    // The interval is in seconds: for example, interval_Miniter 5 and interval_sec
                    // 30 give 330.
                    long intervalSec = mClock.interval_sec + mClock.interval_Miniter * 60;
                    long baseTime;
                    if (mClock.interval_begin_Type == 0)        //表示此类型是指定日期的
                        baseTime = mClock.start_time;
                    else if (mClock.interval_begin_Type == 1)    //表示系统启动开始计时
                        baseTime = timeFun.getBootTime();            //系统启动时间
                    else if (mClock.interval_begin_Type == 2)    //表示程序启动开始计时
                    {
                        //如果程序没被打开过，则取当前时间
                        if (MainActivity.mainActivity == null)
                            baseTime = timeFun.getNow().getTimeInMillis();
                        else
                            baseTime = MainActivity.mAppStartTime.getTimeInMillis();
                    } else
                        baseTime = 0;
                    // Rings fall at baseTime + k * intervalSec seconds. Example: a 300 s period
                    // with origin 1234 s after baseTime leaves 1234 % 300 = 34, so the ring is 266
                    // s after origin. An exact multiple rings at origin itself. intervalSec must be
                    // positive because it is the modulo divisor.
                    long elapsedSec = (origin.getTimeInMillis() - baseTime) / 1000;
                    // An origin at or before the base time rings one full interval after the base.
                    // Elapsed time is truncated to whole seconds.
                    if (elapsedSec <= 0)
                        nextTime = baseTime + intervalSec * 1000;
                    else {
                        long remainderSec = elapsedSec % intervalSec;
                        if (remainderSec == 0)
                            nextTime = origin.getTimeInMillis();
                        else {
                            nextTime = origin.getTimeInMillis() + (intervalSec - remainderSec) * 1000;
                        }
                    }
                }
            }
            break;
            case 6: {                //轮班
                // Shift alarms ignore mListStopTime entirely and use the per-day shift tables.
                nextTime = CheckShiftRemain(origin);
            }
            break;
        }

        return nextTime;
    }

    /**
     * Only applies when there is more than one stop time and now's date differs from origin's.
     */
    private void CheckIsToday(Calendar now, Calendar origin) {
        if ((now.get(Calendar.DATE) != origin.get(Calendar.DATE)
                || now.get(Calendar.MONTH) != origin.get(Calendar.MONTH)
                || now.get(Calendar.YEAR) != origin.get(Calendar.YEAR))
                &&
                mListStopTime.size() > 1) {
            now.set(Calendar.HOUR_OF_DAY, mListStopTime.get(0).get(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, mListStopTime.get(0).get(Calendar.MINUTE));
            now.set(Calendar.SECOND, mListStopTime.get(0).get(Calendar.SECOND));
        }
    }

    /**
     * Returns true when every stop time on origin's day is earlier than origin, with now set to
     * the first stop time; otherwise now gets the first stop not yet passed. A time equal to
     * origin counts as not passed.
     */
    boolean CheckIsHMSPassed(Calendar now, Calendar origin) {
        //没有任何stop时间，则是存在问题的
        if (mListStopTime.size() <= 0) {
            //增加通知，让用户修改该闹钟
            if (MainActivity.mainActivity != null) {
                // With no stop times a message carrying the alarm id and name goes to the main
                // handler, sent only while the main activity exists; now is left untouched and
                // true is returned.
                Message m = new Message();
                m.what = 14;
                Bundle b = new Bundle();
                b.putLong("id", mClock.ID);
                b.putString("name", mClock.clock_name);
                m.setData(b);
                MainActivity.mMainhandler.sendMessage(m);
            }

            return true;
        }

        //计算当天下一次响铃时间
        now.setTimeInMillis(mListStopTime.get(0).getTimeInMillis());
        // Each stop's clock time is placed on origin's date for the comparison, while now receives
        // the stop's full timestamp; callers replace the date afterwards.
        Calendar temp = timeFun.getNow();
        for (int i = 0; i < mListStopTime.size(); i++) {
            temp.set(origin.get(Calendar.YEAR), origin.get(Calendar.MONTH),
                    origin.get(Calendar.DAY_OF_MONTH),
                    mListStopTime.get(i).get(Calendar.HOUR_OF_DAY),
                    mListStopTime.get(i).get(Calendar.MINUTE),
                    mListStopTime.get(i).get(Calendar.SECOND));
            if (temp.compareTo(origin) >= 0)//条件成立，说明stop i 未过,是下一次即将马上唤醒
            {
                now.setTimeInMillis(mListStopTime.get(i).getTimeInMillis());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first shift time after origin, or 0 when the cycle has no working day. Dates are
     * set as day-of-month plus an offset, which the default lenient Calendar rolls into later
     * months.
     */
    long CheckShiftRemain(Calendar origin) {
        Calendar now = timeFun.getNow();

        //next代表时间一直为0时0分，计算时只计算天数
        Calendar next = timeFun.getNow();
        // Day-level start, later given each shift slot's time.
        next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH), origin.get(Calendar.DATE), 0, 0, 0);
        next.set(Calendar.MILLISECOND, 0);

        //计算相差秒数
        long d = (origin.getTimeInMillis() - mShiftStart.getTimeInMillis()) / 1000;
        // For example, with the cycle starting at midnight nine days before origin and miShiftDays
        // = 4, 9 % 4 = 1, so origin falls on cycle day 1.
        if (d > 0) {                                    //当前是mShiftStart之后的时间
            //确定在一轮中的第n天
            int n = (int) ((d / (24 * 3600)) % miShiftDays);

            //从当天到本轮结束
            for (int i = n; i < miShiftDays; i++) {
                // Both slots of each remaining day are tried, and only a time strictly after
                // origin is accepted.
                if (mShiftDt1.get(i) != null) {                //先判断有第一段时间
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i - n,
                            mShiftDt1.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt1.get(i).get(Calendar.MINUTE),
                            mShiftDt1.get(i).get(Calendar.SECOND));
                    if (next.compareTo(origin) > 0)
                        return next.getTimeInMillis();
                }
                if (mShiftDt2.get(i) != null) {                //再判断有第二段时间
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i - n,
                            mShiftDt2.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt2.get(i).get(Calendar.MINUTE),
                            mShiftDt2.get(i).get(Calendar.SECOND));
                    if (next.compareTo(origin) > 0)
                        return next.getTimeInMillis();
                }
            }

            //下一轮从头到尾，挨天判断
            int iCount = miShiftDays - n;
            // iCount is the number of days from origin to the start of the next cycle; the first
            // working day of that cycle gives the result, using its first slot when present.
            for (int i = 0; i < miShiftDays; i++) {
                if (mShiftDt1.get(i) != null) {        //先判断第一段时间
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i + iCount,
                            mShiftDt1.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt1.get(i).get(Calendar.MINUTE),
                            mShiftDt1.get(i).get(Calendar.SECOND));
                    return next.getTimeInMillis();
                } else if (mShiftDt2.get(i) != null) {
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i + iCount,
                            mShiftDt2.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt2.get(i).get(Calendar.MINUTE),
                            mShiftDt2.get(i).get(Calendar.SECOND));
                    return next.getTimeInMillis();
                }
            }

        } else                                    //当前是mShiftStart之前的时间
        {
            //距开始日期的天数
            d = (mShiftStart.getTimeInMillis() - next.getTimeInMillis()) / 1000;
            // Before the cycle start, n whole days separate origin's midnight from the start, and
            // the first working day counted from the start is returned.
            int n = (int) (d / (24 * 3600));

            //从开始日期起，挨天判断
            for (int i = 0; i < miShiftDays; i++) {
                if (mShiftDt1.get(i) != null) {        //先判断有第一段时间
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i + n,
                            mShiftDt1.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt1.get(i).get(Calendar.MINUTE),
                            mShiftDt1.get(i).get(Calendar.SECOND));
                    return next.getTimeInMillis();
                } else if (mShiftDt2.get(i) != null) {
                    next.set((origin.get(Calendar.YEAR)), origin.get(Calendar.MONTH),
                            origin.get(Calendar.DATE) + i + n,
                            mShiftDt2.get(i).get(Calendar.HOUR_OF_DAY),
                            mShiftDt2.get(i).get(Calendar.MINUTE),
                            mShiftDt2.get(i).get(Calendar.SECOND));
                    return next.getTimeInMillis();
                }
            }

        }

        // Reached only when every day in the cycle is a rest day.
        return 0L;
    }

    //获取距离下次响铃剩余秒数
    public long GetRemainSec() {
        // Negative once the cached time has gone by; Long.MAX_VALUE yields a very large count.
        long remainSec;
        if (mLNextTime <= 0)
            remainSec = 0;
        else
            remainSec = (mLNextTime - timeFun.getNowTimeMillis()) / 1000;
        return remainSec;
    }

    //获取距离下次响铃剩余天数(下次响铃日期减去今天日期）
    public long GetDaysNumInt() {
        //取当前时间
        Calendar now = timeFun.getNow();

        //时分秒归零
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Counts calendar days from today's midnight, e.g. a ring tomorrow at 07:00 is 31 hours
        // away and floors to 1. Without a cached time the last stop time is used, so a passed
        // single alarm gives a negative count, and an empty list gives 0.
        long targetTime;
        if (mLNextTime <= 0)
            if (mListStopTime.size() <= 0)
                return 0;
            else
                targetTime = mListStopTime.get(mListStopTime.size() - 1).getTimeInMillis();
        else
            targetTime = mLNextTime;

        return (long) Math.floor((targetTime - now.getTimeInMillis()) / (24 * 3600 * 1000.0));
    }

    //判断时间是否是当前有效期内
    int GetValidState(Calendar a) {
        // Returns 0 with no window, 1 when the candidate lies outside the window (move to its
        // start), 2 when it is allowed and 3 when past the end date; single alarms always get 2.
        if (mClock.round_type == 0)           //单次闹钟
            return 2;

        if (mClock.ValidState == 0)    //每年、每月、每天格式
        {
            if (mValidityStart == null && mValidityEnd == null)
                return 0;
            // A delayed alarm is always allowed, but only after the no-window case, which still
            // returns 0.
            if (CheckIsDelay())
                return 2;

            if (mValidityEnd != null && a.compareTo(mValidityEnd) > 0)
                return 3;
            if (mValidityStart != null && mValidityStart.compareTo(a) > 0)
                return 1;
        } else                                //每天具体几时几分格式,每天都要处理时分秒
        {
            // The time-of-day branch never returns 3 and reads both validity bounds directly.
            if (CheckIsDelay())
                return 2;
            // The candidate's clock time is placed on the start date so that only time of day is
            // compared against the window.
            Calendar startT = Calendar.getInstance();
            startT.set(mValidityStart.get(Calendar.YEAR), mValidityStart.get(Calendar.MONTH), mValidityStart.get(Calendar.DATE),
                    a.get(Calendar.HOUR_OF_DAY), a.get(Calendar.MINUTE), a.get(Calendar.SECOND));
            if (startT.compareTo(mValidityStart) < 0 || startT.compareTo(mValidityEnd) > 0)
                return 1;
        }
        return 2;
    }

    //判断是否是延时闹钟
    public boolean CheckIsDelay() {
        if (mDelayToTime == null)
            return false;
        return true;
    }

    //设置延时到...,如果为null，则清零延时
    public boolean DelayToDB(Calendar t, boolean bSync) {
        // Updates the model first; with bSync the time is recalculated and the system alarm reset
        // before the table write, and without it the cached mLNextTime is left as it was.
        mDelayToTime = t;
        if (mDelayToTime == null)                    //表示不是延期闹钟
            mClock.DelayToTime = 0;
        else
            mClock.DelayToTime = mDelayToTime.getTimeInMillis();

        mClock.LastEditUTC = timeFun.getNowUTC();

        if (bSync) {
            CalNextTime();                    //重新计算闹钟
            resetAlarm();                        //重设闹钟
        }

        ContentValues val = new ContentValues();
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        val.put("DelayToTime", (t == null) ? 0 : t.getTimeInMillis());
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);
        if (bSync)
            m_dbAcc.mSync.StartSync();

        return true;
    }

    //如果有延时闹钟，则清空延时
    public void ZeroDelay(boolean bSync) {
        // Does nothing when there is no delay, so no table write or sync happens in that case.
        if (CheckIsDelay()) {
            mDelayToTime = null;
            DelayToDB(null, bSync);
        }
    }

    //设置run_state
    public boolean SetRunState(int iState) {
        // Writes the state and always starts sync, but neither recalculates nor calls resetAlarm,
        // so the registered alarm stays as it was until resetAlarm runs.
        mClock.run_state = iState;
        mClock.LastEditUTC = timeFun.getNowUTC();

        ContentValues val = new ContentValues();
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        val.put("run_state", iState);
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);

        m_dbAcc.mSync.StartSync();

        return true;
    }

    //判断是否该闹钟是否过期。只针对单次闹钟
    public boolean CheckIsAllPassed() {
        // Repeating alarms are never treated as passed; a single alarm with no stop times counts
        // as all passed.
        if (mClock.round_type != 0) {
            return false;
        }
        Calendar next = timeFun.getNow();
        for (int i = 0; i < mListStopTime.size(); i++) {
            if (mListStopTime.get(i).compareTo(next) >= 0) {
                return false;
            }
        }
        return true;
    }

    //将闹钟设置为已过期
    public boolean SetInvalidate(boolean bStartSync) {
        // Changes only the table: mClock.state and mDelayToTime in memory stay as they were.
        ContentValues val = new ContentValues();
        val.put("state", 2);
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        val.put("DelayToTime", 0);
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);
        if (bStartSync)
            m_dbAcc.mSync.StartSync();

        return true;
    }

    //给出循环铃设置后描述文字
    public static String getRindDescrip(Context context, int ring_count, String mp3_file) {
        // When the global music setting is on, its ring time and sound replace the passed
        // arguments.
        SharedPreferences spf = context.getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);

        //判断是全局还是个性
        boolean b = spf.getBoolean("global_music_state", false);
        String s0 = "";
        if (b == true) {
            ring_count = spf.getInt("global_warm_sec", 60);
            mp3_file = spf.getString("global_warm_voice", "默认铃声");
            s0 = "全局铃声 ";
        } else                    //从数据中取对应值
            s0 = "";

        //循环时间解释
        String s1;
        // For example, 90 gives "响铃1分钟30秒" and 120 gives "响铃2分钟"; -1 and 0 have fixed texts.
        if (ring_count == -1)
            s1 = "静音震动2分钟";
        else if (ring_count == 0)
            s1 = "持续响铃";
        else if (ring_count < 60)
            s1 = "响铃" + ring_count + "秒";
        else if (ring_count % 60 == 0)
            s1 = "响铃" + ring_count / 60 + "分钟";
        else
            s1 = "响铃" + ring_count / 60 + "分钟" + ring_count % 60 + "秒";

        //铃声文件
        String s2 = baseFun.musicPath2Name(mp3_file);

        return s0 + s1 + s2;
    }

    /**
     * Restarts a timer alarm from now while keeping the gap between start_time and the first stop
     * time: a 10:00 start with a 10:30 stop, restarted at 14:00, stops at 14:30. The first stop
     * time must exist.
     */
    public void ReTiming() {
        if (mClock.clock_type != 5)
            return;

        long span = mListStopTime.get(0).getTimeInMillis() - mClock.start_time;
        mClock.start_time = timeFun.getNowTimeMillis();
        mListStopTime.get(0).setTimeInMillis(mClock.start_time + span);

        // Resuming and reactivating here, before the table write and CalNextTime, lets the new
        // time be registered rather than cancelled as paused.
        mClock.run_state = 0;
        mClock.state = 0;
        //更新数据库，主要是start_time和停止日期
        ContentValues val = new ContentValues();
        val.put("state", mClock.state);
        val.put("start_time", mClock.start_time);
        val.put("stop_date", timeFun.Calendar2String(mListStopTime.get(0), true));
        val.put("run_state", 0);
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        val.put("DelayToTime", 0);        //延时一并清空
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);
        // Recalculation follows the table write, and resetAlarm uses the new cached time.
        CalNextTime();        //重新计算闹钟
        resetAlarm();        //重设闹钟

        m_dbAcc.mSync.StartSync();        //同步至其他环境
    }

    //获取距离下次响铃剩余时间
    //显示给用户看，毫秒去掉，以分钟结束
    public String GetRemainTime() {
        //比较
        if (this.mClock.run_state == 1)    //已暂停
            return ("已暂停");

        // Paused state is checked before any time. Then 0 means expired, and Long.MAX_VALUE
        // without a delay means no valid time.
        if (mLNextTime <= 0)
            return "已到期";

        if (!CheckIsDelay() && mLNextTime == Long.MAX_VALUE)
            return "已过有效期，可在PC端修改";

        //相差毫秒数
        long diffMillis = mLNextTime - timeFun.getNowTimeMillis();

        // Truncation means 59.9 seconds counts as under a minute.
        long diffSec = diffMillis / 1000;    //毫秒数转换为秒
        // Example: 125 minutes left gives diffMin = 125, shown as "2小时5分钟后响铃". From 1440
        // minutes on, the day text is used.
        long diffMin = diffSec / 60;

        if (diffMillis <= 0)
            return ("已到期");
        else if (diffSec < 60)
            return ("1分钟内响铃");

            //判断一小时内的情况，即判断是否超过60
        else if (diffMin < 60)
            return (diffMin + "分钟后响铃");

            //判断一天内的情况，即判断是否超过60*24
        else if (diffMin < 60 * 24) {
            long h = diffMin / 60;
            long m = diffMin % 60;

            return (h + "小时" + m + "分钟后响铃");
        } else {
            // From one day on, the text comes from GetDaysNum's day words such as "明天".
            return GetDaysNum() + "响铃";
        }
    }

    //获取距离下次响铃剩余时间(供列表使用）
    //显示给用户看，毫秒去掉，以分钟结束
    private String GetRemainTimeForHtml() {
        //比较
        if (this.mClock.run_state == 1)    //已暂停
            return ("已暂停");

        // Same thresholds as GetRemainTime, with the numbers wrapped in red font tags; the day
        // case also adds the clock time.
        if (mLNextTime <= 0)
            return "已到期";
        else if (!CheckIsDelay() && mLNextTime == Long.MAX_VALUE)
            return "<font color='red'>已过有效期，可在PC端修改</font>";

        //相差毫秒数
        long diffMillis = mLNextTime - timeFun.getNowTimeMillis();

        long diffSec = diffMillis / 1000;    //毫秒数转换为秒
        long diffMin = diffSec / 60;

        if (diffMillis <= 0)
            return ("已到期");
        else if (diffSec < 60)
            return ("<font color='red'>1</font> 分钟内响铃");

            //判断一小时内的情况，即判断是否超过60
        else if (diffMin < 60)
            return ("<font color='red'>" + diffMin + "</font> 分钟后响铃");

            //判断一天内的情况，即判断是否超过60*24
        else if (diffMin < 60 * 24) {
            long h = diffMin / 60;
            long m = diffMin % 60;

            return ("<font color='red'>" + h + "</font> 小时<font color='red'> " + m + "</font> 分钟后响铃");
        } else {
            return GetDaysNum() + this.GetToTime() + "响铃";
        }
    }

    /**
     * Running alarms get grey tags and a red skip mark; paused ones get the same text without
     * markup. The jump tag is left out when its name is empty.
     */
    public String getStrForShow() {
        if (mClock.run_state == 0)
            return "[<font color='#4e4f51'>" + base.getRoudName(mClock.round_type) + "</font>] "
                    + ((baseFun.isStringEmpty(base.getJumpName(mClock.jumpType, false))) ? "" : ("[<font color='#4e4f51'>" + base.getJumpName(mClock.jumpType, false) + "</font>]"))
                    + ((mClock.SkipTime > timeFun.getNowTimeMillis()) ? "<font color='red'>已跳</font>" : "")
                    + mClock.clock_name;
        else
            return "[" + base.getRoudName(mClock.round_type) + "] "
                    + ((baseFun.isStringEmpty(base.getJumpName(mClock.jumpType, false))) ? "" : ("[" + base.getJumpName(mClock.jumpType, false) + "]"))
                    + ((mClock.SkipTime > timeFun.getNowTimeMillis()) ? "已跳" : "")
                    + mClock.clock_name;
    }

    /**
     * A delay adds a prefix before the markup is turned into displayable text.
     */
    public CharSequence GetRemainTimeHtml() {
        String s1 = GetRemainTimeForHtml();
        if (CheckIsDelay())
            s1 = "已延时，" + s1;
        return (baseFun.String2Html(s1));
    }

    //获取响铃时间
    public String GetToTime() {
        // Without a cached time the last stop time is shown instead, and "未知" is returned when
        // there is none.
        Calendar c2 = timeFun.getNow();
        if (mLNextTime > 0)
            c2.setTimeInMillis(mLNextTime);
        else {
            if (this.mListStopTime.size() <= 0)
                return "未知";
            c2 = this.mListStopTime.get(mListStopTime.size() - 1);
        }

        return timeFun.Calendar2HHMMString(c2);
    }

    //获取距离现在天数、已或即将响铃
    public String GetDaysNum() {
        // Long.MAX_VALUE without a delay means the search found nothing, so no day count is shown.
        if (!CheckIsDelay() && mLNextTime == Long.MAX_VALUE) {
            return "失效";
        }

        long days = GetDaysNumInt();

        // For example, -5 gives "5天前" and 4 gives "4天后".
        if (days < -2) {
            return -days + "天前";
        } else if (days == -2)
            return "前天";
        else if (days == -1)
            return "昨天";
        else if (days == 0)
            return "今天";
        else if (days == 1)
            return "明天";
        else if (days == 2)
            return "后天";
        else
            return days + "天后";
    }

    //获取所有停止时间
    public String GetAllTimes() {
        // Times are joined with "、"; the trailing separator is removed, and an empty list gives an
        // empty string.
        StringBuilder b = new StringBuilder();
        for (Calendar e : mListStopTime) {
            b.append(timeFun.Calendar2HHMMString(e));
            b.append("、");
        }
        if (b.length() > 1)
            b.deleteCharAt(b.length() - 1);
        return b.toString();
    }

    //根据闹钟格式获取停止时间字符串
    public String GetStopTime() {
        // The cached text is reused until InitData clears it, so it is built once per load.
        if (!mstrStopTimes.equals(""))
            return mstrStopTimes;

        //停止日期
        StringBuilder b = new StringBuilder();

        //先放上轮次名称
        b.append(base.getRoudName(mClock.round_type));
        b.append(" ");

        switch (mClock.round_type) {
            case 0:                            //单次
                // arrCal is indexed by bCalendarType; the single case reads the first stop time,
                // so the list must be non-empty.
                b.append(base.arrCal[mClock.bCalendarType]);
                b.append(" ");
                if (mClock.bCalendarType == 0) {
                    b.append(timeFun.Calendar2String(mListStopTime.get(0), false));
                } else {
                    ChineseCalendar cDate = timeFun.getNowCN();
                    cDate.setTimeInMillis(mListStopTime.get(0).getTimeInMillis());
                    b.append(cDate.getChineseDateString());
                }
                b.append(" ");
                b.append(GetAllTimes());
                break;
            case 1:                            //多次
                b.append(GetAllTimes());
                break;
            case 2:                            //每周
                b.append(baseFun.weeksToName(mClock.round_days));
                b.append(" ");
                b.append(GetAllTimes());
                break;
            case 3:                        //每月
                b.append(base.arrCal[mClock.bCalendarType]);
                b.append(" ");
                b.append(mClock.round_days);
                b.append(" ");
                b.append(GetAllTimes());
                break;
            case 4:                            //每年
                if (mClock.bCalendarType == 0) {
                    b.append(mClock.every_month);
                    b.append("月");
                    b.append(mClock.every_day);
                    b.append("日");
                } else {
                    b.append(ChineseCalendar.getChineseMonthName(mClock.every_month));
                    b.append(ChineseCalendar.getChineseDayName(mClock.every_day));
                }
                b.append(" ");
                b.append(GetAllTimes());
                break;
            case 5:                    //计时
                b.append(timeFun.Second2YMD((mClock.interval_Miniter * 60) + mClock.interval_sec));
                break;
            case 6:                        //轮班
                // Each day of the cycle is listed on a new line, either as "休息" or with one or two
                // bracketed times.
                b.append(String.format(" 每轮%d天 开始日期:%s ", miShiftDays, timeFun.Calendar2String(mShiftStart, false)));
                for (int i = 0; i < miShiftDays; i++) {
                    b.append(String.format("\r\n第%d天", i + 1));
                    if (mShiftDt1.get(i) == null && mShiftDt2.get(i) == null)
                        b.append("休息");
                    else {
                        b.append(String.format("[%s", timeFun.Calendar2HHMMString(mShiftDt1.get(i))));
                        if (mShiftDt2.get(i) != null)
                            b.append(String.format(",%s", timeFun.Calendar2HHMMString(mShiftDt2.get(i))));
                        b.append("] ");
                    }
                }
                break;
        }

        mstrStopTimes = b.toString();
        return mstrStopTimes;
    }

    //判断闹钟是否已经被跳过
    public boolean CheckIsSkiped() {
        // A SkipTime in the future means a skip is active; 0 always reads as not skipped.
        if (mClock.SkipTime < timeFun.getNowTimeMillis())        //SkipTime为毫秒时间戳
            return false;
        return true;
    }

    //判断闹钟是否可以被跳过
    public boolean CheckCanSkip(boolean bToday) {
        //如果是延时闹钟，则直接返回不能被跳过
        if (CheckIsDelay())
            return false;
        //单次闹钟不能跳过
        if (mClock.round_type == 0)
            return false;
        //已跳过的也不用
        if (CheckIsSkiped())
            return false;
        //已暂停的不能跳过
        if (mClock.run_state == 1)
            return false;

        // A ring on another calendar day can be skipped only when bToday is false and it is less
        // than 8 hours away: at 22:00, a ring at 05:59 qualifies but one at 06:00 does not.
        Calendar now = timeFun.getNow();

        Calendar c2 = timeFun.getNow();
        c2.setTimeInMillis(mLNextTime);
        if (now.get(Calendar.YEAR) != c2.get(Calendar.YEAR) ||
                now.get(Calendar.MONTH) != c2.get(Calendar.MONTH) ||
                now.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
            //设置了今日才可以跳过，并且不是今天的则不能跳过
            if (bToday == true)
                return false;

            //如果下次响铃的时间和当前时间超过8小时，也不能被跳过
            long diffMillis = c2.getTimeInMillis() - now.getTimeInMillis();
            if ((diffMillis / 1000) >= (8 * 60 * 60))
                return false;
        }

        return true;
    }

    //跳过闹钟
    public boolean Skip(int iMode) {
        //如果是延时闹钟，则直接返回不能被跳过
        if (CheckIsDelay())
            return false;

        // Mode 0 puts SkipTime 10 seconds after the cached ring, and mode 1 at the end of that
        // day; CalNextTime then starts its search from SkipTime. Any other mode returns false with
        // no change.
        Calendar c2 = timeFun.timestampToCalendar(mLNextTime);        //mLNextTime是毫秒时间戳
        if (iMode == 0)                            //只跳10秒
            c2.add(Calendar.SECOND, 10);
        else if (iMode == 1)                    //跳今天所有的
        {
            c2.set(Calendar.HOUR_OF_DAY, 23);
            c2.set(Calendar.MINUTE, 59);
            c2.set(Calendar.SECOND, 59);
        } else
            return false;

        //更新数据库
        ContentValues val = new ContentValues();
        // The table is written before the model changes, and the recalculation, alarm reset and
        // list refresh then use the new SkipTime.
        val.put("SkipTime", c2.getTimeInMillis());
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);

        //以跳过时间重新计算下次响铃时间
        mClock.SkipTime = c2.getTimeInMillis();
        CalNextTime();        //重新计算闹钟
        resetAlarm();        //重设闹钟
        if (MainActivity.mainActivity != null)
            MainActivity.mMainhandler.sendEmptyMessage(11);        //更新列表
        m_dbAcc.mSync.StartSync();        //同步至其他环境

        return true;
    }

    //取消跳过
    public boolean CancelSkip() {
        //如果本来就没有跳过。则不作处理
        if (mClock.SkipTime <= 0)
            return true;

        //更新数据库
        ContentValues val = new ContentValues();
        // Returns true at once when no skip is stored; otherwise SkipTime is cleared in the table
        // and the model, then the time is recalculated, the alarm reset and sync started.
        val.put("SkipTime", 0);
        val.put("IsChanged", 1);
        val.put("LastEditUTC", timeFun.getNowUTC());
        m_dbAcc.mDbTool.updataData("tb_clocks", val, "ID=" + mClock.ID);

        //清除跳过时间后重新计算下次响铃时间
        mClock.SkipTime = 0;
        CalNextTime();        //重新计算闹钟
        resetAlarm();        //重设闹钟
        if (MainActivity.mainActivity != null)
            MainActivity.mMainhandler.sendEmptyMessage(11);        //更新列表
        m_dbAcc.mSync.StartSync();        //同步至其他环境

        return true;
    }

    //判断该闹钟是否允许跳转
    boolean CheckTypeCanJump(int iType) {
        // Only round types 1, 2 and 5 honour holiday or weekend rules; CheckNeedJump returns false
        // for any other type.
        if (iType == 1 || iType == 2 || iType == 5)
            return true;
        return false;
    }

}
