/*
 * Checks the invitation from the Zoom screen: the third button's intent carries a send intent
 * whose text holds the personal room number and its join link.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 142: Settings > Zoom > invite shares a text with my personal room's number and link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job142InviteToMyZoomMeetingTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void theInvitationCarriesMyRoom() throws Exception {
        host = Job140StartMyZoomMeetingTest.startWithMeetingRooms();
        ZoomAppLauncherActivity zoom = Job140StartMyZoomMeetingTest.openFromSettings(host, R.id.settings_zoom, ZoomAppLauncherActivity.class);
        // The button's intent wraps the actual share in EXTRA_INTENT, as a chooser intent does, so
        // the send intent is read from there.
        Intent share = Job140StartMyZoomMeetingTest.button(zoom, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text doubles as the failure message, so a mismatch shows what was shared; both the
        // bare number and the link must appear.
        assertTrue(text, text.contains("8123456789") && text.contains("https://zoom.us/j/8123456789"));
    }
}
