/*
 * Drives the editing of an existing forwarding rule from start to finish. After sign-in it opens
 * the rules list, taps the details area of one row and opens the screen that tap launches. It then
 * changes the ring time and the label and saves through a confirmation button. The result is read
 * from the sticky ForwardingRules event on the default EventBus, not from the UI. The static find
 * helper scans that event by label, and the test waits for the new label to appear there before it
 * checks the rule's fields.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.ui.activities.ForwardingRuleCreationActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 83: a rule opened from its row is changed through the wizard and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job083EditForwardingRuleTest {

    private AppHost host;

    @After
    public void stop() {
        // host is still null when start fails before the assignment, so this guard keeps teardown
        // from throwing a NullPointerException that would hide the real failure.
        if (host != null) host.stop();
    }

    @Test
    public void theRingTimeAndNameOfARuleAreChanged() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        // The 3 is passed to the rules-list test's helper; the last assertion expects the same
        // count, so an edit must neither add nor drop a rule.
        ForwardingRulesActivity list = Job080ForwardingRulesAndSummaryTileTest.openRules(main, 3);
        Job080ForwardingRulesAndSummaryTileTest.row(list, "No answer to my mobile")
                .findViewById(R.id.forwarding_details_container).performClick();
        Intent next = AppHost.nextScreen(list);
        ForwardingRuleCreationActivity edit = AppHost.open(ForwardingRuleCreationActivity.class, next);

        // The main next button leads to the step pages, and the 30-second ring-time choice is
        // tapped on the page that follows.
        edit.findViewById(R.id.forwarding_main_next).performClick();
        edit.findViewById(R.id.ring_duration_30).performClick();
        // The loop runs with step from 1 through 4, so the step button is tapped four times to
        // reach the page with the name field.
        for (int step = 1; step < 5; step++) edit.findViewById(R.id.forwarding_step_next).performClick();
        EditText name = edit.findViewById(R.id.edit_text_forwarding_name);
        // A prefilled label shows that the wizard opened on the chosen rule and not on a blank
        // one.
        assertEquals("No answer to my mobile", name.getText().toString());
        name.setText("Mobile after 30 s");
        edit.findViewById(R.id.forwarding_save).performClick();
        edit.findViewById(R.id.dialog_create_rule_save).performClick();

        // The test does not assert right after saving; it waits until the sticky event carries the
        // new label.
        AppHost.waitFor("the changed rule", () -> find("Mobile after 30 s") != null);
        ForwardingRule rule = find("Mobile after 30 s");
        // 30000 is in milliseconds and matches the 30-second choice. Type and destination are
        // checked as unchanged, so the edit kept the rest of the rule.
        assertEquals(30000, rule.noAnswerForwardingDelay);
        assertEquals("NA", rule.forwardType);
        assertEquals("USER_MOBILE", rule.destination);
        // There are still three rules, so the edit replaced the rule and did not add a copy.
        assertEquals(3, EventBus.getDefault().getStickyEvent(ForwardingRules.class).results.length);
    }

    /** The rule with this label in the list the app last read from the platform. */
    static ForwardingRule find(String label) {
        ForwardingRules rules = EventBus.getDefault().getStickyEvent(ForwardingRules.class);
        // Returns null when no list has been posted yet or it has no results, so the wait
        // condition can be polled before the first read arrives.
        if (rules == null || rules.results == null) return null;
        // The label must match exactly, and the first match wins: with duplicate labels, the
        // earlier rule is returned.
        for (ForwardingRule r : rules.results) if (label.equals(r.label)) return r;
        return null;
    }
}
