/*
 * Covers two invite paths. First, in a room Alice created, the add row on the members screen leads
 * to a directory search; Bjørn is selected and invited, and the server must show him invited.
 * Second, in a new direct chat with Bjørn, an external user is invited by e-mail. A dialog then
 * asks for a name, and the result is a new group room, Project, with Bjørn and Kari both invited.
 * add() waits for a row to show before tapping it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import stubs.server.matrix.Homeserver;

/**
 * Job 132: the room's admin invites a colleague picked in the directory; in a direct chat,
 * inviting an external user found by e-mail makes a new group room with all of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job132InviteMembersTest {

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
    public void aColleagueIsInvitedAndADirectChatGrowsIntoANewGroupRoom() {
        Homeserver hs = ChatHost.homeserver(host);
        // Alice is the creator of Team; Bjørn is not in it yet.
        String team = hs.createRoom("Team", null, null, false, ChatHost.ALICE);
        MtrxMainActivity chat = ChatHost.openChat(host);

        MtrxRoomMembersActivity members = ChatHost.openMembers(ChatHost.openRoom(chat, "Team"));
        add(members, R.id.room_members_container);
        // Tapping the row's button only selects him; the invite-selected button below sends the
        // invitation.
        ChatHost.searchToInvite(members, "bj", "Bj\u00f8rn Dahl").findViewById(R.id.button_invite_member).performClick();
        ChatHost.invite(members).findViewById(R.id.invite_selected_member_button).performClick();
        AppHost.waitFor("Bj\u00f8rn's invitation", () -> "invite".equals(hs.membership(team, ChatHost.BJORN)));
        // The members screen is left so the next flow starts again from the main chat screen.
        AppHost.leave(members);

        MtrxRoomMembersActivity direct = ChatHost.newDirectChat(chat, R.id.direct_chat_button);
        ChatHost.searchToInvite(direct, "bj", "Bj\u00f8rn Dahl").findViewById(R.id.button_direct_chat).performClick();
        Intent room = ChatHost.openedRoom(direct);
        // The direct chat's members screen is left and the room it opened is built here, so the
        // members screen reached next belongs to the direct chat.
        AppHost.leave(direct);
        members = ChatHost.openMembers(AppHost.open(MtrxRoomMessagesActivity.class, room));
        add(members, R.id.room_external_members_container);
        ((EditText) ChatHost.invite(members).findViewById(R.id.search_members)).setText("kari.nordmann@partner.example");
        ChatHost.invite(members).findViewById(R.id.invite_external_member_button).performClick();
        // The wait needs an AlertDialog that also holds a room_name field, so a different latest
        // dialog does not end it.
        AppHost.waitFor("the new room's name", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.room_name) != null);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.room_name)).setText("Project");
        // Confirming the name creates the room; ROOM_ID of the room opened next is used for the
        // three server checks.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent group = ChatHost.openedRoom(members);
        String roomId = group.getStringExtra("ROOM_ID");
        assertEquals("Project", hs.roomName(roomId));
        assertEquals("invite", hs.membership(roomId, ChatHost.BJORN));
        assertEquals("invite", hs.membership(roomId, ChatHost.KARI));
    }

    /** Waits for the members list (the add rows show for an admin) and taps the add row. */
    private static void add(MtrxRoomMembersActivity members, int row) {
        // The row is looked up again on each poll and again before the tap.
        AppHost.waitFor("the add rows", () -> members.findViewById(row).getVisibility() == View.VISIBLE);
        members.findViewById(row).performClick();
        // Runs pending main-thread work from the tap before the caller goes on.
        AppHost.idle();
    }
}
