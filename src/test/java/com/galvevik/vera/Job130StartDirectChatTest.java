package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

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

        MtrxRoomMembersActivity members = newDirectChat(chat, R.id.direct_chat_button);
        ChatHost.searchToInvite(members, "bj", "Bj\u00f8rn Dahl").findViewById(R.id.button_direct_chat).performClick();
        String bjornRoom = openedRoom(members);
        hs.join(bjornRoom, ChatHost.BJORN); // he was invited
        assertTrue(hs.joinedRooms(ChatHost.BJORN).contains(bjornRoom));

        members = newDirectChat(chat, R.id.direct_chat_external_member_button);
        ((EditText) ChatHost.invite(members).findViewById(R.id.search_members)).setText("Kari.Nordmann@partner.example");
        ChatHost.invite(members).findViewById(R.id.invite_external_member_button).performClick();
        String kariRoom = openedRoom(members);
        hs.join(kariRoom, "@kari.nordmann:partner.example");
        assertTrue(hs.joinedRooms("@kari.nordmann:partner.example").contains(kariRoom));
    }

    /** FAB, direct chat, then the colleague or external choice. */
    private static MtrxRoomMembersActivity newDirectChat(MtrxMainActivity chat, int choice) {
        chat.findViewById(R.id.button_actions).performClick();
        chat.findViewById(R.id.button_direct_chat).performClick();
        MtrxRoomMembersActivity members = AppHost.open(MtrxRoomMembersActivity.class, AppHost.nextScreen(chat));
        ChatHost.invite(members).findViewById(choice).performClick();
        return members;
    }

    /** Waits for the room screen the app opens and gives its room id. */
    private static String openedRoom(MtrxRoomMembersActivity members) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("the new room", () -> (next[0] = AppHost.nextScreen(members)) != null);
        assertEquals(MtrxRoomMessagesActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0].getStringExtra("ROOM_ID");
    }
}
