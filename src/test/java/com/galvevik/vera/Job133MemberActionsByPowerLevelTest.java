/*
 * Builds rooms on the stub homeserver where ALICE holds different power levels, opens each room's
 * member list and checks one member row per room. The seen method folds three facts into one
 * string, "+add|role|menu items", so a single assertEquals covers a whole row. The members method
 * opens a room's list and polls until a KARI or BJORN row exists, because rows arrive
 * asynchronously. AppHost is started before and stopped after each test.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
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

/**
 * Job 133's rules: what alice may do to a member follows her power level. Admin (100): every
 * action, the moderator one turning a moderator back to normal; above 80: the role actions only;
 * 80 or less: none, and no adding; in an announcement channel: no kick, ban nor adding. An admin's
 * row has no actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job133MemberActionsByPowerLevelTest {

    /**
     * Created fresh in start and stopped in stop, so no rooms or session carry over between tests.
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
    public void theActionsOnAMemberFollowMyPowerLevel() {
        Homeserver hs = ChatHost.homeserver(host);
        String admin = hs.createRoom("Admin", null, null, false, ChatHost.ALICE);
        hs.join(admin, ChatHost.BJORN);
        // BJORN gets 50 in ALICE's room and shows as moderator, so the admin's menu on him offers
        // to make him normal rather than moderator.
        hs.setPowerLevel(admin, ChatHost.ALICE, ChatHost.BJORN, 50);
        String deputy = hs.createRoom("Deputy", null, null, false, ChatHost.BJORN);
        String member = hs.createRoom("Member", null, null, false, ChatHost.BJORN);
        for (String room : new String[]{deputy, member}) {
            hs.join(room, ChatHost.ALICE);
            hs.join(room, ChatHost.KARI);
        }
        // ALICE gets 90 in BJORN's room: above 80 but below admin, which should leave her only the
        // role actions.
        hs.setPowerLevel(deputy, ChatHost.BJORN, ChatHost.ALICE, 90);
        // Unlike the other rooms, News is created with the alias argument; it is the room expected
        // to lose kick, ban and adding.
        String news = hs.createRoom("News", null, "#comannouncement_news", false, ChatHost.ALICE);
        hs.join(news, ChatHost.BJORN);

        MtrxMainActivity chat = ChatHost.openChat(host);
        String mod = chat.getString(R.string.mtrx_user_power_moderator), makeAdmin = chat.getString(R.string.mtrx_user_admin_menu_item),
                makeMod = chat.getString(R.string.mtrx_user_moderator_menu_item), makeNormal = chat.getString(R.string.mtrx_user_normal_menu_item),
                ban = chat.getString(R.string.mtrx_user_ban_menu_item), kick = chat.getString(R.string.mtrx_user_kick_menu_item);

        MtrxRoomMembersActivity members = members(chat, "Admin");
        // Expected row: adding visible, BJORN shown as moderator, and four actions in menu order.
        assertEquals("+add|" + mod + "|" + makeAdmin + ", " + makeNormal + ", " + ban + ", " + kick, seen(members, "Bj"));
        members = members(chat, "Deputy");
        assertEquals("+add||" + makeAdmin + ", " + makeMod, seen(members, "Kari"));
        // BJORN created this room, so his row shows the admin role and no menu button, which seen
        // records as a trailing "-".
        assertEquals("+add|" + chat.getString(R.string.mtrx_user_power_admin) + "|-", seen(members, "Bj"));
        // With no raised level in this room, ALICE gets no adding, and KARI's row has neither role
        // text nor menu.
        assertEquals("-||-", seen(members(chat, "Member"), "Kari"));
        assertEquals("-||" + makeAdmin + ", " + makeMod, seen(members(chat, "News"), "Bj"));
    }

    private static MtrxRoomMembersActivity members(MtrxMainActivity chat, String room) {
        MtrxRoomMembersActivity members = ChatHost.openMembers(ChatHost.openRoom(chat, room));
        AppHost.waitFor("the members of " + room, () -> ChatHost.memberRow(members, "Kari") != null || ChatHost.memberRow(members, "Bj") != null);
        return members;
    }

    /** "Whether I may add members|the member's role|his menu's actions" ("-": no menu). */
    private static String seen(MtrxRoomMembersActivity members, String name) {
        View row = ChatHost.memberRow(members, name);
        // The add prefix comes from room_members_container's visibility alone, not from anything
        // in the row.
        String out = (members.findViewById(R.id.room_members_container).getVisibility() == View.VISIBLE ? "+add|" : "-|")
                + ((TextView) row.findViewById(R.id.member_state)).getText() + "|";
        // A hidden remove_member button ends the string with "-", so no menu reads differently
        // from an empty menu.
        if (row.findViewById(R.id.remove_member).getVisibility() != View.VISIBLE) return out + "-";
        row.findViewById(R.id.remove_member).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        StringBuilder items = new StringBuilder();
        // Only visible items are joined, with ", " between them, in menu order.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        return out + items;
    }
}
