/*
 * Opens Camilla Eriksen's card and checks that its join-meeting row is visible. It then clicks the
 * button in that row and expects a VIEW intent on her meeting link.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 31: a colleague's card offers to join their Coligo meeting room, which opens its link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job031JoinContactColigoMeetingTest {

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
    public void theMeetingLinkOpens() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-23", "Camilla Eriksen");
        // Checks visibility before the click, so a hidden row fails here and not at the click.
        assertEquals(View.VISIBLE, card.findViewById(R.id.join_meeting_coligo).getVisibility());
        card.findViewById(R.id.join_meeting_coligo_button).performClick();
        Intent meeting = AppHost.nextScreen(card);
        assertEquals(Intent.ACTION_VIEW, meeting.getAction());
        // The link is carried as the intent's data URI.
        assertEquals("https://meet.example.com/coligo/camilla.eriksen", meeting.getDataString());
    }
}
