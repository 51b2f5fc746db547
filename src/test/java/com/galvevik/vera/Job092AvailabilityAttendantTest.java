/*
 * Opens the availability attendant from the presence screen and switches it on. The test waits for
 * the entry to show with its inactive status, taps it and finds the added page by the fragment tag
 * "tag". After the switch is tapped, it waits for the status text on the presence screen to read
 * active. It then checks that a PUT to the attendant service was recorded with a status beginning
 * with 2.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.ui.activities.PresenceStateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 92: the availability attendant, off at first, is opened from the presence screen over the
 * state list and switched on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job092AvailabilityAttendantTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theAttendantIsSwitchedOn() throws Exception {
        host = AppHost.start();
        PresenceStateActivity screen = Job089SeeMyAvailabilityTest.openPresence(host.signIn("alice", "2468"));
        View entry = screen.findViewById(R.id.layout_availability_attendant);
        TextView status = screen.findViewById(R.id.availability_attendant_status);
        // Both the visibility and the inactive text are required, so the page is opened only after
        // the attendant's state has been shown.
        AppHost.waitFor("the attendant's state", () -> entry.getVisibility() == View.VISIBLE
                && screen.getString(R.string.availability_attendant_status_inactive).equals(status.getText().toString()));

        entry.performClick();
        AppHost.idle();
        // The fragment is looked up after idling, so its transaction has run and getView returns
        // its view.
        View page = screen.getSupportFragmentManager().findFragmentByTag("tag").getView();
        // the page covers the state list: it has its own background and takes the touches
        assertNotNull(page.getBackground());
        assertTrue(page.isClickable());
        SwitchCompat attendant = page.findViewById(R.id.switchAttendant);
        // Waiting for the switch to be enabled as well as visible means the page has its data
        // before the tap.
        AppHost.waitFor("the attendant page", () -> attendant.getVisibility() == View.VISIBLE && attendant.isEnabled());
        // The switch is off before the tap, so the active status that follows comes from this
        // click.
        assertTrue(!attendant.isChecked());

        attendant.performClick();
        AppHost.waitFor("switched on", () -> screen.getString(R.string.availability_attendant_status_active).equals(status.getText().toString()));
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("PUT /restletrouter/v2/mobile/service/AvailabilityAttendant -> 2")));
        // The page is still shown after the change.
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
