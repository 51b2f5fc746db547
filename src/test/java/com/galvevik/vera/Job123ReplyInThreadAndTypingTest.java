/*
 * Checks typing notices in both directions and a reply sent through the thread screen. BJORN's
 * typing notice must show in the room's label. Replying to a message opens a thread screen holding
 * only that message. Text typed there must produce ALICE's typing notice on the server, and
 * sending must deliver the reply and clear her typing. Back from the thread reopens the room,
 * whose newest row quotes the answered message.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.matrix.Homeserver;

/**
 * Job 123: her colleague's typing shows in the room; a message's reply action opens its thread,
 * where her typing reaches the server and her reply is sent as part of the thread, then shows in
 * the room quoting the message it answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job123ReplyInThreadAndTypingTest {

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
    public void aReplyGoesToTheThreadAndTypingIsShared() {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // Two messages, so the thread can be shown to hold only the answered one and not "Lunch at
        // noon".
        hs.sendText(design, ChatHost.BJORN, "Lunch at noon");
        hs.sendText(design, ChatHost.BJORN, "Can someone check the colours?");

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        AppHost.waitFor("the timeline", () -> ChatHost.messages(room).contains("Can someone check the colours?"));
        // The typing notice uses a 30000 timeout, far longer than the wait that follows, so the
        // label stays up while it is checked.
        hs.typing(design, ChatHost.BJORN, 30000);
        TextView typing = room.findViewById(R.id.label_typing);
        AppHost.waitFor("his typing", () -> typing.getVisibility() == View.VISIBLE);
        // The label is the sender's display name, then " is typing" and a single ellipsis
        // character, not three dots.
        assertEquals("Bj\u00f8rn Dahl is typing\u2026", typing.getText().toString());

        // Tapping a message opens a dialog; its reply action starts the thread screen, another
        // MtrxRoomMessagesActivity.
        ChatHost.tapMessage(room, "Can someone check the colours?");
        ShadowDialog.getLatestDialog().findViewById(R.id.reply).performClick();
        MtrxRoomMessagesActivity thread = AppHost.open(MtrxRoomMessagesActivity.class, AppHost.nextScreen(room));
        // equals rather than contains: the thread must hold exactly the one answered message.
        AppHost.waitFor("the thread", () -> ChatHost.messages(thread).equals(Arrays.asList("Can someone check the colours?")));
        EditText text = thread.findViewById(R.id.message_edit_text);
        text.setText("On it");
        // Setting the text alone, with no send, must produce a typing notice on the server.
        AppHost.waitFor("her typing on the server", () -> hs.typed(design).contains(ChatHost.ALICE));
        thread.findViewById(R.id.send_message_button).performClick();
        // The waits run in order: the server, then the thread timeline, then ALICE gone from
        // typingUsers, since sending must end her typing.
        AppHost.waitFor("the reply on the server", () -> hs.messages(design).contains("On it"));
        AppHost.waitFor("the reply in the thread", () -> ChatHost.messages(thread).contains("On it"));
        AppHost.waitFor("her typing over", () -> !hs.typingUsers(design).contains(ChatHost.ALICE));

        thread.onBackPressed();
        Intent back = AppHost.nextScreen(thread);
        // Back from the thread starts the room again in ACTION_DISPLAY_ROOM mode; -1 is returned
        // only if the extra is absent.
        assertEquals(MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM, back.getIntExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, -1));
        MtrxRoomMessagesActivity again = AppHost.open(MtrxRoomMessagesActivity.class, back);
        AppHost.waitFor("the reply in the room", () -> ChatHost.messages(again).contains("On it"));
        RecyclerView list = again.findViewById(R.id.room_messages_list);
        // The last attached child is taken as the newest row, which must be the reply.
        View reply = list.getChildAt(list.getChildCount() - 1);
        assertEquals("On it", ((TextView) reply.findViewById(R.id.user_message)).getText().toString());
        // The reply row quotes the answered text and its sender's display name, from the
        // quote_message and quote_sender_name views.
        assertEquals("Can someone check the colours?", ((TextView) reply.findViewById(R.id.quote_message)).getText().toString());
        assertEquals("Bj\u00f8rn Dahl", ((TextView) reply.findViewById(R.id.quote_sender_name)).getText().toString());
    }
}
