/*
 * Signs in with pushes connected and opens the ACD agent screen from the main screen's tile. Each
 * step then waits for the header text the platform's push produces. The steps run in order: the
 * header starts at 1 of 2 groups, a switch joins the second group, a reason from the dialog pauses
 * the agent, a second tap resumes, and logging out of all and back in to all follows. The order
 * matters because each expected header depends on the state the step before left behind.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.AcdAgentActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 68, 69 and 70: from the ACD tile of the main screen, the agent joins one more group with its
 * switch, pauses with a reason picked in the reason dialog and resumes, logs out of all groups and
 * back in to all; the header follows what the platform pushes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job068AcdGroupsLogInOutAndPauseTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theAgentJoinsAGroupPausesWithAReasonAndLogsOutAndInToAll() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        MainActivity main = host.signIn("alice", "2468");
        main.findViewById(R.id.container_acdgroup).performClick();
        Intent next = AppHost.nextScreen(main);
        assertEquals(AcdAgentActivity.class.getName(), next.getComponent().getClassName());
        AcdAgentActivity acd = AppHost.open(AcdAgentActivity.class, next);
        TextView header = acd.findViewById(R.id.acd_groups_operatorStatus_TextView);
        RecyclerView groups = acd.findViewById(R.id.acd_groups_list);
        // The header string is formatted with the number of active groups and the total, here 1
        // and 2.
        String oneOfTwo = acd.getString(R.string.acd_groups_header_operator_status_active, 1, 2);
        // The test waits for both rows as well, so that getChildAt(1) below has a row to return.
        AppHost.waitFor("1 of 2 groups", () -> oneOfTwo.contentEquals(header.getText()) && groups.getChildCount() == 2);

        View customerService = groups.getChildAt(1);                 // job 69
        assertEquals("Customer service", ((TextView) customerService.findViewById(R.id.name)).getText().toString());
        // Turning the second group's switch on raises the active count from 1 to 2.
        customerService.findViewById(R.id.switchAcd).performClick();
        String twoOfTwo = acd.getString(R.string.acd_groups_header_operator_status_active, 2, 2);
        AppHost.waitFor("2 of 2 groups", () -> twoOfTwo.contentEquals(header.getText()));

        acd.findViewById(R.id.acd_groups_button_pause).performClick();   // job 70
        // Pending work is run so that the reason dialog fragment is added before the test looks it
        // up by its tag.
        AppHost.idle();
        DialogFragment reasons = (DialogFragment) acd.getSupportFragmentManager().findFragmentByTag("fragment_dialog_reason");
        RecyclerView list = reasons.getView().findViewById(R.id.acd_reasons_list);
        // Of the three reasons, index 1 is the one asserted to read Meeting.
        AppHost.waitFor("the reasons", () -> list.getChildCount() == 3);
        Button meeting = list.getChildAt(1).findViewById(R.id.button_reason);
        assertEquals("Meeting", meeting.getText().toString());
        meeting.performClick();
        String paused = acd.getString(R.string.acd_groups_header_operator_status_pause);
        AppHost.waitFor("the pause", () -> paused.contentEquals(header.getText()));
        // The pause request is sent for extension ia4100, and the server answers it with 200.
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/config/Extension/ia4100/operatorStartPause -> 200"));
        // While the agent is paused, the pause button shows the label for resuming.
        assertEquals(acd.getString(R.string.acd_groups_unpaused_button_text),
                ((TextView) acd.findViewById(R.id.acd_groups_text_pause)).getText().toString());
        acd.findViewById(R.id.acd_groups_button_pause).performClick();
        // After the resume the header shows 2 of 2 again, so the group joined earlier is still
        // counted.
        AppHost.waitFor("resumed", () -> twoOfTwo.contentEquals(header.getText()));

        acd.findViewById(R.id.acd_groups_button_logout_all).performClick();   // job 68
        String out = acd.getString(R.string.acd_groups_header_operator_status_inactive);
        // Logging out of all groups switches the header to the inactive text instead of a count.
        AppHost.waitFor("logged out of all", () -> out.contentEquals(header.getText()));
        acd.findViewById(R.id.acd_groups_button_login_all).performClick();
        // Logging in to all groups brings back 2 of 2, covering both groups.
        AppHost.waitFor("logged in to all", () -> twoOfTwo.contentEquals(header.getText()));
    }
}
