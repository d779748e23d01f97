/*
 * Runs the talking clock. onStartCommand reads the intent's id and either checks the stored
 * switches and announces the current half hour, or asks the shared database access to sync. All
 * speech goes through the one TextToSpeech created in onCreate. Until onInit reports success, Tray
 * keeps its sentence in mStrWaiting and onInit speaks it then, so an announcement asked for during
 * start-up is still heard. Bound clients reach the instance through MyBinder and call Tray and
 * StopMusic directly.
 */
package com.valnerex.www.mjaclock.telltime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.valnerex.www.mjaclock.activity.MainActivity;
import com.valnerex.www.mjaclock.fun.timeFun;

import java.util.Calendar;
import java.util.Locale;

/**
 * Talking clock. TellTimeReceiver starts it with bprocess and id: id 1 announces the half hour
 * just reached if it is switched on, id 2 is the hourly sync. The receiver has already armed the
 * next tick. TellTimeSetting binds it to preview a slot. It speaks with TextToSpeech.
 */
public class telltimeService extends Service implements TextToSpeech.OnInitListener {
    private MyBinder binder = new MyBinder();
    private TextToSpeech mTts = null;
    /**
     * Set only in onInit on success; if the engine fails to start it stays false and Tray just
     * keeps overwriting mStrWaiting.
     */
    private boolean mbTtsReady = false;
    private String mStrWaiting = null;   // 语音引擎就绪前要读的内容

    /**
     * Returned from onBind; getService hands the bound client this instance, so previews run in
     * the same engine as the timed announcements.
     */
    public class MyBinder extends Binder {
        public telltimeService getService() {
            return telltimeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTts = new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS)
            return;
        mTts.setLanguage(Locale.CHINA);
        mbTtsReady = true;
        if (mStrWaiting != null) {
            // Only the latest waiting sentence survives, because every Tray before readiness
            // overwrites mStrWaiting.
            Speak(mStrWaiting);
            mStrWaiting = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without bprocess does nothing beyond the base call.
        if (intent != null && intent.getBooleanExtra("bprocess", false)) {
            switch (intent.getIntExtra("id", 0)) {
                case 1:
                    TellNow();
                    break;
                case 2:
                    if (MainActivity.m_dbAcc != null)
                        MainActivity.m_dbAcc.mSync.StartSync();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        mTts.shutdown();
        super.onDestroy();
    }

    /**
     * Announces the current half hour if the talking clock and that slot are on. The defaults are
     * those TellTimeSetting shows.
     */
    private void TellNow() {
        SharedPreferences spData = getSharedPreferences("sp_mjaclock", Context.MODE_PRIVATE);
        if (!spData.getBoolean("is_telltime_open", true))
            return;
        Calendar cal = timeFun.getNow();
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        // The minute is cut down to its half-hour slot, e.g. 14:47 gives 30 and the preference key
        // "14:30".
        int nMin = cal.get(Calendar.MINUTE) < 30 ? 0 : 30;
        // Used when the slot was never stored: whole hours 8 to 12 and 14 to 21 are on, every
        // half-past slot is off; e.g. 13:00 is off and 20:00 is on.
        boolean bDefIsOpen = nMin == 0 && ((nHour >= 8 && nHour <= 12) || (nHour >= 14 && nHour <= 21));
        String time = String.format("%02d:%02d", nHour, nMin);
        if (spData.getBoolean(time, bDefIsOpen))
            Tray(time);
    }

    /**
     * Speaks the time "HH:mm" now, e.g. "08:30" as "现在时间8点30分".
     */
    public void Tray(String time) {
        // Expects the "HH:mm" form TellNow builds: hour from characters 0-1, minute from 3-4, so
        // "08:30" gives 8 and 30.
        int nHour = Integer.parseInt(time.substring(0, 2));
        int nMin = Integer.parseInt(time.substring(3, 5));
        // A zero minute ends the sentence with 整 instead of a minute count.
        String text = "现在时间" + nHour + "点" + (nMin == 0 ? "整" : nMin + "分");
        if (mbTtsReady)
            Speak(text);
        else
            mStrWaiting = text;
    }

    public void StopMusic() {
        // Clearing the waiting sentence first stops onInit from speaking it later while the engine
        // is still starting.
        mStrWaiting = null;
        if (mbTtsReady)
            mTts.stop();
    }

    private void Speak(String text) {
        try {
            // QUEUE_FLUSH drops whatever is still being spoken, so a new announcement or preview
            // replaces the previous one.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
