/*
 * Date and time helpers built around getNow, which returns a Calendar in the device's default zone
 * with Monday as the first day of the week. Many other methods start from that Calendar and
 * overwrite its fields, so their results keep that week rule and the current milliseconds. They
 * convert between epoch values, Calendar, Date and text in fixed yyyy-MM-dd and HH:mm:ss patterns,
 * and produce a lunar date through ChineseCalendar. CheckHoliday checks a date against the holiday
 * and work-day arrays held in base. Each call builds its own formatter.
 */
package com.valnerex.www.mjaclock.fun;

import android.os.SystemClock;

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class timeFun {

  //获取当前时间(utc秒数)
  public static long getNowUTC()
  {
      long   now=getNowTimeMillis();
      // Integer division drops the milliseconds, so 1,999 ms becomes 1 s.
      now=now/1000;
     return  now;
  }

    public static long  getNowTimeMillis()
    {
        Calendar  c=getNow();

        return c.getTimeInMillis();
    }

    public static Calendar  getNow()
    {
        Calendar  c=Calendar.getInstance();
        // Monday as the first weekday affects week-based fields and arithmetic on every Calendar
        // derived from here.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        return  c;
    }

    public static ChineseCalendar getNowCN()  //当前时间农历
    {
        Calendar c =getNow();

        ChineseCalendar  cn=new ChineseCalendar(c);


        return  cn;
    }

    public  static  Calendar timestampToCalendar(long stampUTC)
    {
        Calendar calendar = timeFun.getNow();
        // The value is applied as milliseconds since the epoch, so a seconds value such as
        // getNowUTC's must be multiplied by 1000 first.
        calendar.setTimeInMillis(stampUTC);

        return calendar;
    }









    //获取某个月的天数
    public static int GetDaysOfMonth(int YY,int month)
    {
        Calendar    calendar=getNow();
        // month is zero-based as in Calendar (0 is January), and day 1 keeps a current day of 31
        // from rolling into the next month before the maximum is read; month 1 of a leap year
        // gives 29.
        calendar.set(YY,month,1);
       return  calendar.getActualMaximum(Calendar.DATE);
    }

    public  static  Calendar String2Calendar(String Szdate)
    {
        Date date=StrToDate(Szdate);
        Calendar c=getNow();
        // An unparsable string leaves the current time in place, so callers cannot tell bad input
        // from now.
        if(date!=null)
            c.setTime(date);

        return  c;
    }

    public  static  String Calendar2HHMMString(Calendar newcalendar)
    {
        // HH is the 24-hour clock, so two in the afternoon prints as 14:00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(("HH:mm"));
        String newDate = simpleDateFormat.format(newcalendar.getTime());//long毫秒数转换成时间格式

        return  newDate;
    }

    public  static  String Calendar2TimeString(Calendar newcalendar)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(("HH:mm:ss"));
        String newDate = simpleDateFormat.format(newcalendar.getTime());//long毫秒数转换成时间格式
        return  newDate;
    }

    public  static  String Calendar2String(Calendar newcalendar,boolean bshowTime)
    {
        String szFormat="yyyy-MM-dd";
        // The date-only form yields a zero-padded year-month-day text, the exact form CheckHoliday
        // compares against.
        if(bshowTime) szFormat=szFormat+" HH:mm:ss";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat((szFormat));
        String newDate = simpleDateFormat.format(newcalendar.getTime());//long毫秒数转换成时间格式
        return  newDate;
    }


    public  static  String Calendar2String(ChineseCalendar newcalendar,boolean bshowTime)
    {
        // MONTH is shifted by one as for Calendar's zero-based months; every value is padded to at
        // least two digits, and a four-digit year prints unchanged.
        if(bshowTime) return String.format("%02d-%02d-%02d %02d:%02d:%02d",
                    newcalendar.get(Calendar.YEAR),
                    newcalendar.get(Calendar.MONTH)+1,
                    newcalendar.get(Calendar.DAY_OF_MONTH),
                    newcalendar.get(Calendar.HOUR_OF_DAY),
                    newcalendar.get(Calendar.MINUTE),
                    newcalendar.get(Calendar.SECOND));

        return String.format("%02d-%02d-%02d",
                    newcalendar.get(Calendar.YEAR),
                    newcalendar.get(Calendar.MONTH)+1,
                    newcalendar.get(Calendar.DAY_OF_MONTH));
    }

    public static Date StrToDate(String str) {

        // Parsing uses the default zone and SimpleDateFormat's default lenient mode, so day 30 of
        // month 02 rolls into March; a string without the time part fails and returns null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(str);
        } catch (Exception e) {
            return null;

        }
        return date;


    }

