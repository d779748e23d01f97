/*
 * Starts telltimeService once per tick with the bprocess extra and reads what the TextToSpeech
 * shadow last spoke, under different settings in the sp_mjaclock preferences. The key of the
 * current half-hour slot comes from TalkingClockJobTest.slotNow. Each slot's flag and the
 * is_telltime_open switch are toggled between ticks.
 */
package com.valnerex.www.mjaclock.telltime;

import android.content.Intent;
import android.content.SharedPreferences;

import com.valnerex.www.mjaclock.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.valnerex.www.mjaclock.jobs.TalkingClockJobTest.engineReady;
import static com.valnerex.www.mjaclock.jobs.TalkingClockJobTest.slotNow;
import static com.valnerex.www.mjaclock.jobs.TalkingClockJobTest.spoken;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** When the half-hour tick speaks: the talking clock on, and the slot on (or on by default). */
public class telltimeServiceTest extends AppTest {
    private static String tick() {
        Intent i = new Intent(app(), telltimeService.class).putExtra("bprocess", true).putExtra("id", 1);
        // Each tick builds and starts a fresh service instance, so only the preferences carry over
        // from one tick to the next.
        Robolectric.buildService(telltimeService.class, i).create().startCommand(0, 1);
        return shadowOf(engineReady()).getLastSpokenText();
    }

    @Test
    public void tickSpeaksOnlyWhenOn() throws Exception {
        String slot = slotNow();
        int h = Integer.parseInt(slot.substring(0, 2));
        // The slot's first two characters are the hour, and a slot ending in 00 is on the hour.
        // Only hours 8–12 and 14–21 on the hour are on by default, so 13:00 and every half hour
        // start off.
        boolean onByDefault = slot.endsWith("00") && (h >= 8 && h <= 12 || h >= 14 && h <= 21);
        SharedPreferences sp = app().getSharedPreferences("sp_mjaclock", 0);

        assertEquals(onByDefault ? spoken(slot) : null, tick());
        // Turning the slot off must silence it even when it is on by default.
        sp.edit().putBoolean(slot, false).commit();
        assertEquals(null, tick());
        // With the slot on but the talking clock off, nothing is spoken. Only the last tick, with
        // both on, speaks.
        sp.edit().putBoolean(slot, true).putBoolean("is_telltime_open", false).commit();
        assertEquals(null, tick());
        sp.edit().putBoolean("is_telltime_open", true).commit();
        assertEquals(spoken(slot), tick());
    }
}
