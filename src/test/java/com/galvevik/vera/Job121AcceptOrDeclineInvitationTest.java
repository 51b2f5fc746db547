/*
 * Checks the invitation flow on the chat list against the stub homeserver. ChatHost.BJORN creates
 * two rooms and invites ChatHost.ALICE to both. The test declines one invitation from its row and
 * accepts the other. After each action it checks both the list rows and the homeserver's
 * joined-room list for ALICE. UI steps poll conditions through AppHost.waitFor rather than
 * sleeping, so each assertion runs only after the asynchronous list update it depends on.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/** Job 121: declining an invitation removes it; accepting one joins the room and opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job121AcceptOrDeclineInvitationTest {

    /**
     * Created fresh before each test and stopped after it, so each test gets its own host and the
     * homeserver obtained from it.
     */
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
    public void declineRemovesTheInvitationAndAcceptOpensTheRoom() {
        Homeserver hs = ChatHost.homeserver(host);
        // The last argument makes BJORN the creator; ALICE is only invited, so both rooms start as
        // invitations in her list.
        String party = hs.createRoom("Party", null, null, false, ChatHost.BJORN);
        String spam = hs.createRoom("Spam", null, null, false, ChatHost.BJORN);
        hs.invite(party, ChatHost.ALICE);
        hs.invite(spam, ChatHost.ALICE);

        MtrxMainActivity chat = ChatHost.openChat(host);
        ChatHost.searchAndClose(chat, "x");
        // The list fills asynchronously, so the row for Spam is polled for before its decline
        // button is used.
        AppHost.waitFor("the invitations", () -> ChatHost.rows(chat).contains("Spam"));
        ChatHost.row(chat, "Spam").findViewById(R.id.decline_button).performClick();
        AppHost.waitFor("the declined invitation to go", () -> !ChatHost.rows(chat).contains("Spam"));
        // Repeated after the decline, so the Party row is looked for after the same
        // search-and-close step as the first wait.
        ChatHost.searchAndClose(chat, "x");
        AppHost.waitFor("the other invitation", () -> ChatHost.rows(chat).contains("Party"));
        assertFalse(ChatHost.rows(chat).contains("Spam"));
        // Declining must also leave Spam out of ALICE's joined rooms on the homeserver, not only
        // remove the row.
        assertFalse(hs.joinedRooms(ChatHost.ALICE).contains(spam));

        ChatHost.row(chat, "Party").findViewById(R.id.accept_button).performClick();
        // A one-element array lets the polling lambda store the intent it found, since a lambda
        // can only capture effectively final locals.
        Intent[] next = new Intent[1];
        AppHost.waitFor("the room", () -> (next[0] = AppHost.nextScreen(chat)) != null);
        // The accepted room opens in MtrxRoomMessagesActivity, and its ROOM_ID extra must equal
        // the id createRoom returned for Party.
        assertEquals(MtrxRoomMessagesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(party, next[0].getStringExtra("ROOM_ID"));
        // Accepting must have joined ALICE to the room on the server as well as opening the
        // screen.
        assertTrue(hs.joinedRooms(ChatHost.ALICE).contains(party));
    }
}
