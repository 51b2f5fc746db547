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
        GroupCallControlActivity screen = CallHost.twoSoftphoneCalls(host, "4117", "4118");
        assertEquals("held", AmsipFarEnd.state(AmsipFarEnd.calls()[0]));
        assertEquals("answered", AmsipFarEnd.state(AmsipFarEnd.calls()[1]));
        assertEquals(screen.getString(R.string.label_on_hold), CallHost.text(screen, R.id.inactive_caller_status));
    }
}
