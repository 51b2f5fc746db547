/*
 * Seeds the stub homeserver with two rooms alice has joined, two messages in Design and an
 * invitation to Party. It then opens the chat and reads the room list as rows. Typing in the
 * search field must leave only Budget under the all-chats header, and closing the search must
 * bring back the full list.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MtrxMainActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 120: the search field filters the rooms by name; closing it gives the whole list:
 * invitations first under their header, then the rooms, the latest activity first, with unread counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job120BrowseAndSearchRoomsTest {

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
    public void invitationsComeFirstThenTheLatestRoomWithItsUnreadCount() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        String budget = hs.createRoom("Budget", "Money", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        hs.join(budget, ChatHost.ALICE);
        Thread.sleep(5); // the messages come later than the joins
        hs.sendText(design, ChatHost.BJORN, "First draft");
        hs.sendText(design, ChatHost.BJORN, "Second draft");
        hs.invite(hs.createRoom("Party", null, null, false, ChatHost.BJORN), ChatHost.ALICE);

        MtrxMainActivity chat = ChatHost.openChat(host);
        AppHost.waitFor("the rooms", () -> ChatHost.rows(chat).contains("Budget"));
        // Headers appear among the rows as their string in square brackets, so the expected text
        // is built from the string resource.
        String all = "[" + chat.getString(R.string.mtrx_rooms_separator_all_chats) + "]";
        EditText search = chat.findViewById(R.id.search_src_text);
        search.requestFocus();
        search.setText("bud");
        // The wait ends when Design drops out, because the filtered list still keeps the header
        // and the trailing "-" row.
        AppHost.waitFor("the search result", () -> !ChatHost.rows(chat).contains("Design"));
        // "bud" matches Budget despite the case difference; Design and Party do not match.
        assertEquals(Arrays.asList(all, "Budget", "-"), ChatHost.rows(chat));

        chat.findViewById(R.id.close_search).performClick();
        // Party shows only in the full list, so its return marks the search as closed.
        AppHost.waitFor("the whole list", () -> ChatHost.rows(chat).contains("Party"));
        String invitations = "[" + chat.getString(R.string.mtrx_rooms_separator_invitations) + "]";
        // Design comes before Budget because bjorn's two messages, sent after both joins, make it
        // the latest activity.
        assertEquals(Arrays.asList(invitations, "Party", all, "Design", "Budget", "-"), ChatHost.rows(chat));
        TextView unread = ChatHost.row(chat, "Design").findViewById(R.id.notification_number);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // The count 2 comes from the two texts bjorn sent to Design.
        assertEquals("2", unread.getText().toString());
        // Budget has no messages, so its counter is INVISIBLE, keeping its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, ChatHost.row(chat, "Budget").findViewById(R.id.notification_number).getVisibility());
    }
}
