/*
 * Provides static name tables indexed by stored type codes, lists of holidays and of make-up
 * working days as yyyy-MM-dd strings, and small lookups that turn an out-of-range code into a
 * blank or default name instead of throwing.
 */
package com.valnerex.www.mjaclock.fun;

//公共的名称表和节假日数据，baseFun继承此类
public class base {
    //日历类型，下标为bCalendarType
    public static String[] arrCal = {"公历", "农历"};

    //循环类型，下标为round_type
    public static String[] arrRoundType = {"指定日期", "每天", "每周", "每月", "每年", "间隔时间", "倒班"};

    //限行类型，下标为warn_type
    public static String[] arrWarnType = {"周限号", "单双号"};

    //单双号，下标为warn_dan_shuang
    public static String[] arrDanShuang = {"单号限行", "双号限行"};

    //星期，下标为Calendar.DAY_OF_WEEK(1为周日)
    public static String[] g_arrWeeks2 = {"", "周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    //重要级别，下标为impLevel：0为默认，1最高，9最低；名称不能重复
    public static String[] g_arrImpLevelName = {"默认", "1级(最高)", "2级", "3级", "4级", "5级", "6级", "7级", "8级", "9级(最低)"};

    //法定节假日(放假日)，yyyy-MM-dd
    //2026年按国务院办公厅2025年11月4日的通知
    //2027年的放假调休安排尚未收录，暂只列法定假日本身：元旦1月1日，春节除夕至初三(2月5日至8日)，
    //清明4月5日，劳动节5月1日、2日，端午6月9日，中秋9月15日，国庆10月1日至3日；公布后应按通知补全
    public static String[] g_strHoliday = {
            "2026-01-01", "2026-01-02", "2026-01-03",
            "2026-02-15", "2026-02-16", "2026-02-17", "2026-02-18", "2026-02-19", "2026-02-20", "2026-02-21", "2026-02-22", "2026-02-23",
            "2026-04-04", "2026-04-05", "2026-04-06",
            "2026-05-01", "2026-05-02", "2026-05-03", "2026-05-04", "2026-05-05",
            "2026-06-19", "2026-06-20", "2026-06-21",
            "2026-09-25", "2026-09-26", "2026-09-27",
            "2026-10-01", "2026-10-02", "2026-10-03", "2026-10-04", "2026-10-05", "2026-10-06", "2026-10-07",
            "2027-01-01",
            "2027-02-05", "2027-02-06", "2027-02-07", "2027-02-08",
            "2027-04-05",
            "2027-05-01", "2027-05-02",
            "2027-06-09",
            "2027-09-15",
            "2027-10-01", "2027-10-02", "2027-10-03",
    };

    //调休上班日，yyyy-MM-dd(2027年待公布)
    public static String[] g_strBan = {
            "2026-01-04", "2026-02-14", "2026-02-28", "2026-05-09", "2026-09-20", "2026-10-10",
    };

    //循环类型名称，超出范围返回""
    public static String getRoudName(int roundType)
    {
        // With seven names, codes 0 to 6 are valid; 7 or -1 give an empty string.
        if (roundType < 0 || roundType >= arrRoundType.length)
            return "";
        return arrRoundType[roundType];
    }

    //跳过类型名称：full为编辑界面的完整名称，否则为列表标签(0不跳过时为"")
    public static String getJumpName(int jumpType, boolean full)
    {
        // The two arrays must keep the same length and order, because one index picks from either;
        // both are built again on every call.
        String[] arrFull = {"不跳过", "仅跳过节假日", "仅跳过周末", "法定工作日(自动跳过节假日和周末)", "法定休息日(自动跳过工作日)"};
        String[] arrShort = {"", "跳过节假日", "跳过周末", "法定工作日", "法定休息日"};
        // With five entries, codes 0 to 4 are valid; any other code gives an empty string in both
        // forms.
        if (jumpType < 0 || jumpType >= arrFull.length)
            return "";
        return full ? arrFull[jumpType] : arrShort[jumpType];
    }

    //重要级别名称，超出范围返回默认
    public static String getImplvName(int level)
    {
        // Unlike the other lookups, a bad level falls back to the name at index 0, so callers
        // always get a label they can show; 10 or -1 both give it.
        if (level < 0 || level >= g_arrImpLevelName.length)
            return g_arrImpLevelName[0];
        return g_arrImpLevelName[level];
    }
}
