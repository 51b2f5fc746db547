/*
 * The first half turns a rule in the platform's form into the wizard's working form and serializes
 * it for an update. The second half builds a working rule from scratch and serializes it for
 * creation.
 */
package com.galvevik.vera.core.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A rule read from the platform is split for the wizard (callers and excluded numbers, presence
 * groups as single states), and folded back into the platform's form when saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardingRuleTest {

    @Test
    public void theWizardFormGoesBothWays() {
        ForwardingRule fromServer = new ForwardingRule();
        fromServer.label = "Evening";
        fromServer.destination = "4158";
        fromServer.filter = "A";
        fromServer.forwardType = "AL";
        // "^" marks an excluded number, and spaces are dropped, so "101, ^102,103" splits into
        // callers "101,103" and excluded "102".
        fromServer.specificCaller = "101, ^102,103";
        // "$personalActivity" expands to holidays, sick and away in that order, and lunch stays
        // after them.
        fromServer.presenceStateFilter = new ArrayList<>(List.of("$personalActivity", ForwardingRule.PRESENCE_LUNCH));

        ForwardingRule.WorkingForwardingRule working = fromServer.createWorkingFowardingRule();
        assertEquals("101,103", working.fromASpecificCaller);
        assertEquals("102", working.excludedNumbers);
        assertEquals(List.of(ForwardingRule.PRESENCE_HOLIDAYS, ForwardingRule.PRESENCE_SICK, ForwardingRule.PRESENCE_AWAY,
                ForwardingRule.PRESENCE_LUNCH), working.presenceStateFilter);

        JsonObject back = JsonParser.parseString(working.getJSONUpdate()).getAsJsonObject();
        // On save, the excluded numbers are put back after the callers with their "^" prefix.
        assertEquals("101,103,^102", back.get("specificCaller").getAsString());
        // Lunch alone becomes "$professionalActivity$notAtDesk$lunch". The professional entry
        // comes first, although the personal group came first in the input.
        assertEquals("[\"$professionalActivity$notAtDesk$lunch\",\"$personalActivity\"]", back.get("presenceStateFilter").toString());
        // The wizard-only fields are not written to the platform's JSON.
        assertEquals(false, back.has("fromASpecificCaller") || back.has("excludedNumbers"));

        // all six professional states fold into their group; a partial group stays as it is
        ForwardingRule.WorkingForwardingRule created = new ForwardingRule.WorkingForwardingRule();
        created.presenceStateFilter = new ArrayList<>(List.of(ForwardingRule.PRESENCE_AVAILABLE, ForwardingRule.PRESENCE_WORKING,
                ForwardingRule.PRESENCE_LUNCH, ForwardingRule.PRESENCE_COURSE_TRAINING, ForwardingRule.PRESENCE_CUSTOMER_MEETING,
                ForwardingRule.PRESENCE_TRAVELLING, ForwardingRule.PRESENCE_SICK));
        // With excluded numbers only, specificCaller becomes "^+4790011223".
        created.excludedNumbers = "+4790011223";
        // A "~CallBackOnBusy" destination gives forwardType "OB", as asserted below.
        created.destination = "~CallBackOnBusy";
        JsonObject sent = JsonParser.parseString(created.getJSONCreation()).getAsJsonObject();
        assertEquals("[\"$professionalActivity\",\"$personalActivity$sick\"]", sent.get("presenceStateFilter").toString());
        assertEquals("^+4790011223", sent.get("specificCaller").getAsString());
        assertEquals("OB", sent.get("forwardType").getAsString());
    }
}
