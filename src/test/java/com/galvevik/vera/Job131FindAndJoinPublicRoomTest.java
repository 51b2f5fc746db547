/*
 * Walks the public room flow. The actions menu opens the public room search screen, the toolbar
 * search narrows the list to one room, tapping it asks for confirmation, and confirming opens the
 * room screen. The opened room is then matched to the platform's community room list, by name to
 * matrixRoomID, and to the homeserver's joined rooms for Alice. A message sent in the room must
 * reach the server. rooms() and names() force a layout of the list so its rows exist to read.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxSearchPublicRoomActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 131: the user searches the public rooms, taps one and confirms; the platform has her
 * invited, the room opens with her joined, and she writes in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job131FindAndJoinPublicRoomTest {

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
    public void aPublicRoomFoundBySearchIsJoinedAndWrittenIn() {
        MtrxMainActivity chat = ChatHost.openChat(host);
        chat.findViewById(R.id.button_actions).performClick();
        chat.findViewById(R.id.button_public_room).performClick();
        MtrxSearchPublicRoomActivity search = AppHost.open(MtrxSearchPublicRoomActivity.class, AppHost.nextScreen(chat));
        AppHost.leave(chat);                            // covered by the search screen, as on a device
        // "General" showing means the first load of the list is done before the search starts.
        AppHost.waitFor("the public rooms", () -> names(search).contains("General"));

        MenuItem item = ((Toolbar) search.findViewById(R.id.toolbar_subpage_mtrx)).getMenu().findItem(R.id.search);
        // The item is expanded before its search view gets the query, as a tap on the search icon
        // would do. Passing false to setQuery only sets the text and does not submit it.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("lunch", false);
        // The whole list must equal one row, "Lunch club", so the rooms that don't match were
        // filtered out.
        AppHost.waitFor("the search result", () -> names(search).equals(List.of("Lunch club")));
        // After filtering, child 0 is the only row; the click goes to its room_line view.
        rooms(search).getChildAt(0).findViewById(R.id.room_line).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text must be the confirm string filled in with the room's name.
        assertEquals(search.getString(R.string.mtrx_confirm_join_room_dialog, "Lunch club"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MtrxRoomMessagesActivity room = AppHost.open(MtrxRoomMessagesActivity.class, ChatHost.openedRoom(search));
        // The room screen must not close itself as soon as it opens with this intent.
        assertFalse(room.isFinishing());
        assertEquals("Lunch club", ((TextView) room.findViewById(R.id.label)).getText().toString());
        // The room id is looked up on the platform by name. get() throws if no room has that name.
        // The intent must carry this same id, and the homeserver must list it as joined.
        String lunch = host.server.communityRooms().stream().filter(r -> "Lunch club".equals(r.get("roomName").getAsString()))
                .findFirst().get().get("matrixRoomID").getAsString();
        assertEquals(lunch, room.getIntent().getStringExtra("ROOM_ID"));
        assertTrue(ChatHost.homeserver(host).joinedRooms(ChatHost.ALICE).contains(lunch));

        ((EditText) room.findViewById(R.id.message_edit_text)).setText("Count me in");
        room.findViewById(R.id.send_message_button).performClick();
        AppHost.waitFor("the message on the server", () -> ChatHost.homeserver(host).messages(lunch).contains("Count me in"));
    }

    /**
     * Measures the list at exactly 1080×4000 and lays it out at that size, so the adapter creates
     * rows for the items that fit. It is called before each read, so rows match the current data.
     */
    private static RecyclerView rooms(MtrxSearchPublicRoomActivity search) {
        RecyclerView list = search.findViewById(R.id.rooms_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Room names of the laid-out rows, in list order; the list is empty until data arrives.
     */
    private static List<String> names(MtrxSearchPublicRoomActivity search) {
        RecyclerView list = rooms(search);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.room_name)).getText().toString());
        return out;
    }
}
