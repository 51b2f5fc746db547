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
 * Job 50: with two softphone calls, a tap on the other call's pane resumes it and holds the one
 * in talk: the two panes swap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job050SwapCallsTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void theHeldCallIsResumedAndTheOtherHeld() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.twoSoftphoneCalls(host, "4117", "4118");
        int[] far = AmsipFarEnd.calls();
        String first = screen.getInactiveCall().getCallId(), second = screen.getCurrentCall().getCallId();

        screen.findViewById(R.id.layout_inactive_caller).performClick();
        AppHost.waitFor("the calls swapped", () -> first.equals(screen.getCurrentCall().getCallId())
                && screen.getCurrentCall().getCallState() == 1
                && second.equals(screen.getInactiveCall().getCallId()) && screen.getInactiveCall().getCallState() == 4);
        assertEquals("answered", AmsipFarEnd.state(far[0]));
        assertEquals("held", AmsipFarEnd.state(far[1]));
        assertEquals("4117", CallHost.text(screen, R.id.caller_number));
        assertEquals("4118", CallHost.text(screen, R.id.inactive_caller_number));
        assertEquals(screen.getString(R.string.label_on_hold), CallHost.text(screen, R.id.inactive_caller_status));
    }
}