//按东八区时间解析日期字符串
    public static Date ConverToDateGMT8(String str)
    {
        try
        {
            DateFormat bjSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
            // The fixed GMT+08:00 zone makes 08:00:00 on a given day parse to midnight UTC of that
            // day, whatever the device zone.
            bjSdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

            return  bjSdf.parse(str) ;
        }
        catch (Exception  e)
        {
            return  null;
        }
    }

    public static String ConverDateToStringGMT8(java.util.Date utcDate)
    {
        try
        {
            DateFormat bjSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
            // An instant at midnight UTC prints with the time 08:00:00.
            bjSdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

            return  bjSdf.format(utcDate) ;
        }
        catch (Exception  e)
        {
            return  null;
        }
    }





//开机时间
    public static long getBootTime()
    {
        // elapsedRealtimeNanos counts from boot, including deep sleep; dividing by 1,000,000 gives
        // milliseconds, and subtracting that from the wall clock gives the boot instant, which
        // moves if the wall clock is changed.
        return System.currentTimeMillis() - android.os.SystemClock.elapsedRealtimeNanos() / 1000000;

    }

    public  static  Calendar getCalendar(int Year,int month,int day,int hour,int miniter,int second)
    {
        Calendar   calendar=getNow();
        // month is zero-based, and MILLISECOND is not set, so it keeps the current value from
        // getNow.
        calendar.set(Year, month, day, hour, miniter, second);
        return  calendar;
    }

//向当前日期增加秒数，得到由秒形成的新日期
    public static Calendar   AddSeconds(Calendar  start,long addSeconds)
    {
       // Splits the seconds into parts: 90061 gives 1 day, 1 hour, 1 minute and 1 second.
       long   days=addSeconds/(24*60*60);
       long   hours=(addSeconds%(24*60*60))/3600;
       long   miniters=(addSeconds%3600)/60;
       long   seconds=(addSeconds%60);
       // start is changed in place as well as returned, so the caller's Calendar moves too.
       start.add(Calendar.DAY_OF_YEAR,(int)days);
       start.add(Calendar.HOUR_OF_DAY,(int)hours);
       start.add(Calendar.MINUTE,(int)miniters);
       start.add(Calendar.SECOND,(int)seconds);
        return   start;
    }

//将秒转换成天一时一分一秒
    public static String Second2YMD(long addSeconds)
    {
        long   days=addSeconds/(24*60*60);
        long   hours=(addSeconds%(24*60*60))/3600;
        long   miniters=(addSeconds%3600)/60;
        long   seconds=(addSeconds%60);
        StringBuilder sb=new StringBuilder();
        // Zero parts are omitted, so 3660 gives 1时1分; 0 or any negative input yields an empty
        // string, because Java remainders keep the sign.
        if(days>0)
        {
            sb.append(days);
            sb.append("天");
        }
        if(hours>0)
        {
            sb.append(hours);
            sb.append("时");
        }
        if(miniters>0)
        {
            sb.append(miniters);
            sb.append("分");
        }
        if(seconds>0)
        {
            sb.append(seconds);
            sb.append("秒");
        }
        return sb.toString();
    }

    //检查是否节假日
    public  static  int CheckHoliday(Calendar cal)
    {
        // Holiday entries are checked first, so a date in both lists returns 1; 2 means it is
        // found only in g_strBan, and 0 means in neither.
        String  ydate=Calendar2String(cal,false);
        for(int i=0;i<base.g_strHoliday.length;i++)
        {
            if(base.g_strHoliday[i].equals(ydate))  return 1;
        }
        for(int i=0;i<base.g_strBan.length;i++)
        {
            if(base.g_strBan[i].equals(ydate))  return 2;
        }


        return  0;
    }

}
