package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 58: during a softphone call, "new call" from the call options opens the picker; the number
 * typed on its keypad is called while the first call waits on hold in the other pane.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job058NewCallDuringCallTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void aSecondCallIsMadeAndTheFirstWaits() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.softphoneCall(host, "4117");
        int first = AmsipFarEnd.calls()[0];

        CallHost.option(screen, R.id.button_new_call);
        CallHost.pickNumber(screen, "4118");
        AppHost.waitFor("the second call", () -> AmsipFarEnd.calls().length == 2 && CallHost.calls() == 2
                && screen.getInactiveCall() != null && screen.getInactiveCall().getCallState() == 4
                && screen.getCurrentCall().getCallState() == 1);
        assertEquals("held", AmsipFarEnd.state(first));
        assertEquals("answered", AmsipFarEnd.state(AmsipFarEnd.calls()[1]));
        assertEquals(screen.getString(R.string.label_on_hold), CallHost.text(screen, R.id.inactive_caller_status));
    }
}
