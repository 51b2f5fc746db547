/*
 * An admin removes a member from the room. Alice created Team and Bjørn has joined it. His row's
 * remove button opens a popup menu, and the kick item is delivered by calling the popup's listener
 * directly. The result is checked on the server as membership "leave", then on his row: the state
 * text reads the kicked string and the remove button is invisible.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.server.matrix.Homeserver;

/** Job 133: the room's admin removes a member from his row's menu; he is out of the room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job133KickMemberTest {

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
    public void anAdminKicksAMember() {
        Homeserver hs = ChatHost.homeserver(host);
        String team = hs.createRoom("Team", null, null, false, ChatHost.ALICE);
        hs.join(team, ChatHost.BJORN);

        MtrxRoomMembersActivity members = ChatHost.openMembers(ChatHost.openRoom(ChatHost.openChat(host), "Team"));
        // Rows are found by the name prefix "Bj".
        AppHost.waitFor("Bj\u00f8rn's row", () -> ChatHost.memberRow(members, "Bj") != null);
        ChatHost.memberRow(members, "Bj").findViewById(R.id.remove_member).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item click goes straight to the popup's listener, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_kick));

        // A kick shows on the server as "leave", the same membership as leaving by choice.
        AppHost.waitFor("the kick", () -> "leave".equals(hs.membership(team, ChatHost.BJORN)));
        String kicked = members.getString(R.string.mtrx_member_kicked);
        // The row is looked up again on each poll, not kept from before the kick.
        AppHost.waitFor("his row marked kicked", () -> kicked.equals(
                ((TextView) ChatHost.memberRow(members, "Bj").findViewById(R.id.member_state)).getText().toString()));
        assertEquals(View.INVISIBLE, ChatHost.memberRow(members, "Bj").findViewById(R.id.remove_member).getVisibility());
    }
}
