/*
 * Opens the three-rule list, expands the inactive "No answer to my mobile" row and turns it on
 * through its switch container. The row's detail must read as active at once, before the server
 * answers. The test then waits for a 2xx PUT for FWD2, opens the list again from the main screen,
 * and checks that the rule still reads as active.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 81: a rule is turned on from its row, and stays on when the list is read again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job081TurnForwardingRuleOnOffTest {

    private AppHost host;

    @After
    public void stop() {
        // Guarded because host stays null when AppHost.start() throws.
        if (host != null) host.stop();
    }

    @Test
    public void theSwitchTurnsAnInactiveRuleOn() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        ForwardingRulesActivity list = Job080ForwardingRulesAndSummaryTileTest.openRules(main, 3);
        View row = Job080ForwardingRulesAndSummaryTileTest.row(list, "No answer to my mobile");
        row.performClick();
        // Clicking the row expands its actions, which hold the switch.
        assertEquals(View.VISIBLE, row.findViewById(R.id.forwarding_actions_container).getVisibility());
        row.findViewById(R.id.forwarding_switch_container).performClick();
        String active = list.getString(R.string.forwarding_list_active_text);
        // This check runs before the PUT is awaited, so the row must update on the click itself.
        assertTrue(((TextView) row.findViewById(R.id.detail)).getText().toString().startsWith(active));
        // Matching "-> 2" accepts any 2xx status for the rule's PUT.
        AppHost.waitFor("the PUT", () -> host.server.requests().stream()
                .anyMatch(r -> r.startsWith("PUT /restletrouter/v2/mobile/config/Forwarding/FWD2 -> 2")));

        // A second openRules gives a new activity that loads the rules again, so the state comes
        // from what was saved.
        ForwardingRulesActivity again = Job080ForwardingRulesAndSummaryTileTest.openRules(main, 3);
        View reread = Job080ForwardingRulesAndSummaryTileTest.row(again, "No answer to my mobile");
        assertTrue(((TextView) reread.findViewById(R.id.detail)).getText().toString().startsWith(active));
    }
}
