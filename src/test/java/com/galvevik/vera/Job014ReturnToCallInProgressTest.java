package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 14: while a call is up on my mobile, the bottom bar of the main screen shows it; a tap on
 * the banner returns to the call screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job014ReturnToCallInProgressTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theBannerLeadsBackToTheCall() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");
        host.server.answer(host.server.incomingCall("+4790011223"));

        // back on the main screen
        MainActivity main = AppHost.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppHost.waitFor("the call banner", () -> main.findViewById(R.id.onOngoingCallStatus).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.main_activity_on_going_call), Job012MainScreenDashboardTest.text(main, R.id.call_state_text));

        ScreenHost.tap(main, R.id.onOngoingCallStatus);
        ScreenHost.follow(main, GroupCallControlActivity.class);
    }
}
