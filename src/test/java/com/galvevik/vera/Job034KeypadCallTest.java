package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 34: a number typed on the keypad is called; on the mobile network, the phone app dials it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job034KeypadCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTypedNumberIsDialled() throws Exception {
        host = AppHost.start();
        CallHost.phoneApp();
        CallHost.dial(CallHost.focus(host.signIn("alice", "2468")), "+4790000034");
        assertEquals("+4790000034", CallHost.nativeCall());
    }
}
