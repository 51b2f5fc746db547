/*
 * Toggles the show/hide caller-ID button twice. After each tap it waits for the sticky CallerId
 * event to report the matching hideCallerID value, first true and then false.
 */
package com.galvevik.vera;

import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 87: my number is hidden, then shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job087HideMyCallerIdTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theSwitchHidesAndShowsMyNumber() throws Exception {
        host = AppHost.start();
        CallerIdManagementActivity screen = Job085SeeMyCallerIdTest.openCallerIds(host.signIn("alice", "2468"));
        screen.findViewById(R.id.button_show_hide_caller_id).performClick();
        AppHost.waitFor("hidden", () -> hidden(true));
        // The second tap runs only after the hidden state has been seen, so it starts from hidden.
        screen.findViewById(R.id.button_show_hide_caller_id).performClick();
        AppHost.waitFor("shown", () -> hidden(false));
    }

    private static boolean hidden(boolean hidden) {
        CallerId now = EventBus.getDefault().getStickyEvent(CallerId.class);
        // Boolean.valueOf(...).equals(...) handles a null hideCallerID without unboxing it, so the
        // result is false rather than a thrown exception.
        return now != null && Boolean.valueOf(hidden).equals(now.call.hideCallerID);
    }
}
