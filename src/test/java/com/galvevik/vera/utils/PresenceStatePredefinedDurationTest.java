/*
 * Exercises PresenceStatePredefinedDuration, which maps a presence path and a slot from 0 to 3 to
 * an offset in milliseconds from now, a label and a visibility. Some slots are fixed lengths.
 * Others end at a clock time, so those checks read the current time and assert ranges rather than
 * exact values.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four preset durations the presence dialog offers for each state: their ends, labels and which show. */
@RunWith(RobolectricTestRunner.class)
public class PresenceStatePredefinedDurationTest {

    /**
     * Full presence paths in the platform's form; which presets exist depends on the path.
     */
    private static final String LUNCH = "$professionalActivity$notAtDesk$lunch";
    private static final String WORKING = "$professionalActivity$atDesk$working";
    private static final String AWAY = "$personalActivity$away";
    private static final String SICK = "$personalActivity$sick";
    private static final String HOLIDAYS = "$personalActivity$holidays";

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void plainDurationsAreMinutesAndHours() {
        assertEquals(1_800_000, PresenceStatePredefinedDuration.getOffset(LUNCH, 0));
        assertEquals(2_700_000, PresenceStatePredefinedDuration.getOffset(LUNCH, 1));
        // Lunch slots grow with the index: 30 min, 45 min, and 2 h at slot 3.
        assertEquals(7_200_000, PresenceStatePredefinedDuration.getOffset(LUNCH, 3));
        assertEquals("For 30 minutes", PresenceStatePredefinedDuration.getLabel(context, LUNCH, 0));
        assertEquals("For 1 hour", PresenceStatePredefinedDuration.getLabel(context, LUNCH, 2));
        // Slot 2 differs by state: one hour for lunch, four hours for away.
        assertEquals("For 4 hours", PresenceStatePredefinedDuration.getLabel(context, AWAY, 2));
    }

    @Test
    public void clockEndsFallOnTheHourOrTheNextWorkingMorning() {
        long now = System.currentTimeMillis();
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(now + PresenceStatePredefinedDuration.getOffset(WORKING, 2));
        assertEquals(0, end.get(Calendar.MINUTE));
        long ahead = end.getTimeInMillis() - now;
        // The end falls on the hour, a little over half an hour to two hours ahead.
        assertTrue(ahead > 29 * 60_000 && ahead <= 120 * 60_000);
        String until = PresenceStatePredefinedDuration.getLabel(context, WORKING, 2);
        assertTrue(until, until.matches("Until \\d+:00"));
        // Only the digits are kept: "Until 14:00" gives 1400, and /100 gives 14. The %24 turns a
        // "24:00" label into hour 0.
        assertEquals(end.get(Calendar.HOUR_OF_DAY), Integer.parseInt(until.replaceAll("\\D", "")) / 100 % 24);

        end.setTimeInMillis(now + PresenceStatePredefinedDuration.getOffset(SICK, 0));
        // A sick preset ends at 08:00 on a weekday within four days, for example from a Friday
        // evening to Monday morning.
        assertEquals(8, end.get(Calendar.HOUR_OF_DAY));
        int day = end.get(Calendar.DAY_OF_WEEK);
        assertTrue(day != Calendar.SATURDAY && day != Calendar.SUNDAY);
        assertTrue(end.getTimeInMillis() > now && end.getTimeInMillis() - now < 4 * 86_400_000L);
    }

    @Test
    public void onlyOfferedSlotsShow() {
        assertEquals(View.VISIBLE, PresenceStatePredefinedDuration.getVisibility(SICK, 0));
        // Sick offers slot 0 only.
        assertEquals(View.GONE, PresenceStatePredefinedDuration.getVisibility(SICK, 1));
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(View.GONE, PresenceStatePredefinedDuration.getVisibility(HOLIDAYS, slot));
            assertEquals(View.VISIBLE, PresenceStatePredefinedDuration.getVisibility(AWAY, slot));
        }
        // Holidays shows no slot, and its first offset is 0.
        assertEquals(0, PresenceStatePredefinedDuration.getOffset(HOLIDAYS, 0));
    }
}
