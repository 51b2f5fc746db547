/*
 * Sends one text from a room opened from the chat list. The test then checks that the text reaches
 * the homeserver, appears in the timeline and leaves the composer empty.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/** Job 123: in a room opened from the list, a typed message is sent and shows in the timeline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job123SendTextMessageTest {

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
    public void aTypedMessageReachesTheRoomAndTheTimeline() {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // One message from BJORN already exists, so the server list is expected to grow from one
        // entry to two.
        hs.sendText(design, ChatHost.BJORN, "Ready for review?");

        // The room is opened through the chat list, as a user would reach it.
        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        AppHost.waitFor("the timeline", () -> ChatHost.messages(room).contains("Ready for review?"));
        EditText text = room.findViewById(R.id.message_edit_text);
        text.setText("Yes, go ahead");
        room.findViewById(R.id.send_message_button).performClick();

        // Both the server copy and the timeline row are polled for, since the send completes
        // asynchronously.
        AppHost.waitFor("the message on the server", () -> hs.messages(design).contains("Yes, go ahead"));
        AppHost.waitFor("the message in the timeline", () -> ChatHost.messages(room).contains("Yes, go ahead"));
        // Exactly these two messages in this order shows the new text was sent once, after the
        // existing one.
        assertEquals(Arrays.asList("Ready for review?", "Yes, go ahead"), hs.messages(design));
        // The composer is cleared once the message is sent.
        assertTrue(text.getText().toString().isEmpty());
    }
}
