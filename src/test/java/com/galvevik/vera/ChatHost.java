package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;

import java.util.ArrayList;
import java.util.List;

import stubs.server.matrix.Homeserver;

/** The secure chat as alice reaches it: sign in, chat tab, rooms once the session is ready. */
public final class ChatHost {

    static final String ALICE = "@nordvik_42_V4100:127.0.0.1";
    static final String BJORN = "@nordvik_17_V4117:127.0.0.1";
    /** An external user, found in the Matrix directory by e-mail. */
    static final String KARI = "@kari.nordmann:partner.example";

    private ChatHost() {
    }

    static Homeserver homeserver(AppHost host) {
        return host.server.homeserver();
    }

    /** Signs alice in, taps the chat tab and waits for her rooms. */
    static MtrxMainActivity openChat(AppHost host) {
        return openChat(host.signIn("alice", "2468"));
    }

    /** Taps the chat tab of the main screen and waits for the rooms. */
    static MtrxMainActivity openChat(MainActivity main) {
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        main.findViewById(R.id.layout_chat).performClick();
        Intent next = AppHost.nextScreen(main);
        assertEquals(MtrxMainActivity.class.getName(), next.getComponent().getClassName());
        MtrxMainActivity chat = AppHost.open(MtrxMainActivity.class, next);
        AppHost.waitFor("the rooms", () -> chat.findViewById(R.id.mtrxRoomsFragment).getVisibility() == View.VISIBLE);
        return chat;
    }

    /** From the main screen: settings, then the messages row: the global chat settings. */
    public static com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity openChatSettings(MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.title_activity_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        com.galvevik.vera.ui.activities.SettingsActivity settings =
                AppHost.open(com.galvevik.vera.ui.activities.SettingsActivity.class, AppHost.nextScreen(main));
        settings.findViewById(R.id.settings_messages).performClick();
        return AppHost.open(com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity.class, AppHost.nextScreen(settings));
    }

    /** From the main screen: the chat settings' passphrase page; the passphrase is saved and the backup is manual. */
    public static void setPassphrase(MainActivity main, String passphrase) {
        android.app.Activity settings = openChatSettings(main);
        settings.findViewById(R.id.openManagePassphrase).performClick();
        android.app.Activity page = AppHost.open(com.galvevik.vera.ui.activities.MtrxPassphraseActivity.class, AppHost.nextScreen(settings));
        ((TextView) page.findViewById(R.id.passphrase)).setText(passphrase);
        ((TextView) page.findViewById(R.id.confirm_passphrase)).setText(passphrase);
        page.findViewById(R.id.save).performClick();
        AppHost.waitFor("the manual backup", () -> com.galvevik.vera.core.mtrx.MtrxControl.isReady()
                && com.galvevik.vera.core.mtrx.MtrxControl.getInstance().getBeysBackupLoadedMode() == com.galvevik.vera.core.mtrx.MtrxKeys.MODE_MANUAL);
    }

