package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 52: transfer a call to the other one from the call options: both callers are joined, the user leaves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job052TransferCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTwoCallersAreConnectedAndTheUserLeaves() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.twoLines(host, "+4790000052", "+4790000053");

        CallHost.option(screen, R.id.button_transfer);
        AppHost.waitFor("the call screen closing", screen::isFinishing);
        assertTrue(host.server.callLines().isEmpty());
    }
}
