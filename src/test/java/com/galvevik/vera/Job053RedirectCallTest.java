package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 53: a ringing call is redirected to a number picked on the keypad from the call options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job053RedirectCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theRingingCallGoesToThePickedNumber() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        android.app.Activity main = CallHost.focus(host.signIn("alice", "2468"));
        String line = host.server.incomingCall("+4790000053");
        GroupCallControlActivity screen = CallHost.fromBanner(main);

        CallHost.option(screen, R.id.button_redirect);
        CallHost.pickNumber(screen, "4117");
        assertTrue(CallHost.popup().startsWith(screen.getString(R.string.callcontrol_text_call_options_redirect)));
        AppHost.waitFor("the line redirected", () -> host.server.callLines().isEmpty()
                && host.server.requests().contains("POST /restletrouter/v2/mobile/callcontrol/CallLine/" + line + "/redirect -> 204"));
    }
}
