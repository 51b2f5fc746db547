/*
 * Sets a permanent holiday, then taps available on a new presence screen. It checks three things:
 * the screen is finishing at once, the sticky Presence reports the available state, and the test
 * server recorded a DELETE of the presence config whose status begins with 2.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 91: from "on holiday", tapping "available" ends the state at once and closes the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job091BackToAvailableTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void availableEndsTheManualState() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        PresenceStateActivity screen = Job089SeeMyAvailabilityTest.openPresence(main);
        Job090SetMyPresenceTest.choose(screen, R.id.vacation_button).findViewById(R.id.button_permanent).performClick();
        AppHost.waitFor("on holiday", () -> Job090SetMyPresenceTest.current("$personalActivity$holidays"));

        // A new presence screen is opened because the one used for the holiday choice closes after
        // it.
        screen = Job089SeeMyAvailabilityTest.openPresence(main);
        screen.findViewById(R.id.available_button).performClick();
        // This is asserted right after the click, without waiting for the platform's reply, so the
        // screen must start finishing during the click itself.
        assertTrue(screen.isFinishing());
        AppHost.waitFor("available", () -> Job090SetMyPresenceTest.current("$professionalActivity$atDesk$available"));
        // The " -> 2" prefix matches any recorded response status that begins with 2.
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("DELETE /restletrouter/v2/mobile/config/Presence -> 2")));
    }
}
