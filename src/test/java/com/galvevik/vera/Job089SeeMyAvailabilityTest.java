package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 89: the availability tile shows my state and that no change is coming; it opens the presence
 * screen. At lunch for half an hour, the tile shows when I am available again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job089SeeMyAvailabilityTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theTileShowsMyStateAndItsNextChange() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        TextView state = main.findViewById(R.id.current_availability_text);
        // The expected texts come from the app's string resources, so they follow the configured
        // language.
        AppHost.waitFor("the state", () -> main.getString(R.string.text_presenceState_AVAILABLE).equals(state.getText().toString()));
        assertEquals(main.getString(R.string.text_nextPresenceState_NO_EVENTS),
                ((TextView) main.findViewById(R.id.next_availability)).getText().toString());
        PresenceStateActivity screen = openPresence(main);
        assertTrue(((CheckBox) screen.findViewById(R.id.available_button)).isChecked());

        // Slot 1 of the lunch dialog is the one the presence-setting test checks reads "For 30
        // minutes".
        Job090SetMyPresenceTest.choose(screen, R.id.lunch_button).findViewById(R.id.button_slot_1).performClick();
        AppHost.waitFor("lunch", () -> Job090SetMyPresenceTest.current("$professionalActivity$notAtDesk$lunch"));
        // endTimestamp holds epoch milliseconds as a string; parsing it gives the exact moment the
        // tile must name.
        Date end = new Date(Long.parseLong(Job090SetMyPresenceTest.presence().getCurrent().endTimestamp));
        // A new main screen is opened so that its tile is built from the changed presence.
        MainActivity back = AppHost.open(MainActivity.class, new Intent(main, MainActivity.class));
        TextView next = back.findViewById(R.id.next_availability);
        // The format uses the default locale and time zone. For example, an end at 14:30 on a
        // Tuesday in English gives the expected text with "from Tue 14:30" after the state name.
        String availableAgain = back.getString(R.string.text_presenceState_AVAILABLE) + " from "
                + new SimpleDateFormat("EEE HH:mm").format(end);
        AppHost.waitFor("the next change", () -> availableAgain.equals(next.getText().toString()));
    }

    /** Taps the availability tile and opens the presence screen, once it shows the current state. */
    static PresenceStateActivity openPresence(MainActivity main) {
        main.findViewById(R.id.availability_layout).performClick();
        // Idling lets the click's pending work run, so the started activity is recorded before
        // nextScreen is asked for it.
        AppHost.idle();
        Intent next = AppHost.nextScreen(main);
        assertEquals(PresenceStateActivity.class.getName(), next.getComponent().getClassName());
        PresenceStateActivity screen = AppHost.open(PresenceStateActivity.class, next);
        TextView state = screen.findViewById(R.id.presence_state);
        // An empty state text means the presence has not been shown yet; callers read the
        // checkboxes only after this returns.
        AppHost.waitFor("the presence", () -> state.getText().length() > 0);
        return screen;
    }
}