    /**
     * Alice logs out from the settings, then signs in on a new phone: the app's data is cleared
     * first (its preferences, as on a fresh install), so the chat logs in as a new device.
     */
    public static MainActivity newPhone(AppHost host, MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.title_activity_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        android.app.Activity settings = AppHost.open(com.galvevik.vera.ui.activities.SettingsActivity.class, AppHost.nextScreen(main));
        settings.findViewById(R.id.settings_logout).performClick();
        AppHost.waitFor("the login screen", () -> AppHost.nextScreen(settings) != null);
        AppHost.leave(androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()      // the screens it closed
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED).stream()
                .filter(android.app.Activity::isFinishing).toArray(android.app.Activity[]::new));
        android.content.Context app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        for (String prefs : new java.io.File(app.getDataDir(), "shared_prefs").list())
            app.getSharedPreferences(prefs.replace(".xml", ""), android.content.Context.MODE_PRIVATE).edit().clear().commit();
        com.galvevik.vera.core.models.Domain.storeDomain(app, host.server.baseUrl());
        return host.signIn("alice", "2468");
    }

    /** Types the passphrase in the passphrase dialog showing and presses save. */
    public static void typeInPassphraseDialog(android.app.Dialog dialog, String passphrase) {
        ((TextView) dialog.findViewById(R.id.passphrase)).setText(passphrase);
        dialog.findViewById(R.id.save).performClick();
    }

    /** The user searches, then closes the search: the whole list comes back, invitations first. */
    static void searchAndClose(MtrxMainActivity chat, String text) {
        android.widget.EditText search = chat.findViewById(R.id.search_src_text);
        search.requestFocus();
        search.setText(text);
        AppHost.idle();
        chat.findViewById(R.id.close_search).performClick();
    }

    /** The room list rows as laid out: their texts (room name, invitation name or header label). */
    static List<String> rows(MtrxMainActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rooms_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.room_name);
            TextView header = row.findViewById(R.id.header_label);
            out.add(name != null ? name.getText().toString() : header != null ? "[" + header.getText() + "]" : "-");
        }
        return out;
    }

    /** Taps the room's row and opens the room screen the app starts. */
    static com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity openRoom(MtrxMainActivity chat, String name) {
        AppHost.waitFor("the room " + name, () -> row(chat, name) != null);
        row(chat, name).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor("the room screen", () -> (next[0] = AppHost.nextScreen(chat)) != null);
        return AppHost.open(com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity.class, next[0]);
    }

    /** The texts of the message rows of a room screen, as laid out. */
    static List<String> messages(android.app.Activity room) {
        RecyclerView list = room.findViewById(R.id.room_messages_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_message);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** The views of this id in the timeline rows, as laid out (R.id.message_image: the image rows). */
    static List<View> inRows(android.app.Activity room, int id) {
        RecyclerView list = room.findViewById(R.id.room_messages_list);
        messages(room);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) out.add(v);
        }
        return out;
    }

    /** Taps the timeline row showing this text (opening its actions popup). */
    static void tapMessage(android.app.Activity room, String text) {
        RecyclerView list = room.findViewById(R.id.room_messages_list);
        messages(room);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_message);
            if (t != null && text.equals(t.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.layout_background).performClick();
                return;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /** The row showing this room or invitation name. */
    static View row(MtrxMainActivity chat, String name) {
        RecyclerView list = chat.findViewById(R.id.rooms_list);
        rows(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.room_name);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** The invite screen (direct chat or add members) hosted by the members screen. */
    static View invite(com.galvevik.vera.ui.activities.MtrxRoomMembersActivity members) {
        return members.getSupportFragmentManager().findFragmentByTag(
                com.galvevik.vera.ui.activities.MtrxRoomMembersActivity.TAG_FRAGMENT_INVITE_MEMBER).getView();
    }

    /** Types in the invite screen's search and waits for the contact's row. */
    static View searchToInvite(com.galvevik.vera.ui.activities.MtrxRoomMembersActivity members, String text, String name) {
        ((TextView) invite(members).findViewById(R.id.search_members)).setText(text);
        View[] row = new View[1];
        AppHost.waitFor("the row of " + name, () -> {
            RecyclerView list = invite(members).findViewById(R.id.members_list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString())) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    /** The new-chat button, direct chat, then the colleague or external choice: the invite screen. */
    static com.galvevik.vera.ui.activities.MtrxRoomMembersActivity newDirectChat(MtrxMainActivity chat, int choice) {
        chat.findViewById(R.id.button_actions).performClick();
        chat.findViewById(R.id.button_direct_chat).performClick();
        com.galvevik.vera.ui.activities.MtrxRoomMembersActivity members =
                AppHost.open(com.galvevik.vera.ui.activities.MtrxRoomMembersActivity.class, AppHost.nextScreen(chat));
        invite(members).findViewById(choice).performClick();
        return members;
    }

    /** Waits for the room screen the app opens from this screen and gives its intent. */
    static Intent openedRoom(android.app.Activity from) {
        Intent[] next = new Intent[1];
        AppHost.waitFor("the room screen", () -> (next[0] = AppHost.nextScreen(from)) != null);
        assertEquals(com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** From a room: its settings, then the members row. */
    static com.galvevik.vera.ui.activities.MtrxRoomMembersActivity openMembers(com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity room) {
        org.robolectric.Shadows.shadowOf(room).clickMenuItem(R.id.item_open_settings);
        android.app.Activity settings = AppHost.open(com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity.class, AppHost.nextScreen(room));
        settings.findViewById(R.id.room_members_container).performClick();
        return AppHost.open(com.galvevik.vera.ui.activities.MtrxRoomMembersActivity.class, AppHost.nextScreen(settings));
    }


    /** The members list row whose name starts with this, or null. */
    static View memberRow(com.galvevik.vera.ui.activities.MtrxRoomMembersActivity members, String name) {
        RecyclerView list = members.findViewById(R.id.members_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString().startsWith(name)) return list.getChildAt(i);
        return null;
    }
}
