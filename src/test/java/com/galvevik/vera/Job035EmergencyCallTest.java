package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 35: an emergency number goes straight to the phone app on the mobile network, even for a
 * profile whose calls otherwise go through the platform's open number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job035EmergencyCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theEmergencyNumberIsDialledNatively() throws Exception {
        ScreenHost.seedWith(seed -> seed.getAsJsonObject("account").getAsJsonObject("profile").addProperty("isConvergent", false));
        host = AppHost.start();
        CallHost.phoneApp();
        CallHost.dial(CallHost.focus(host.signIn("alice", "2468")), "112");
        assertEquals("112", CallHost.nativeCall());
        assertTrue(host.server.requests().stream().noneMatch(r -> r.contains("openNumber")));
    }
}
