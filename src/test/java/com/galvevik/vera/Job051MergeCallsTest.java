package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 51: two calls merged into a conference from the call options: one line, the conference header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job051MergeCallsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void twoCallsBecomeOneConference() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.twoLines(host, "+4790000051", "+4790000052");

        CallHost.option(screen, R.id.button_merge);
        AppHost.waitFor("the conference", () -> CallHost.calls() == 1 && screen.getCurrentCall().isConference());
        assertEquals(1, host.server.callLines().size());
        assertEquals(screen.getString(R.string.callcontrol_text_conference), CallHost.text(screen, R.id.caller_name));
        assertEquals(screen.getString(R.string.callcontrol_text_conference_number_members, 3), CallHost.text(screen, R.id.caller_number));
    }
}
