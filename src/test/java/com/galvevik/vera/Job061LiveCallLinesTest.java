package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 61: the app tracks the user's call lines on the platform live: a call that rings the
 * mobile shows in the ongoing-call banner, the call screen follows it as the platform answers it
 * and closes when the caller hangs up (the CallLines listener, GET CallLine, pushes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job061LiveCallLinesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aCallLineIsFollowedFromRingingToHangUp() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        MainActivity main = CallHost.focus(host.signIn("alice", "2468"));
        AppHost.waitFor("the call lines listener", () -> host.server.requests().stream()
                .anyMatch(r -> r.startsWith("GET /restletrouter/v2/mobile/callcontrol/CallLine?")));

        String line = host.server.incomingCall("+4790000001");
        View banner = main.findViewById(R.id.onOngoingCallStatus);
        AppHost.waitFor("the ongoing call banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        GroupCallControlActivity screen = CallHost.openCallScreen(main);
        assertEquals("+4790000001", CallHost.text(screen, R.id.caller_number));
        assertEquals(screen.getString(R.string.callcontrol_text_ringing_GSM), CallHost.text(screen, R.id.caller_status));

        host.server.answer(line);
        AppHost.waitFor("talking", () -> screen.getCurrentCall().getCallState() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hang_up_layout).getVisibility());

        host.server.remoteHangUp(line);
        AppHost.waitFor("the call screen closing", screen::isFinishing);
        assertEquals(0, CallHost.calls());
        assertTrue(host.server.callLines().isEmpty());
    }
}
