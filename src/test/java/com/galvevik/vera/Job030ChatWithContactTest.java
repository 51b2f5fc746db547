/*
 * Opens Bjørn Dahl's card, waits for the chat session, and clicks the card's chat entry. It then
 * checks that the next screen is the room messages screen for a direct room that lists him as a
 * member. The room is found through the ROOM_ID extra of the intent that opened that screen.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 30: the chat button of a colleague's card opens a direct chat room with them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job030ChatWithContactTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        // Ends the chat session that the test brought up, before the host itself stops.
        MtrxControl.lazyLogout();
        host.stop();
    }

    @Test
    public void aDirectRoomWithTheColleagueOpens() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        // The chat entry is clicked only once MtrxControl reports the session ready.
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        card.findViewById(R.id.im_layout).performClick();
        // A one-slot array lets the lambda below keep the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Polls until the card has started a screen and keeps that intent.
        AppHost.waitFor("the room screen", () -> (next[0] = AppHost.nextScreen(card)) != null);
        assertEquals(MtrxRoomMessagesActivity.class.getName(), next[0].getComponent().getClassName());
        // Looks the room up by the ID the screen was opened with.
        MtrxRoom room = MtrxRoom.getRoom(next[0].getStringExtra("ROOM_ID"));
        assertTrue(room.isDirectChat);
        assertTrue(room.isInMemberList(ChatHost.BJORN));
    }
}
