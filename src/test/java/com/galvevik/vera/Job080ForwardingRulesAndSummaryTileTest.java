/*
 * Checks the main screen's call-forwarding tile and the rules list it opens, and provides helpers
 * that other tests use. The test waits for the summary formatted with 2 and 3, then checks that
 * the rows are sorted by name and that the last one is described as not active and personal.
 * openRules clicks the tile, checks the next screen's class, opens it and waits for the expected
 * row count. row looks through the laid-out children for a name, and text reads a view from the
 * holder at an adapter position.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 80: the main screen's forwarding tile sums the rules up; it opens the list of rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job080ForwardingRulesAndSummaryTileTest {

    private AppHost host;

    @After
    public void stop() {
        // Guarded because host stays null when AppHost.start() throws.
        if (host != null) host.stop();
    }

    @Test
    public void theTileCountsActiveRulesAndOpensTheSortedList() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        TextView summary = main.findViewById(R.id.destination);
        // The resource is formatted with 2 and 3, as the test's name says: active rules counted
        // out of all rules.
        String expected = main.getString(R.string.main_forwarding_rules_active, 2, 3);
        AppHost.waitFor("the summary", () -> expected.equals(summary.getText().toString()));

        ForwardingRulesActivity list = openRules(main, 3);
        RecyclerView rows = list.findViewById(R.id.forwarding_rules_fragment);
        // The names appear in alphabetical order: Busy, Holidays, No answer.
        assertEquals("Busy to voicemail", text(rows, 0, R.id.name));
        assertEquals("Holidays to reception", text(rows, 1, R.id.name));
        assertEquals("No answer to my mobile", text(rows, 2, R.id.name));
        assertEquals(list.getString(R.string.forwarding_list_not_active_text) + " ("
                + list.getString(R.string.forwarding_list_personal_rule_text) + ")", text(rows, 2, R.id.detail));
        AppHost.screenshot(list, "job080-forwarding-rules");
    }

    /** Clicks the main screen's forwarding tile and opens the list it leads to, once it shows count rules. */
    static ForwardingRulesActivity openRules(android.app.Activity from, int count) {
        from.findViewById(R.id.call_forwarding_fragment).performClick();
        Intent next = AppHost.nextScreen(from);
        // The target class is checked before opening, so a wrong destination fails here and not
        // inside open.
        assertEquals(ForwardingRulesActivity.class.getName(), next.getComponent().getClassName());
        ForwardingRulesActivity list = AppHost.open(ForwardingRulesActivity.class, next);
        RecyclerView rows = list.findViewById(R.id.forwarding_rules_fragment);
        // Waiting for the count then idling lets the rows be laid out before callers read
        // children.
        AppHost.waitFor(count + " rules", () -> rows.getAdapter().getItemCount() == count);
        AppHost.idle();
        return list;
    }

    /** The row of the rule with this name. */
    static View row(android.app.Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.forwarding_rules_fragment);
        // Only rows laid out as children are searched; a name that is not laid out ends in the
        // AssertionError below.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    static String text(RecyclerView rows, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers must ask only for rows on screen.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
