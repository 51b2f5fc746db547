/*
 * One test opens the rule-creation wizard after sign-in and uses walk to press Next through each
 * kind of rule. At each press it records which of the five step views are visible. The test then
 * types a caller that is not a number, and finally opens a second wizard with a company rule
 * serialized into its extras. All walks share one wizard, so each walk must leave it on its main
 * view for the next kind to start from the beginning. walk asserts that it does.
 */
package com.galvevik.vera.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The forwarding wizard: which steps each kind of rule goes through, a number that is not one
 * stops it, and a rule of the company's is only shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForwardingRuleCreationActivityTest {

    /**
     * The five step views in the order a no-answer rule passes them. walk checks them in this
     * order, so a recorded list follows it.
     */
    private static final int[] STEPS = {R.id.forwarding_rule_creation_ring_time, R.id.forwarding_rule_creation_which_call,
            R.id.forwarding_rule_creation_destination, R.id.forwarding_rule_creation_optional_settings,
            R.id.forwarding_rule_creation_name};

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void stepsPerRuleInvalidNumberAndCompanyRule() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");
        ForwardingRuleCreationActivity wizard = AppHost.open(ForwardingRuleCreationActivity.class,
                new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), ForwardingRuleCreationActivity.class));

        // The no-answer rule goes through all five steps. subList(1, 5) drops the ring time and
        // keeps the last four, the steps the other kinds are expected to show.
        List<Integer> all = List.of(STEPS[0], STEPS[1], STEPS[2], STEPS[3], STEPS[4]);
        List<Integer> noRing = all.subList(1, 5);
        assertEquals(all, walk(wizard, R.id.no_answer));
        assertEquals(noRing, walk(wizard, R.id.busy));
        assertEquals(noRing, walk(wizard, R.id.unreachable));
        assertEquals(noRing, walk(wizard, R.id.always));

        // a specific caller that is not a number keeps the wizard where it is
        wizard.findViewById(R.id.always).performClick();
        // Choosing a specific caller brings in the number field filled below.
        wizard.findViewById(R.id.call_specific).performClick();
        ((EditText) wizard.findViewById(R.id.edit_text_which_call_number)).setText("Bjørn");
        wizard.findViewById(R.id.forwarding_step_next).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.forwarding_rule_creation_which_call).getVisibility());
        // Only the popup's first line is compared, so any further lines in it do not matter.
        assertEquals(wizard.getString(R.string.forwarding_rule_error_invalid_phone_number), com.galvevik.vera.ScreenHost.popup().split("\n")[0]);

        // A rule whose parentScope is enterpriseForwarding is passed under the key fwdObject. The
        // other fields only give it a label, type, filter and destination.
        ForwardingRule company = new ForwardingRule();
        company.label = "Night service";
        company.parentScope = "enterpriseForwarding";
        company.forwardType = "AL";
        company.filter = "A";
        company.destination = "ENT_RCPT";
        Bundle extras = new Bundle();
        extras.putSerializable("fwdObject", company);
        ForwardingRuleCreationActivity shown = AppHost.open(ForwardingRuleCreationActivity.class,
                new Intent(wizard, ForwardingRuleCreationActivity.class).putExtras(extras));
        // Opened with that rule, the wizard shows its read-only view and the not-allowed text, and
        // hides delete.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.forwarding_rule_creation_read_only).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.not_allowed_text).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.forwarding_delete).getVisibility());
    }

    /** Picks a kind of rule and presses Next to the end: the step shown at each press; then back to the start. */
    private static List<Integer> walk(ForwardingRuleCreationActivity wizard, int kind) {
        // The kind is picked on the main view, which the previous walk returned to.
        wizard.findViewById(kind).performClick();
        List<Integer> seen = new ArrayList<>();
        while (true) {
            // Every step visible at this press is added, in STEPS order, so two steps shown at
            // once would both appear.
            for (int step : STEPS) if (wizard.findViewById(step).getVisibility() == View.VISIBLE) seen.add(step);
            // The back/save bar marks the last step. The loop ends there without pressing Next
            // again.
            if (wizard.findViewById(R.id.bottom_back_save).getVisibility() == View.VISIBLE) break;
            wizard.findViewById(R.id.forwarding_step_next).performClick();
        }
        // Worked example for no answer with five steps: the name page's back leaves the last step,
        // then the loop presses step back seen.size()-1 = 4 more times, passing through optional
        // settings, destination, which call and ring time to the main view.
        wizard.findViewById(R.id.forwarding_name_back).performClick();
        for (int i = 1; i < seen.size(); i++) wizard.findViewById(R.id.forwarding_step_back).performClick();
        // Confirms the wizard is back at its start before the next kind is walked.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.forwarding_rule_creation_main).getVisibility());
        return seen;
    }
}
