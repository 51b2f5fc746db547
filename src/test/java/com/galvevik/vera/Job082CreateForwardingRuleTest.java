/*
 * Walks the forwarding-rule wizard one screen per step: no-answer type with a 45 s ring time, a
 * specific caller picked from contact autocomplete, another number as destination, then an
 * excluded number, a PSTN called-number filter and two presence states. After naming the rule and
 * confirming, the activity must finish. The saved rule, looked up by name through the job 83
 * helper, must hold each choice in its stored form.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.ui.activities.ForwardingRuleCreationActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 82: a no-answer rule made through the whole wizard: ring time, a specific caller picked by
 * contact autocomplete, another number as destination, an excluded number, a called-number type
 * and a presence filter, then its name and the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job082CreateForwardingRuleTest {

    private AppHost host;

    @After
    public void stop() {
        // Guarded because host stays null when AppHost.start() throws.
        if (host != null) host.stop();
    }

    @Test
    public void aRuleWithEveryOptionIsCreated() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        ForwardingRulesActivity list = Job080ForwardingRulesAndSummaryTileTest.openRules(main, 3);
        list.findViewById(R.id.button_add_forwarding).performClick();
        Intent next = AppHost.nextScreen(list);
        ForwardingRuleCreationActivity wizard = AppHost.open(ForwardingRuleCreationActivity.class, next);

        wizard.findViewById(R.id.no_answer).performClick();
        // The 45 picked here is stored as 45000, so the delay is kept in milliseconds.
        wizard.findViewById(R.id.ring_duration_45).performClick();
        wizard.findViewById(R.id.forwarding_step_next).performClick();

        wizard.findViewById(R.id.call_specific).performClick();
        AutoCompleteTextView caller = wizard.findViewById(R.id.edit_text_which_call_number);
        caller.requestFocus();
        // Two letters meet AutoCompleteTextView's default threshold of two characters, so
        // filtering can begin.
        caller.setText("bj");
        AppHost.waitFor("contact suggestions", () -> caller.getAdapter().getCount() > 0);
        // the user taps the first suggestion: the field takes its number
        caller.setText(((android.widget.Filterable) caller.getAdapter()).getFilter()
                .convertResultToString(caller.getAdapter().getItem(0)));
        String picked = caller.getText().toString();
        assertEquals("4117", picked); // Bjørn Dahl's extension
        wizard.findViewById(R.id.forwarding_step_next).performClick();

        wizard.findViewById(R.id.other_contact).performClick();
        ((EditText) wizard.findViewById(R.id.edit_text_where_other_contact)).setText("4158");
        wizard.findViewById(R.id.forwarding_step_next).performClick();

        wizard.findViewById(R.id.option_exclude_number).performClick();
        EditText exclude = wizard.findViewById(R.id.edit_text_exclude_number);
        exclude.requestFocus();
        exclude.setText("+4790011223");
        // The field is focused and then unfocused around the entry, as a user would do, so any
        // focus-change handling on it sees the number.
        exclude.clearFocus();
        wizard.findViewById(R.id.option_specific_number).performClick();
        wizard.findViewById(R.id.specific_PSTN).performClick();
        wizard.findViewById(R.id.option_specific_presence).performClick();
        wizard.findViewById(R.id.state_away).performClick();
        // Both presence states stay selected, so the rule ends up with a list of two.
        wizard.findViewById(R.id.state_sick).performClick();
        wizard.findViewById(R.id.forwarding_step_next).performClick();

        assertEquals(View.VISIBLE, wizard.findViewById(R.id.forwarding_rule_creation_name).getVisibility());
        ((EditText) wizard.findViewById(R.id.edit_text_forwarding_name)).setText("Bjørn to Eva");
        wizard.findViewById(R.id.forwarding_save).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.dialog_create_rule).getVisibility());
        String detail = ((TextView) wizard.findViewById(R.id.dialog_create_rule_detail)).getText().toString();
        // The confirmation's text must name both the picked caller and the destination before
        // saving.
        assertTrue(detail, detail.contains(picked) && detail.contains("4158"));
        wizard.findViewById(R.id.dialog_create_rule_save).performClick();
        // Saving from the confirmation finishes the wizard.
        assertTrue(wizard.isFinishing());

        // The rule is looked up by name until it is found, since saving it goes through the
        // server.
        AppHost.waitFor("the new rule", () -> Job083EditForwardingRuleTest.find("Bjørn to Eva") != null);
        ForwardingRule rule = Job083EditForwardingRuleTest.find("Bjørn to Eva");
        assertEquals("NA", rule.forwardType);
        assertEquals(45000, rule.noAnswerForwardingDelay);
        assertEquals("A", rule.filter);
        // The picked caller and the excluded number are stored together, comma-separated, with a ^
        // before the excluded number: "4117,^+4790011223".
        assertEquals(picked + ",^+4790011223", rule.specificCaller);
        assertEquals("4158", rule.destination);
        assertEquals(List.of("PSTN"), Arrays.asList(rule.filtersOnTargetNumber));
        // Presence states are stored with a "$personalActivity$" prefix, in the order they were
        // picked.
        assertEquals(List.of("$personalActivity$away", "$personalActivity$sick"), rule.presenceStateFilter);
    }
}
