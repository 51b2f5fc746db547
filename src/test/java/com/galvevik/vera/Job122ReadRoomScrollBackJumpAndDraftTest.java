/*
 * Exercises one room screen through four flows in sequence: paging, back-paging, a kept draft and
 * a jump from search. A room of 70 texts is opened, and the opening page is checked. Then a
 * pull-to-refresh loads the older page. Next the draft is typed and the screen is torn down and
 * reopened. Finally a search result starts the room positioned on a chosen event. Each room screen
 * is a separate MtrxRoomMessagesActivity started from the intent the previous screen produced, so
 * steps must run in this order.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 122: a long room opens on its newest page; pulling the list down loads the older messages
 * from the homeserver; a search result opens the room on that event; the unsent text is kept when
 * she leaves the room and comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job122ReadRoomScrollBackJumpAndDraftTest {

    /**
     * Fresh per test; stopped in stop so no server state leaks between tests.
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
    public void olderMessagesLoadTheRoomJumpsToAnEventAndTheDraftIsKept() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // Sends 70 texts; the fifth is the kick-off message instead of "Note 5", so 69 texts start
        // with "Note " and search has exactly one match.
        for (int i = 1; i <= 70; i++) hs.sendText(design, ChatHost.BJORN, i == 5 ? "Kick-off moved to Monday" : "Note " + i);

        MtrxMainActivity chat = ChatHost.openChat(host);
        ActivityController<MtrxRoomMessagesActivity> first = openRoom(chat);
        MtrxRoomMessagesActivity room = first.get();
        // The opening page covers Note 11 to Note 70, 60 messages, and nothing older; Note 1 to
        // Note 10 and the kick-off message need a back-page.
        AppHost.waitFor("the newest page", () -> ChatHost.messages(room).contains("Note 70"));
        assertTrue(ChatHost.messages(room).contains("Note 11"));
        assertFalse(ChatHost.messages(room).contains("Note 10"));

        // Triggers the older-page load the way a pull would; see pullDown for how the listener is
        // reached.
        pullDown(room.findViewById(R.id.swipeRefreshLayout));
        AppHost.waitFor("the older page", () -> ChatHost.messages(room).contains("Note 1"));
        List<String> all = ChatHost.messages(room);
        // All 69 "Note " messages present exactly once means the back-page added the missing ten
        // without duplicating any row at the page boundary.
        assertEquals(69, all.stream().filter(m -> m.startsWith("Note ")).count());
        // Order checks: Note 1 sits above the kick-off message, and Note 10 above Note 11 across
        // the boundary between the two pages.
        assertTrue(all.indexOf("Note 1") < all.indexOf("Kick-off moved to Monday") && all.indexOf("Note 10") < all.indexOf("Note 11"));

        EditText text = room.findViewById(R.id.message_edit_text);
        // The draft is typed but never sent; it must survive leaving the screen.
        text.setText("Half a thought");
        room.onBackPressed();
        // The controller drives pause, stop and destroy, so the reopened screen is a new instance
        // and the draft cannot come from the old one's views.
        first.pause().stop().destroy();
        MtrxRoomMessagesActivity again = openRoom(chat).get();
        assertEquals("Half a thought", ((EditText) again.findViewById(R.id.message_edit_text)).getText().toString());

        // The search menu item starts another MtrxRoomMessagesActivity; its intent is read back
        // and opened as a separate screen.
        shadowOf(again).clickMenuItem(R.id.search);
        MtrxRoomMessagesActivity search = AppHost.open(MtrxRoomMessagesActivity.class, AppHost.nextScreen(again));
        EditText query = search.findViewById(R.id.search_src_text);
        query.setText("kick-off");
        // The keyboard's search action submits the query; lowercase "kick-off" must still match
        // "Kick-off".
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.waitFor("the search result", () -> ChatHost.messages(search).contains("Kick-off moved to Monday"));
        ChatHost.tapMessage(search, "Kick-off moved to Monday");
        Intent jump = AppHost.nextScreen(search);
        // A tapped result must start the room in ACTION_DISPLAY_SINCE_ID mode; -1 is only returned
        // if the extra is absent.
        assertEquals(MtrxRoomMessagesActivity.ACTION_DISPLAY_SINCE_ID, jump.getIntExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, -1));
        MtrxRoomMessagesActivity at = AppHost.open(MtrxRoomMessagesActivity.class, jump);
        RecyclerView list = at.findViewById(R.id.room_messages_list);
        // The room holds 70 texts, so more than 70 adapter items is taken as history on both sides
        // of the event being loaded.
        AppHost.waitFor("the room around the event", () -> list.getAdapter().getItemCount() > 70);
        // Lets layout and scrolling finish after the data arrives, before the attached children
        // are read.
        AppHost.idle();
        List<String> onScreen = new ArrayList<>();
        // Only attached children are on screen, so this collects the visible texts; rows without a
        // user_message view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_message);
            if (t != null) onScreen.add(t.getText().toString());
        }
        // The event is visible and the newest note is not, so the list is positioned at the event,
        // not at the bottom; the collected texts are the failure message.
        assertTrue(onScreen.toString(), onScreen.contains("Kick-off moved to Monday") && !onScreen.contains("Note 70"));
        // Positioning at the event still leaves both ends of the history loaded in the adapter.
        assertTrue(ChatHost.messages(at).containsAll(Arrays.asList("Note 1", "Note 70")));
    }

    /** Taps the room's row and opens the room screen the app starts, keeping its lifecycle. */
    private static ActivityController<MtrxRoomMessagesActivity> openRoom(MtrxMainActivity chat) {
        // The list fills asynchronously, so the row is polled for before it is clicked.
        AppHost.waitFor("the room row", () -> ChatHost.row(chat, "Design") != null);
        ChatHost.row(chat, "Design").performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor("the room screen", () -> (next[0] = AppHost.nextScreen(chat)) != null);
        // Built with buildActivity rather than AppHost.open so the caller gets the controller and
        // can drive its lifecycle itself.
        ActivityController<MtrxRoomMessagesActivity> c = Robolectric.buildActivity(MtrxRoomMessagesActivity.class, next[0]).setup();
        // Lets queued work on the new screen run before it is returned.
        AppHost.idle();
        return c;
    }

    /**
     * The user pulls the list down: the layout shows its spinner and, once the spinner has moved
     * into place (a view animation, which runs only on a drawn screen), tells its listener.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // A disabled layout would ignore a real pull, so the test fails here instead of calling
        // the listener anyway.
        assertTrue(swipe.isEnabled());
        // The refresh listener has no public getter, so it is read from the private mListener
        // field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Shows the spinner first, as the gesture would, then calls onRefresh directly instead of
        // waiting for the animation.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
