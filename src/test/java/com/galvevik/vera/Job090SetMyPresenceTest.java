/*
 * Sets four kinds of presence end through the duration dialogs of the presence screen: a preset
 * half hour for lunch, a permanent end for travel, a calendar-picked end for holiday, and the next
 * working day at 8:00 for sick and away. Each end is checked against the sticky Presence event on
 * the default EventBus. choose taps a state and returns the dialog of the fragment with the
 * presence tag. presence and current read the latest Presence. setUntilNextDay repeats the open,
 * choose, tap and check steps for the two next-day states. Each state is set from a newly opened
 * presence screen.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.core.models.Presence;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 90: at lunch for a preset half hour (the tile then shows the state and the time left), travelling
 * permanently, then on holiday until a day and time picked from the calendar; sick, then away, until
 * the next working day at 8:00.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job090SetMyPresenceTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void presetPermanentCalendarAndNextDayEndsAreSet() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");

        PresenceStateActivity screen = Job089SeeMyAvailabilityTest.openPresence(main);
        Dialog durations = choose(screen, R.id.lunch_button);
        Button halfHour = durations.findViewById(R.id.button_slot_1);
        assertEquals("For 30 minutes", halfHour.getText().toString());
        // The times just before the tap and just after the change bound the end. For a tap at t, a
        // 30-minute end must fall between t + 1,800,000 ms and the check time + 1,800,000 ms.
        long before = System.currentTimeMillis();
        halfHour.performClick();
        AppHost.waitFor("lunch", () -> current("$professionalActivity$notAtDesk$lunch"));
        long end = Long.parseLong(presence().getCurrent().endTimestamp);
        assertTrue(end >= before + 1800_000 && end <= System.currentTimeMillis() + 1800_000);
        // The presence screen closes after a choice, which is why the later steps open a new one
        // from the main screen.
        AppHost.waitFor("the screen closed", screen::isFinishing);

        // A new main screen is started so that its tile shows lunch; the later presence screens
        // are opened from it.
        MainActivity back = AppHost.open(MainActivity.class, new android.content.Intent(main, MainActivity.class));
        TextView tile = back.findViewById(R.id.current_availability_text);
        // Only the prefix up to " (" is checked; the text after it, the time left, is not
        // compared.
        AppHost.waitFor("the tile", () -> tile.getText().toString().startsWith(back.getString(R.string.text_presenceState_LUNCH) + " ("));

        screen = Job089SeeMyAvailabilityTest.openPresence(back);
        choose(screen, R.id.travel_button).findViewById(R.id.button_permanent).performClick();
        // A permanent state is checked by an end timestamp of the string "0".
        AppHost.waitFor("travelling", () -> current("$professionalActivity$notAtDesk$travelling") && "0".equals(presence().getCurrent().endTimestamp));

        screen = Job089SeeMyAvailabilityTest.openPresence(back);
        choose(screen, R.id.vacation_button).findViewById(R.id.button_use_calendar).performClick();
        // The target is three days from now. Only its date goes into the date picker; the time
        // comes from the time picker.
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 3);
        // The calendar button opens a date picker. Confirming it opens a time picker, and the idle
        // in between lets that second dialog be shown before it is fetched as the latest one.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("on holiday", () -> current("$personalActivity$holidays"));
        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(Long.parseLong(presence().getCurrent().endTimestamp));
        // Day of year, hour and minute are compared, in the default time zone; seconds are not
        // checked.
        assertEquals(until.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
        assertEquals(17, got.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, got.get(Calendar.MINUTE));

        Calendar nextDay = Calendar.getInstance();
        int weekDay = nextDay.get(Calendar.DAY_OF_WEEK);
        // The next working day skips the weekend: Friday adds 3 to reach Monday, Saturday adds 2,
        // and every other day adds 1, so Sunday also gives Monday.
        nextDay.add(Calendar.DAY_OF_MONTH, weekDay == Calendar.FRIDAY ? 3 : weekDay == Calendar.SATURDAY ? 2 : 1);
        // EEEE gives the full weekday name in the default locale; run on a Friday in English, this
        // reads "Until Monday at 8:00".
        String untilNextDay = "Until " + new SimpleDateFormat("EEEE").format(nextDay.getTime()) + " at 8:00";
        setUntilNextDay(back, R.id.sick_button, R.id.button_slot_1, untilNextDay, "$personalActivity$sick", nextDay);
        // The away dialog offers this end in slot 4, the sick dialog in slot 1.
        setUntilNextDay(back, R.id.away_button, R.id.button_slot_4, untilNextDay, "$personalActivity$away", nextDay);
    }

    /** Sets a state whose duration dialog offers to end it the next working day at 8:00, and checks that end. */
    private static void setUntilNextDay(MainActivity main, int state, int slot, String label, String set, Calendar nextDay) {
        // Opens a new presence screen from main, opens the given state's duration dialog and takes
        // the given slot button from it.
        Button until = choose(Job089SeeMyAvailabilityTest.openPresence(main), state).findViewById(slot);
        // The label is checked before the tap, so a wrong slot fails here and not later on the end
        // time.
        assertEquals(label, until.getText().toString());
        until.performClick();
        AppHost.waitFor(set, () -> current(set));
        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(Long.parseLong(presence().getCurrent().endTimestamp));
        // The end must fall on the day of year of nextDay, computed in the test, at 8:00 exactly
        // in the default time zone.
        assertEquals(nextDay.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, got.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, got.get(Calendar.MINUTE));
    }

    /** Taps a state on the presence screen and gives the duration dialog it opens. */
    static Dialog choose(PresenceStateActivity screen, int state) {
        screen.findViewById(state).performClick();
        // Idling lets the dialog fragment be added before it is looked up by tag; otherwise
        // findFragmentByTag may still return null.
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_presence");
        return dialog.getDialog();
    }

    /**
     * The latest Presence posted as a sticky event, or null before any has been posted.
     */
    static Presence presence() {
        return EventBus.getDefault().getStickyEvent(Presence.class);
    }

    static boolean current(String state) {
        // The state key must match exactly; the result is false while no Presence has been posted.
        return presence() != null && state.equals(presence().getCurrent().presenceState);
    }
}
