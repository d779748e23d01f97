/*
 * Checks the talking clock's 48-slot grid and the half-hour tick. Tapping the current slot must
 * speak it as a preview, and the scheduled tick must start the service, which speaks the same text
 * and sets the next tick. slotNow picks a slot far enough from its end that the tick still belongs
 * to it, and spoken builds the text expected for that slot. engineReady fires the init callback by
 * hand on the newest TextToSpeech, so it must be called right after the service owning that engine
 * is created.
 */
package com.valnerex.www.mjaclock.jobs;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.valnerex.www.mjaclock.R;
import com.valnerex.www.mjaclock.RingTest;
import com.valnerex.www.mjaclock.telltime.TellTimeSetting;
import com.valnerex.www.mjaclock.telltime.telltimeService;
import com.valnerex.www.mjaclock.telltime.telltimeitem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The talking clock's slot grid with its preview, and the half-hour tick that speaks. */
public class TalkingClockJobTest extends RingTest {
    /** The half-hour slot now ("HH:mm"), waiting out the last seconds before the next one. */
    public static String slotNow() throws InterruptedException {
        Calendar c = Calendar.getInstance();
        // Milliseconds into the current half hour: at 10:47:12.300 it is 17*60000 + 12000 + 300 =
        // 1032300.
        long into = (c.get(Calendar.MINUTE) % 30) * 60000L + c.get(Calendar.SECOND) * 1000L + c.get(Calendar.MILLISECOND);
        // Within the last 5 seconds of a slot, the method sleeps until 100 ms into the next one,
        // so the slot cannot change before the tick fires.
        if (into > 1800000 - 5000) {
            Thread.sleep(1800000 - into + 100);
            c = Calendar.getInstance();
        }
        // Minutes are floored to 00 or 30, giving the slot's start.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) < 30 ? 0 : 30);
    }

    public static String spoken(String slot) {
        int h = Integer.parseInt(slot.substring(0, 2));
        // parseInt drops the leading zero, so 07:30 gives 7 followed by the half-hour suffix.
        return "现在时间" + h + "点" + (slot.endsWith("00") ? "整" : "30分");
    }

    /** The speech engine of the service created last comes ready (Robolectric's never reports it). */
    public static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void previewSlotAndTickSpeaks() throws Exception {
        serve(telltimeService.class);
        // The preview engine is the last one created, which comes from the service serve set up,
        // so this must follow serve.
        TextToSpeech preview = engineReady();
        String slot = slotNow();
        startMain(false);
        TellTimeSetting setting = fromMePage(R.id.layout_telltime, TellTimeSetting.class);
        GridView grid = setting.findViewById(R.id.gview_telltime);
        ListAdapter cells = grid.getAdapter();
        // One cell per half hour of the day.
        assertEquals(48, cells.getCount());
        // Cell index is hour*2, plus 1 for :30, so 07:30 is cell 15.
        int i = Integer.parseInt(slot.substring(0, 2)) * 2 + (slot.endsWith("30") ? 1 : 0);
        // Tapping a slot on speaks it as a preview (one on by default is tapped off first).
        if (((telltimeitem) cells.getItem(i)).bIsOpen) grid.performItemClick(cells.getView(i, null, grid), i, i);
        grid.performItemClick(cells.getView(i, null, grid), i, i);
        idle();
        assertEquals(spoken(slot), shadowOf(preview).getLastSpokenText());

        // The tick MainActivity set for the half hour starts the service, which speaks the time.
        shadowOf(app()).clearStartedServices();
        // Sending the PendingIntent of tick id 1 runs its receiver, which must start the service
        // with bprocess set.
        alarm(null, 1).operation.send();
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertTrue(started.getBooleanExtra("bprocess", false));
        // The service is built by hand from the started intent, since the shadow only records the
        // start.
        Robolectric.buildService(telltimeService.class, started).create().startCommand(0, 1);
        // The service creates a new engine, so engineReady is called again for it.
        assertEquals(spoken(slot), shadowOf(engineReady()).getLastSpokenText());
        // and the next tick is set for the next half hour.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, slot.endsWith("00") ? 30 : 60);
        next.set(Calendar.SECOND, 0);
        // Compared in whole seconds, since milliseconds are not set on next.
        assertEquals(next.getTimeInMillis() / 1000, alarm(null, 1).triggerAtTime / 1000);
    }
}
