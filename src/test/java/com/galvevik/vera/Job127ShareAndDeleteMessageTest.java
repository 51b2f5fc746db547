/*
 * Seeds the Design room with one message from Bjørn and one from Alice, opens it in the app and
 * uses the message actions dialog twice. Share is used on Bjørn's message, and the intent the room
 * screen starts must carry its text. Delete is used on Alice's own message, which must vanish from
 * the server and then from the timeline. Each test gets its own AppHost, started before and
 * stopped after it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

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

/** Job 127: a message's actions share its text, and delete her own message from the room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job127ShareAndDeleteMessageTest {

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
    public void aMessageIsSharedAndHerOwnIsDeleted() {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        hs.sendText(design, ChatHost.BJORN, "Mock-ups are ready");
        hs.sendText(design, ChatHost.ALICE, "Wrong room, sorry");

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        // Alice's message was sent last, so once it shows, both messages are in the timeline and
        // can be tapped.
        AppHost.waitFor("the timeline", () -> ChatHost.messages(room).contains("Wrong room, sorry"));
        ChatHost.tapMessage(room, "Mock-ups are ready");
        // The dialog is found as the latest one shown, so it must be the one this tap just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        Intent share = AppHost.nextScreen(room);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Mock-ups are ready", share.getStringExtra(Intent.EXTRA_TEXT));

        ChatHost.tapMessage(room, "Wrong room, sorry");
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Both waits are needed: the server check shows the delete was sent, and the timeline
        // check shows the screen dropped the message too.
        AppHost.waitFor("the deletion on the server", () -> !hs.messages(design).contains("Wrong room, sorry"));
        AppHost.waitFor("the deletion in the timeline", () -> !ChatHost.messages(room).contains("Wrong room, sorry"));
        // Only Bjørn's message is left on the server and the timeline is not empty, so the delete
        // removed one message and not the whole room.
        assertEquals(Arrays.asList("Mock-ups are ready"), hs.messages(design));
        assertFalse(ChatHost.messages(room).isEmpty());
    }
}
