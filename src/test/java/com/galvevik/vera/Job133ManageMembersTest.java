/*
 * Manages a member from the room settings, reached through the room menu, then the settings
 * screen, then the members screen. On Bjørn's row the remove button opens a popup that serves
 * three actions: moderator, ban, and ban again, which must undo the ban. Each step waits until his
 * row's state text shows the result: the moderator label, the banned label, then anything but
 * banned. The server checks show the ban took him out of the room and, after the unban, he can
 * join again.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.server.matrix.Homeserver;

/** Job 133: the room's admin makes a member moderator, then bans and unbans him. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job133ManageMembersTest {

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
    public void anAdminPromotesThenBansAndUnbansAMember() {
        Homeserver hs = ChatHost.homeserver(host);
        String team = hs.createRoom("Team", null, null, false, ChatHost.ALICE);
        hs.join(team, ChatHost.BJORN);

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Team");
        shadowOf(room).clickMenuItem(R.id.item_open_settings);
        MtrxRoomSettingsActivity settings = AppHost.open(MtrxRoomSettingsActivity.class, AppHost.nextScreen(room));
        settings.findViewById(R.id.room_members_container).performClick();
        MtrxRoomMembersActivity members = AppHost.open(MtrxRoomMembersActivity.class, AppHost.nextScreen(settings));
        // Waits until his row is laid out before acting on it.
        AppHost.waitFor("Bjørn's row", () -> bjorn(members) != null);

        act(members, R.id.action_moderator);
        AppHost.waitFor("the moderator", () -> state(members).equals(members.getString(R.string.mtrx_user_power_moderator)));
        act(members, R.id.action_ban);
        AppHost.waitFor("the ban", () -> state(members).equals(members.getString(R.string.mtrx_member_banned)));
        // The ban took him out of his joined rooms on the server.
        assertFalse(hs.joinedRooms(ChatHost.BJORN).contains(team));
        act(members, R.id.action_ban);
        // The unban counts as done once the label is no longer "banned"; no particular new label
        // is required.
        AppHost.waitFor("the unban", () -> !state(members).equals(members.getString(R.string.mtrx_member_banned)));
        // Rejoining on the server and then finding Team in his joined rooms shows the unban
        // reached the homeserver.
        hs.join(team, ChatHost.BJORN);
        assertTrue(hs.joinedRooms(ChatHost.BJORN).contains(team));
    }

    /** Bjørn's row in the members list (the one that is not alice's own), or null. */
    private static View bjorn(MtrxRoomMembersActivity members) {
        // Lays the list out at 1080×4000 on every call so its rows exist to scan; the first row
        // whose name starts with "Bj" is returned.
        RecyclerView list = members.findViewById(R.id.members_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.member_name)).getText().toString().startsWith("Bj")) return row;
        }
        return null;
    }

    private static String state(MtrxRoomMembersActivity members) {
        View row = bjorn(members);
        // An empty string when the row is missing keeps the equals checks in the waits false
        // instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.member_state)).getText().toString();
    }

    /** Opens Bjørn's action menu and picks the item. */
    private static void act(MtrxRoomMembersActivity members, int item) {
        // The popup opens from the remove_member button for every action, and the item is
        // delivered to its listener directly.
        bjorn(members).findViewById(R.id.remove_member).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
