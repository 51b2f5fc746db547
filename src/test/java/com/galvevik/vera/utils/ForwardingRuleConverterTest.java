/*
 * Checks ForwardingRuleConverter's mappings under Robolectric. computeDisplayLabel fills a rule's
 * displayLabel from its codes, the label getters turn single codes into words, and getResourceId
 * with getDisplayableLabel translate presence paths to checkbox ids and names. The expected text
 * assumes the default English resources.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ForwardingRuleConverter: the platform's codes of a rule become the words the list and the
 * wizard show, and the wizard's presence boxes map back to the platform's presence paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardingRuleConverterTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void codesBecomeLabels() {
        // A REJECTION destination with filter X reads as a block of anonymous callers; the empty
        // label does not replace that text.
        ForwardingRule blocked = rule("REJECTION", "AL", "X", null, "");
        ForwardingRuleConverter.computeDisplayLabel(blocked);
        assertEquals("Blocked: Anonymous calls", blocked.displayLabel);

        // Filter A with a specific caller puts the number itself after "Blocked:".
        ForwardingRule blockedCaller = rule("REJECTION", "AL", "A", "+4790011223", null);
        ForwardingRuleConverter.computeDisplayLabel(blockedCaller);
        assertEquals("Blocked: +4790011223", blockedCaller.displayLabel);

        // A service destination names the rule by itself, and an empty label is rewritten to "No
        // name" on the rule.
        ForwardingRule attendant = rule("~AvailabilityAttendant", "AL", "A", null, "");
        ForwardingRuleConverter.computeDisplayLabel(attendant);
        assertEquals("Availability attendant", attendant.displayLabel);
        assertEquals("No name", attendant.label);

        // An unknown filter on a rejection yields no computed text, so the display label falls
        // back to "No name" even with a null label.
        ForwardingRule unknownFilter = rule("REJECTION", "AL", "Q", null, null);
        ForwardingRuleConverter.computeDisplayLabel(unknownFilter);
        assertEquals("No name", unknownFilter.displayLabel);

        assertEquals("Company voicemail", ForwardingRuleConverter.getForwardingDestinationLabel(context, "ENT_VM"));
        assertEquals("Voicemail", ForwardingRuleConverter.getForwardingDestinationLabel(context, "~Voicemail"));
        // A null destination code reads as "Unknown".
        assertEquals("Unknown", ForwardingRuleConverter.getForwardingDestinationLabel(context, null));
        // The delay is in milliseconds and truncated: 20,500 ms shows as 20 s, not 21.
        assertEquals("When not answered after 20 s", ForwardingRuleConverter.getForwardingWhenLabel(context, "NA", 20500));
        assertEquals("+4790011223", ForwardingRuleConverter.getForwardingWhichLabel(context, "A", "+4790011223"));
        // Filter X ignores the number passed in and shows its own resource text.
        assertEquals(context.getString(R.string.forwarding_which_X_text),
                ForwardingRuleConverter.getForwardingWhichLabel(context, "X", "+4790011223"));
        // A destination starting with a tilde counts as a service; a plain extension does not.
        assertEquals(true, ForwardingRuleConverter.isDestinationAsService("~Anything"));
        assertEquals(false, ForwardingRuleConverter.isDestinationAsService("4158"));
    }

    @Test
    public void presencePathsAndBoxesMatchBothWays() {
        String[] paths = {ForwardingRule.PRESENCE_AVAILABLE, ForwardingRule.PRESENCE_WORKING, ForwardingRule.PRESENCE_CUSTOMER_MEETING,
                ForwardingRule.PRESENCE_COURSE_TRAINING, ForwardingRule.PRESENCE_TRAVELLING, ForwardingRule.PRESENCE_LUNCH,
                ForwardingRule.PRESENCE_AWAY, ForwardingRule.PRESENCE_SICK, ForwardingRule.PRESENCE_HOLIDAYS};
        int[] boxes = {R.id.state_available, R.id.state_working, R.id.state_meeting, R.id.state_training, R.id.state_travelling,
                R.id.state_lunch, R.id.state_away, R.id.state_sick, R.id.state_vacation};
        // paths and boxes are parallel arrays, so index i of one must match index i of the other;
        // the path doubles as the failure message.
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], boxes[i], ForwardingRuleConverter.getResourceId(paths[i]));
            assertEquals(false, ForwardingRuleConverter.getDisplayableLabel(context, paths[i]).isEmpty());
        }
        // A path outside the nine gives -1 and an empty label.
        assertEquals(-1, ForwardingRuleConverter.getResourceId("$personalActivity"));
        assertEquals("", ForwardingRuleConverter.getDisplayableLabel(context, "$personalActivity"));
    }

    /**
     * Sets only the five fields the converter reads here; the rest stay as new ForwardingRule()
     * leaves them.
     */
    private static ForwardingRule rule(String destination, String forwardType, String filter, String specificCaller, String label) {
        ForwardingRule r = new ForwardingRule();
        r.destination = destination;
        r.forwardType = forwardType;
        r.filter = filter;
        r.specificCaller = specificCaller;
        r.label = label;
        return r;
    }
}
