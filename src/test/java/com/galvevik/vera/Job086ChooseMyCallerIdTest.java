/*
 * Picks a second allowed number on the caller-ID screen. It then waits until the sticky CallerId
 * event on the default EventBus reports that number as the one presented.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 86: another allowed number is chosen as my caller ID. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job086ChooseMyCallerIdTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theSwitchboardNumberIsPresented() throws Exception {
        host = AppHost.start();
        CallerIdManagementActivity screen = Job085SeeMyCallerIdTest.openCallerIds(host.signIn("alice", "2468"));
        RadioGroup numbers = screen.findViewById(R.id.group_caller_cli);
        // Each button's text is the number followed by a space and its label; the first button is
        // the current choice and starts checked.
        assertEquals("+47 22 33 41 00 My direct line", ((RadioButton) numbers.getChildAt(0)).getText().toString());
        assertEquals(true, ((RadioButton) numbers.getChildAt(0)).isChecked());
        // Clicking the button, rather than setting it checked, goes through the screen's own click
        // handling.
        numbers.getChildAt(1).performClick();
        // The null check covers the time before any CallerId has been posted. The number is
        // compared in its unspaced form, unlike the button text.
        AppHost.waitFor("the new caller ID", () -> {
            CallerId now = EventBus.getDefault().getStickyEvent(CallerId.class);
            return now != null && "+4722334000".equals(now.call.pstnNumber);
        });
    }
}
