/*
 * Checks two room settings actions from the chat list's side. Marking Design as a favourite moves
 * it under the starred separator, above the all-chats section. Leaving Budget after the
 * confirmation removes it from ALICE's joined rooms on the homeserver, sets RESULT_OK on the
 * settings screen and drops its row. Rows are compared through ChatHost.rows, where bracketed
 * entries are section headers built from the app's strings, and every expected list ends in "-".
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;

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
 * Job 135: a room made favourite moves to the favourites section of the list; a room left from
 * its settings leaves the list and the server's members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job135RoomSettingsFavouriteAndLeaveTest {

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
    public void aFavouriteGoesToItsSectionAndALeftRoomGoes() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String budget = hs.createRoom("Budget", null, null, false, ChatHost.BJORN);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // The pause gives the two joins distinct times; the order expected next puts Budget above
        // Design.
        Thread.sleep(5); // Budget is the latest
        hs.join(budget, ChatHost.ALICE);

        MtrxMainActivity chat = ChatHost.openChat(host);
        String all = "[" + chat.getString(R.string.mtrx_rooms_separator_all_chats) + "]";
        String starred = "[" + chat.getString(R.string.mtrx_rooms_separator_starred_chats) + "]";
        // Expected order before any favourite: the all-chats header, Budget, Design, then the
        // closing entry.
        AppHost.waitFor("the rooms", () -> ChatHost.rows(chat).equals(Arrays.asList(all, "Budget", "Design", "-")));

        settings(ChatHost.openRoom(chat, "Design")).findViewById(R.id.favorites_container).performClick();
        // Design moves to a starred section placed before the all-chats section, which keeps only
        // Budget.
        AppHost.waitFor("the favourite", () -> ChatHost.rows(chat).equals(Arrays.asList(starred, "Design", all, "Budget", "-")));

        MtrxRoomSettingsActivity budgetSettings = settings(ChatHost.openRoom(chat, "Budget"));
        budgetSettings.findViewById(R.id.room_leave_container).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the room to be left", () -> !hs.joinedRooms(ChatHost.ALICE).contains(budget));
        // The settings screen's result code, read through its shadow, must be RESULT_OK once the
        // room is left.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(budgetSettings).getResultCode());
        AppHost.waitFor("the list without it", () -> !ChatHost.rows(chat).contains("Budget"));
        assertFalse(ChatHost.rows(chat).contains("Budget"));
    }

    /**
     * Opens settings from the room's menu item and builds the screen from the intent the room
     * started.
     */
    private static MtrxRoomSettingsActivity settings(MtrxRoomMessagesActivity room) {
        shadowOf(room).clickMenuItem(R.id.item_open_settings);
        return AppHost.open(MtrxRoomSettingsActivity.class, AppHost.nextScreen(room));
    }
}
