/*
 * Starts two direct chats from the main chat screen through ChatHost helpers. The first uses the
 * directory search to reach a colleague; the second uses an e-mail address to reach an external
 * user. Each one opens the members screen with its own button, picks or enters the other party,
 * and reads ROOM_ID from the room screen opened next. In each new room the homeserver must show
 * the other party as invited, not joined.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 130: from the new-chat button, a direct chat with a colleague found in the directory, then
 * one with an external user found by e-mail; each is created with the other party invited and opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job130StartDirectChatTest {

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
    public void aDirectChatWithAColleagueThenWithAnExternalUserIsCreatedAndOpened() {
        Homeserver hs = ChatHost.homeserver(host);
        MtrxMainActivity chat = ChatHost.openChat(host);

        MtrxRoomMembersActivity members = ChatHost.newDirectChat(chat, R.id.direct_chat_button);
        // "bj" is the search text and "Bjørn Dahl" the row the helper must find; the direct-chat
        // button in that row is tapped.
        ChatHost.searchToInvite(members, "bj", "Bj\u00f8rn Dahl").findViewById(R.id.button_direct_chat).performClick();
        String bjornRoom = ChatHost.openedRoom(members).getStringExtra("ROOM_ID");
        // "invite" means Bjørn was invited and has not yet accepted.
        assertEquals("invite", hs.membership(bjornRoom, ChatHost.BJORN));

        members = ChatHost.newDirectChat(chat, R.id.direct_chat_external_member_button);
        ((EditText) ChatHost.invite(members).findViewById(R.id.search_members)).setText("Kari.Nordmann@partner.example");
        ChatHost.invite(members).findViewById(R.id.invite_external_member_button).performClick();
        String kariRoom = ChatHost.openedRoom(members).getStringExtra("ROOM_ID");
        assertEquals("invite", hs.membership(kariRoom, ChatHost.KARI));
    }
}
