/*
 * Checks the main screen's caller-ID tile and provides openCallerIds. That helper taps the tile,
 * confirms that the launched screen is CallerIdManagementActivity and opens it. It returns the
 * screen only after its radio group lists three numbers. The test reads the tile's name and number
 * only once the tile's detail layout is visible.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.CallerIdManagementActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 85: the main screen's caller-ID tile shows the number my calls present; it opens the caller-ID screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job085SeeMyCallerIdTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theTileShowsMyDirectLine() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        View tile = main.findViewById(R.id.callerIdFragment);
        // The texts are read only after the detail layout shows; reading them earlier would race
        // the loading of the caller ID.
        AppHost.waitFor("the caller ID", () -> tile.findViewById(R.id.detail_layout).getVisibility() == View.VISIBLE);
        assertEquals("My direct line", ((TextView) tile.findViewById(R.id.phone_username)).getText().toString());
        assertEquals("+47 22 33 41 00", ((TextView) tile.findViewById(R.id.phone_number)).getText().toString());
        // Only the helper's own checks matter here, that the tile opens the caller-ID screen with
        // its numbers, so the returned screen is not kept.
        openCallerIds(main);
    }

    /** Taps the caller-ID tile and opens the screen it leads to, once its numbers are listed. */
    static CallerIdManagementActivity openCallerIds(MainActivity main) {
        main.findViewById(R.id.callerIdFragment).performClick();
        AppHost.idle();
        Intent next = AppHost.nextScreen(main);
        // Comparing the class name catches a tap that starts the wrong screen before AppHost.open
        // is asked to build it.
        assertEquals(CallerIdManagementActivity.class.getName(), next.getComponent().getClassName());
        CallerIdManagementActivity screen = AppHost.open(CallerIdManagementActivity.class, next);
        android.widget.RadioGroup numbers = screen.findViewById(R.id.group_caller_cli);
        // Callers read the radio buttons right away, so the condition holds only when exactly
        // three numbers have been added.
        AppHost.waitFor("the numbers", () -> numbers.getChildCount() == 3);
        return screen;
    }
}
