package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 54: a party picked on the keypad is added to the call from the call options: a conference. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job054AddPartyTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void thePickedNumberJoinsTheCall() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000054");

        CallHost.option(screen, R.id.button_addParty);
        CallHost.pickNumber(screen, "4123");
        assertTrue(CallHost.popup().startsWith(screen.getString(R.string.callcontrol_text_call_options_addParty)));
        AppHost.waitFor("the conference", () -> screen.getCurrentCall().isConference());
        assertEquals(screen.getString(R.string.callcontrol_text_conference_number_members, 3), CallHost.text(screen, R.id.caller_number));
    }
}
