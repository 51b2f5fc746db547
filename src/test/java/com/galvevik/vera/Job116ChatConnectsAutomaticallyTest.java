/*
 * Signs alice in and taps the chat tab. It checks that the tab leads to the Matrix rooms screen,
 * then waits until the rooms show and the Matrix control reports ready. The homeserver-backed
 * AppHost is started before each test and stopped after it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 116: after sign-in, the chat tab shows the rooms once the Matrix session is ready. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job116ChatConnectsAutomaticallyTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theChatTabShowsTheRoomsOnceConnected() {
        MainActivity main = host.signIn("alice", "2468");
        // The main window gets focus before the tap, as it would once shown on a device.
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        main.findViewById(R.id.layout_chat).performClick();
        // The intent is checked by class name before the activity is built from it.
        Intent next = AppHost.nextScreen(main);
        assertEquals(MtrxMainActivity.class.getName(), next.getComponent().getClassName());
        MtrxMainActivity chat = AppHost.open(MtrxMainActivity.class, next);
        // The wait is on the rooms view becoming visible; the session's readiness is then checked
        // directly.
        AppHost.waitFor("the rooms", () -> chat.findViewById(R.id.mtrxRoomsFragment).getVisibility() == View.VISIBLE);
        assertTrue(MtrxControl.isReady());
    }
}
