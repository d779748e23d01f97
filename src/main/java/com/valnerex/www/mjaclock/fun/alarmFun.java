/*
 * Alarm-side helpers. setNext reschedules a clock's next alarm on a background thread and then
 * notifies the main screen. showAlarmNotifictionIcon posts a high-priority notification for a
 * ringing clock: tapping it opens PlayAlarmActivity, and dismissing it broadcasts to
 * AlarmReceiver. The NotificationManager is fetched once and kept in a static field for later
 * calls. The notification id and both pending-intent request codes all come from the clock ID, so
 * a new alarm for the same clock replaces the earlier notification.
 */
package com.valnerex.www.mjaclock.fun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.activity.PlayAlarmActivity;
import com.valnerex.www.mjaclock.service.AlarmReceiver;

public class alarmFun {
    final static String ALARM_CHANNEL_ID = "mjaclock_channel_alarm";
    final static  String ALARM_CHANNEL_NAME = "闹铃";

    static NotificationManager mNotifyManager;
    public static boolean checkIsFullScreen(){
        return false;
    }

    /**
     * Waits two seconds off the calling thread before recomputing; an interrupt is printed and the
     * work still goes ahead. Message 11 is sent only while MainActivity.mainActivity is set.
     */
    public static void setNext(BaseClock bck)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if( bck!=null) {
                    bck.CalNextTime();
                    bck.resetAlarm();
                    if( MainActivity.mainActivity != null)
                        MainActivity.mMainhandler.sendEmptyMessage(11);
                }
            }
        }).start();
    }

    public static void showAlarmNotifictionIcon( Context context, BaseClock bc, boolean play_sound){
        if( bc == null) return;

        if( mNotifyManager == null)
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, and creating one again with an existing id is
        // harmless, so this runs on every call. On O and later the sound comes from the channel,
        // which is silent here, so setSound and the defaults below affect sound only on earlier
        // versions.
        if( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel( ALARM_CHANNEL_ID, ALARM_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights( false);
            channel.enableVibration( false);
            channel.setSound( null,null);

            mNotifyManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALARM_CHANNEL_ID);

        builder.setAutoCancel(true);
        //设置手机的通知icon
        builder.setSmallIcon(R.mipmap.alarm);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.alarm));
        if( play_sound)
            builder.setSound(Uri.parse("android.resource://com.valnerex.www.mjaclock/" + R.raw.alarm));

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setOngoing(false);

        builder.setContentText(bc.mClock.clock_name);
        builder.setContentTitle("美捷闹钟提醒您，时间到啦");
//点击通知打开PlayAlarmActivity
        Intent intent = new Intent(context, PlayAlarmActivity.class);
        intent.putExtra("id", bc.mClock.ID);
        intent.putExtra("from", "notify_click");

        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this clock so the new extras
        // are used.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int)bc.mClock.ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pIntent);

// 创建意图对象
        Intent notiCancelIntent = new Intent(context, AlarmReceiver.class);
        notiCancelIntent.setAction("alarm_notify_cancelled");
        notiCancelIntent.putExtra("id", (int) bc.mClock.ID);
        // Records when the notification was posted, so the receiver gets that moment when the user
        // dismisses it.
        notiCancelIntent.putExtra("alarmtime", timeFun.getNowTimeMillis());
        // FLAG_ONE_SHOT lets this dismiss broadcast fire at most once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)bc.mClock.ID, notiCancelIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setDeleteIntent(pendingIntent);

// 创建通知对象
        Notification notification = builder.build();
        // When silent, DEFAULT_ALL minus DEFAULT_SOUND keeps the default vibration and lights but
        // drops the default sound.
        notification.defaults = play_sound ? Notification.DEFAULT_ALL : Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;

//发送通知 id需要在应用内保持唯一
        mNotifyManager.notify((int)bc.mClock.ID, notification);
    }
}
