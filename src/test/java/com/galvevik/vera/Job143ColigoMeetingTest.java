/*
 * Checks the Coligo screen's three actions in one run. The first button opens the user's room with
 * a host query, join opens the exact typed link as a view intent, and the third button shares text
 * holding the room's public link. Setup and the button and join helpers are reused from the Zoom
 * tests.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.ui.activities.ColigoLauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 143: Settings > Coligo: start opens my room as its host, join opens the link typed in the
 * dialog, invite shares my room's public link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job143ColigoMeetingTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void startJoinAndInvite() throws Exception {
        host = Job140StartMyZoomMeetingTest.startWithMeetingRooms();
        ColigoLauncherActivity coligo = Job140StartMyZoomMeetingTest.openFromSettings(host, R.id.settings_coligo, ColigoLauncherActivity.class);

        // Button indexes follow the Zoom screen's order: 0 starts, 2 invites.
        assertEquals("https://meet.example.com/alice?host=alice", Job140StartMyZoomMeetingTest.button(coligo, 0).getDataString());
        Intent join = Job140StartMyZoomMeetingTest.join(coligo, "https://meet.example.com/bjorn");
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://meet.example.com/bjorn", join.getDataString());

        // As on the Zoom screen, the send intent sits inside EXTRA_INTENT of the button's intent.
        Intent share = Job140StartMyZoomMeetingTest.button(coligo, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://meet.example.com/alice"));
    }
}
