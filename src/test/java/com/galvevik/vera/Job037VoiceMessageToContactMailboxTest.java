/*
 * On Wi-Fi, with the softphone preferred there, taps voicemail on Bjørn Dahl's card. It waits for
 * the softphone call to be established and checks that the far end answered. The dialled address
 * must be the voicemail number joined to his extension by ";lra=".
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 37: on Wi-Fi, with the softphone preferred there, Alice taps voicemail on a colleague's
 * card: the softphone calls the company voicemail straight into his mailbox (enterprise voicemail
 * number with ";lra=" and his extension).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job037VoiceMessageToContactMailboxTest {

    private AppHost host;

    @After
    public void stop() {
        // Stops the softphone before the host.
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void theSoftphoneCallsTheContactsMailbox() throws Exception {
        host = AppHost.start();
        // Wi-Fi is set before the card opens, so the card is built on that network.
        CallHost.wifi();
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        // The preference is set after the card is open but before the tap that reads it.
        com.galvevik.vera.core.models.Settings.setPreferedSoftphoneOnWifi(card, true);
        // The far end answers 200 after 300, so the call reaches the established state.
        AmsipFarEnd.setAnswer(200, 300);
        card.findViewById(R.id.voicemail_layout).performClick();

        GroupCallControlActivity screen = CallHost.openCallScreen(null);
        // State 1 is the established state, so this waits for the answered call, not the ringing
        // one.
        AppHost.waitFor("the established call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        int far = AmsipFarEnd.calls()[0];
        assertEquals("answered", AmsipFarEnd.state(far));
        // 4999 followed by ";lra=" and 4117, Bjørn Dahl's extension.
        assertEquals("4999;lra=4117", AmsipFarEnd.to(far));
    }
}
