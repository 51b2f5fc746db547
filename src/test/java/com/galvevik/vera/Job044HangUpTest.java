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

/** Job 44: hang up a mobile call from the call screen: the platform's line ends, the screen closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job044HangUpTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void hangingUpEndsTheLine() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000044");
        String line = host.server.callLines().get(0);

        CallHost.tap(screen, R.id.hang_up_layout);
        AppHost.waitFor("the call screen closing", screen::isFinishing);
        AppHost.waitFor("the line's disconnect", () -> host.server.requests().contains("GET /restletrouter/v2/mobile/callcontrol/CallLine/" + line + "/disconnect -> 204"));
        assertTrue(host.server.callLines().isEmpty());
        assertEquals(0, CallHost.calls());
    }
}
