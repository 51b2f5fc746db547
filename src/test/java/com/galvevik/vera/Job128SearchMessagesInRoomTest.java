/*
 * Checks that message search stays inside one room. Two rooms each hold a message with "budget",
 * and the search starts from Design. The search screen is the same room activity, opened from an
 * intent whose action extra asks for search, with the message input hidden. Typing the query and
 * pressing the keyboard's search key runs it. The expected list holds both Design matches in send
 * order, matches "Budget" and "budget" alike, and leaves out Finance's message and "Lunch at
 * noon".
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

/** Job 128: the room's search finds, on the homeserver, the room's messages holding the words, oldest first, and only that room's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job128SearchMessagesInRoomTest {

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
    public void theSearchListsTheRoomsMatchingMessages() {
        Homeserver hs = ChatHost.homeserver(host);
        // Finance also holds a budget message, so a search that ignored the room would give three
        // results instead of two.
        String finance = hs.createRoom("Finance", null, null, false, ChatHost.BJORN);
        hs.join(finance, ChatHost.ALICE);
        hs.sendText(finance, ChatHost.BJORN, "Budget for the third quarter");
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        hs.sendText(design, ChatHost.BJORN, "Budget draft attached");
        hs.sendText(design, ChatHost.BJORN, "Lunch at noon");
        hs.sendText(design, ChatHost.ALICE, "Is the budget final?");

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        AppHost.waitFor("the timeline", () -> ChatHost.messages(room).contains("Is the budget final?"));
        shadowOf(room).clickMenuItem(R.id.search);
        // The menu tap does not search in place; it starts a new screen. -1 is the default if the
        // action extra is missing, so a missing extra fails the next assert.
        Intent next = AppHost.nextScreen(room);
        assertEquals(MtrxRoomMessagesActivity.ACTION_DISPLAY_SEARCH, next.getIntExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, -1));
        // Robolectric does not start the next activity by itself, so the search screen is built
        // here from that intent.
        MtrxRoomMessagesActivity search = AppHost.open(MtrxRoomMessagesActivity.class, next);
        assertEquals(View.GONE, search.findViewById(R.id.im_input_layout).getVisibility());
        EditText query = search.findViewById(R.id.search_src_text);
        query.setText("budget");
        // Submits the query as the keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        AppHost.waitFor("the results", () -> !ChatHost.messages(search).isEmpty());
        // "Budget draft attached" was sent before "Is the budget final?", so this order is oldest
        // first.
        assertEquals(Arrays.asList("Budget draft attached", "Is the budget final?"), ChatHost.messages(search));
    }
}
