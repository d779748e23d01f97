/*
 * Schedules and cancels the exact RTC_WAKEUP alarms that fire TellTimeReceiver: id 1 for the next
 * half or whole hour, id 2 for one hour ahead. Each alarm uses its id as both request code and
 * "id" extra, so the two never replace each other. Scheduling again with FLAG_UPDATE_CURRENT
 * replaces the pending alarm of that id.
 */
package com.valnerex.www.mjaclock.telltime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnerex.www.mjaclock.fun.timeFun;

import java.util.Calendar;

public class telltimeFun {
    /**
     * 关闭整点报时
     */
    public static void closeTell(Context context,int id){
        // Rebuilds the same PendingIntent in order to cancel it; PendingIntent matching ignores
        // extras, so the request code selects which alarm is cancelled.
        Intent intent = new Intent(context, TellTimeReceiver.class);
        intent.putExtra("id",id);
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pi);
    }

    //设置下一次的广播 下次时间为半点或整点
    public static void setNext(Context context){
        // Rounds up to the next :30 or :00 with seconds at zero: 10:12 gives 10:30, 10:45 gives
        // 11:00, and 23:50 gives 00:00 with nDay + 1 passed to timeFun.getCalendar.
        Calendar cal = timeFun.getNow();
        int nYear = cal.get(Calendar.YEAR);
        int nMon = cal.get(Calendar.MONTH);
        int nDay = cal.get(Calendar.DAY_OF_MONTH);
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        int nMin = cal.get(Calendar.MINUTE);
        int nSec = 0;
        int addDay = 0;
        if(nMin < 30){ //设置为30分钟
            nMin = 30;
        }else{
            nMin = 0;
            nHour++;
            if(nHour == 24){
                nHour = 0;
                //明天
                addDay = 1;
            }
        }

        cal = timeFun.getCalendar(nYear,nMon,nDay + addDay,nHour,nMin,nSec); //下一次的时间

        Intent intent = new Intent(context, TellTimeReceiver.class);
        intent.putExtra("id",1);
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set may be deferred by the system, so setExact keeps the alarm on time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            manager.setExact(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pi);
        }else{
            manager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pi);
        }
    }
    public static void setNextSync(Context context){
        Calendar cal = timeFun.getNow();
        // Exactly one hour after now, keeping the current minutes and seconds.
        cal.add(Calendar.HOUR,1);

        Intent intent = new Intent(context, TellTimeReceiver.class);
        intent.putExtra("id",2);
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            manager.setExact(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pi);
        }else{
            manager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pi);
        }
    }
}
