/*
 * Flips the presence switch on the caller-ID screen on and then off. After each flip it waits for
 * two changes: the current user's customCallerIDChoice, and the panel on screen. The presence
 * parameters replace the number list, and then the list returns. The test ends by counting the
 * recorded user PUT requests on the test server and expects exactly two, one for each tap.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 88: my caller ID is left to follow my presence: the manual numbers give way to the
 * presence parameters, and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job088CallerIdFollowsPresenceTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theChoiceFollowsPresenceThenManualAgain() throws Exception {
        host = AppHost.start();
        CallerIdManagementActivity screen = Job085SeeMyCallerIdTest.openCallerIds(host.signIn("alice", "2468"));
        View parameters = screen.findViewById(R.id.cli_presence_parameters);
        View numbers = screen.findViewById(R.id.group_caller_cli);
        // The screen starts in the manual setting, where the presence parameters are hidden.
        assertEquals(View.GONE, parameters.getVisibility());

        screen.findViewById(R.id.switch_cli_presence).performClick();
        // Both conditions must hold, the stored choice and the visible parameters, so the screen
        // is checked against the profile and not only against itself.
        AppHost.waitFor("from presence", () -> "FromPresenceState".equals(UserProfile.getCurrent().user.customCallerIDChoice)
                && parameters.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, numbers.getVisibility());

        // The same switch is tapped again to go back to the manual setting.
        screen.findViewById(R.id.switch_cli_presence).performClick();
        AppHost.waitFor("manual", () -> "ManualSetting".equals(UserProfile.getCurrent().user.customCallerIDChoice)
                && numbers.getVisibility() == View.VISIBLE);
        // the switch set again from each new profile sends no choice of its own
        assertEquals(2, host.server.requests().stream().filter(r -> r.matches("PUT \\S*/config/IUser/[^/ ]+ -> .*")).count());
    }
}
