/*
 * Deletes a forwarding rule from its row in the rules list and checks what the user sees. The
 * confirmation message names the rule. Once it is confirmed, the list shrinks from three rows to
 * two, with another rule at the top. The dialog is taken from Robolectric's ShadowAlertDialog as
 * the latest one shown.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 84: a rule is deleted from its row after the confirmation, and the list is read again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job084DeleteForwardingRuleTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theConfirmedRuleIsGone() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        ForwardingRulesActivity list = Job080ForwardingRulesAndSummaryTileTest.openRules(main, 3);
        Job080ForwardingRulesAndSummaryTileTest.row(list, "Busy to voicemail").findViewById(R.id.forwarding_delete_container).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The expected message is built from the same string resource, with the rule's label as
        // its argument, so the check does not depend on the wording in any one language.
        assertEquals(list.getString(R.string.forwarding_dialog_delete_text, "Busy to voicemail"),
                org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView rows = list.findViewById(R.id.forwarding_rules_fragment);
        // The count moves from 3, the number passed to openRules, to 2 only once the list has been
        // read again.
        AppHost.waitFor("the list without it", () -> rows.getAdapter().getItemCount() == 2);
        // Idling again after the count changes gives the rows a chance to be bound before row 0's
        // name is read.
        AppHost.idle();
        assertEquals("Holidays to reception", Job080ForwardingRulesAndSummaryTileTest.text(rows, 0, R.id.name));
    }
}
