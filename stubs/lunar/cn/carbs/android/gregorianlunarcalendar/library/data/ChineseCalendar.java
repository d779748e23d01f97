package cn.carbs.android.gregorianlunarcalendar.library.data;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Stand-in for the gregorianlunarcalendar library's ChineseCalendar, written for this project with
 * only the members the app calls. It is a Gregorian calendar whose fields 801, 802 and 803 read and
 * set the lunar year, month (negative for a leap month) and day. android.icu.util.ChineseCalendar
 * does the conversion, mended for the few month starts it puts a day off.
 */
public class ChineseCalendar extends GregorianCalendar {
    public static final int CHINESE_YEAR = 801;
    public static final int CHINESE_MONTH = 802;
    public static final int CHINESE_DATE = 803;

    // ICU's EXTENDED_YEAR less the lunar year as the app counts it (its Gregorian year at new year).
    private static final int YEAR_OFFSET = 2637;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long DAY = 24 * 3600 * 1000L;
    // Months whose new moon falls so near midnight, China time, that ICU's approximation puts the
    // first day on the wrong side: ICU's first day, then the true one (a day apart; from a precise
    // ephemeris, 1929-2099).
    private static final int[] ICU_STARTS = {19540204, 19540203, 19550223, 19550222, 19990118, 19990117,
            20120818, 20120817, 20181107, 20181108, 20270207, 20270206, 20300202, 20300203,
            20700313, 20700312, 20970807, 20970808};

    public ChineseCalendar(Calendar c) {
        setTimeInMillis(c.getTimeInMillis());
    }

    /**
     * Midnight of the lunar date y/m/d (m negative for a leap month), or of the Gregorian date y-m-d
     * (m from 1) when isChinese is false.
     */
    public ChineseCalendar(boolean isChinese, int y, int m, int d) {
        this(isChinese ? toGregorian(y, m, d) : new int[]{y, m - 1, d});
    }

    private ChineseCalendar(int[] ymd) {
        super(ymd[0], ymd[1], ymd[2]);
    }

    @Override
    public int get(int field) {
        if (field < CHINESE_YEAR || field > CHINESE_DATE)
            return super.get(field);
        return getLunar()[field - CHINESE_YEAR];
    }

    /**
     * For 801..803 the lunar field is replaced and the Gregorian date moves with it; the time of day
     * stays.
     */
    @Override
    public void set(int field, int value) {
        if (field < CHINESE_YEAR || field > CHINESE_DATE) {
            super.set(field, value);
            return;
        }
        int[] lunar = getLunar();
        lunar[field - CHINESE_YEAR] = value;
        int[] ymd = toGregorian(lunar[0], lunar[1], lunar[2]);
        super.set(YEAR, ymd[0]);
        super.set(MONTH, ymd[1]);
        super.set(DAY_OF_MONTH, ymd[2]);
        // All fields are recomputed now rather than on the next get().
        setTimeInMillis(getTimeInMillis());
    }

