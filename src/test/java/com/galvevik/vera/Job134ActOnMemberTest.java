/*
 * Checks that tapping a member's avatar in a room's member list opens a popup whose three actions
 * each work. The details action starts ContactDetailsActivity, which must show the member's full
 * name. The call action must place a native call that carries "4131". The direct-chat action must
 * open a room in which the member holds an invite. The act method taps the avatar again before
 * each action and takes the newest dialog each time.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;

import java.util.ArrayList;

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
 * Job 134: a colleague's avatar in the members list opens his actions: his directory card, a call
 * to his number, and a direct chat with him.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job134ActOnMemberTest {

    /**
     * The Matrix user who joins the room; rows and the contact card are matched later by display
     * text, not by this ID.
     */
    private static final String DAVID = "@nordvik_31_V4131:127.0.0.1";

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
    public void aMembersAvatarOpensHisCardCallsHimAndChatsWithHim() {
        Homeserver hs = ChatHost.homeserver(host);
        String team = hs.createRoom("Team", null, null, false, ChatHost.ALICE);
        hs.join(team, DAVID);
        // Prepares CallHost's phone app before the call action, so nativeCall can report what was
        // dialled.
        CallHost.phoneApp();
        MtrxRoomMembersActivity members = ChatHost.openMembers(ChatHost.openRoom(ChatHost.openChat(host), "Team"));
        // Rows load asynchronously, so the test waits for David's row before tapping it.
        AppHost.waitFor("David's row", () -> ChatHost.memberRow(members, "David") != null);

        act(members, R.id.details_item);
        Intent card = AppHost.nextScreen(members);
        assertEquals(com.galvevik.vera.ui.activities.ContactDetailsActivity.class.getName(), card.getComponent().getClassName());
        android.app.Activity details = AppHost.open(com.galvevik.vera.ui.activities.ContactDetailsActivity.class, card);
        ArrayList<View> found = new ArrayList<>();
        // On each poll, findViewsWithText appends to found, so the wait ends as soon as any view
        // carries the name.
        AppHost.waitFor("David's card", () -> {
            details.getWindow().getDecorView().findViewsWithText(found, "David Foss", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });

        act(members, R.id.call_item);
        assertEquals("4131", CallHost.nativeCall());

        act(members, R.id.direct_chat_item);
        // The room ID comes from the ROOM_ID extra of the intent that the direct-chat action
        // started.
        String room = ChatHost.openedRoom(members).getStringExtra("ROOM_ID");
        assertEquals("invite", hs.membership(room, DAVID));
    }

    /** Taps David's avatar and the action in the popup. */
    private static void act(MtrxRoomMembersActivity members, int action) {
        ChatHost.memberRow(members, "David").findViewById(R.id.member_avatar).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Visibility is checked first because performClick fires even on a hidden view, so a
        // hidden action would otherwise pass.
        assertEquals(View.VISIBLE, popup.findViewById(action).getVisibility());
        popup.findViewById(action).performClick();
    }
}