    /**
     * 29 or 30.
     */
    public static int daysInChineseMonth(int lunarYear, int lunarMonth) {
        android.icu.util.Calendar c = icuMonth(lunarYear, lunarMonth);
        long start = c.getTimeInMillis();
        long next = start + c.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH) * DAY;
        return (int) ((fixStart(next) - fixStart(start)) / DAY);
    }

    /**
     * 正月 … 腊月, 闰 before a leap month.
     */
    public static String getChineseMonthName(int lunarMonth) {
        return (lunarMonth < 0 ? "闰" : "") + "正二三四五六七八九十冬腊".charAt(Math.abs(lunarMonth) - 1) + "月";
    }

    /**
     * 初一 … 三十.
     */
    public static String getChineseDayName(int lunarDay) {
        int t = lunarDay / 10, u = lunarDay % 10;
        if (u == 0)
            return new String[]{"", "初十", "二十", "三十"}[t];
        return "初十廿三".charAt(t) + "" + "一二三四五六七八九".charAt(u - 1);
    }

    /**
     * e.g. 正月初一.
     */
    public String getChineseDateString() {
        int[] lunar = getLunar();
        return getChineseMonthName(lunar[1]) + getChineseDayName(lunar[2]);
    }

    /**
     * e.g. 农历正月初一.
     */
    public String toStringEx() {
        return "农历" + getChineseDateString();
    }

    /**
     * e.g. 农历2025年正月初一, or 2025年1月29日.
     */
    public String getDateString(boolean lunar) {
        if (lunar)
            return "农历" + get(CHINESE_YEAR) + "年" + getChineseDateString();
        return get(YEAR) + "年" + (get(MONTH) + 1) + "月" + get(DAY_OF_MONTH) + "日";
    }

    /**
     * yyyy-MM-dd.
     */
    public String getSimpleGregorianDateString() {
        return String.format("%04d-%02d-%02d", get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }

    // All conversions work on UTC midnights, so the local time zone plays no part.
    private int[] getLunar() {
        GregorianCalendar g = new GregorianCalendar(UTC);
        g.clear();
        g.set(get(YEAR), get(MONTH), get(DAY_OF_MONTH));
        return toLunar(g.getTimeInMillis());
    }

    // Lunar year, month and day of a day.
    private static int[] toLunar(long day) {
        if (fixStart(day + DAY) == day)     // a month starts today that ICU starts tomorrow
            return icuLunar(day + DAY);
        int[] lunar = icuLunar(day);
        long start = fixStart(day - (lunar[2] - 1) * DAY);
        if (start > day) {                  // ICU starts this month a day early: today ends the month before
            lunar = icuLunar(day - DAY);
            lunar[2]++;
        } else {
            lunar[2] = (int) ((day - start) / DAY) + 1;
        }
        return lunar;
    }

    private static int[] icuLunar(long day) {
        android.icu.util.Calendar c = new android.icu.util.ChineseCalendar(android.icu.util.TimeZone.GMT_ZONE);
        c.setTimeInMillis(day);
        int month = c.get(android.icu.util.Calendar.MONTH) + 1;
        return new int[]{c.get(android.icu.util.Calendar.EXTENDED_YEAR) - YEAR_OFFSET,
                c.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1 ? -month : month,
                c.get(android.icu.util.Calendar.DAY_OF_MONTH)};
    }

    // Gregorian year, month from 0 and day of a lunar date.
    private static int[] toGregorian(int y, int m, int d) {
        GregorianCalendar g = new GregorianCalendar(UTC);
        g.setTimeInMillis(fixStart(icuMonth(y, m).getTimeInMillis()) + (d - 1) * DAY);
        return new int[]{g.get(YEAR), g.get(MONTH), g.get(DAY_OF_MONTH)};
    }

    // ICU's first day of lunar month y/m; a leap month the year lacks is taken as the ordinary
    // month of that number.
    private static android.icu.util.Calendar icuMonth(int y, int m) {
        android.icu.util.Calendar c = new android.icu.util.ChineseCalendar(android.icu.util.TimeZone.GMT_ZONE);
        c.clear();
        c.set(android.icu.util.Calendar.EXTENDED_YEAR, y + YEAR_OFFSET);
        c.set(android.icu.util.Calendar.MONTH, Math.abs(m) - 1);
        c.set(android.icu.util.ChineseCalendar.IS_LEAP_MONTH, m < 0 ? 1 : 0);
        c.set(android.icu.util.Calendar.DAY_OF_MONTH, 1);
        if (m < 0 && c.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 0)
            return icuMonth(y, -m);
        return c;
    }

    // The true first day of a month that ICU starts on the given day.
    private static long fixStart(long start) {
        GregorianCalendar g = new GregorianCalendar(UTC);
        g.setTimeInMillis(start);
        int ymd = g.get(YEAR) * 10000 + (g.get(MONTH) + 1) * 100 + g.get(DAY_OF_MONTH);
        for (int i = 0; i < ICU_STARTS.length; i += 2) {
            if (ICU_STARTS[i] == ymd)
                return start + (ICU_STARTS[i + 1] - ymd) * DAY;
        }
        return start;
    }
}
