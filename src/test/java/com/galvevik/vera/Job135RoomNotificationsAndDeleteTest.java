/*
 * Tests two room settings against the stub homeserver and the platform server. First, Design stops
 * following the global notification choice and is muted, the screens are left, and BJORN posts in
 * Design and Budget. The notified method then shows only Budget's text among the notifications.
 * Second, ALICE is raised to 100 in the platform's General room and deletes it from its settings.
 * The test then waits until the platform's community rooms, ALICE's joined rooms and the chat list
 * all lack the room.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;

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
 * Job 135: a room muted in its settings (instead of following the global choice) raises no
 * notification while another room does; a public room its admin deletes leaves the platform, the
 * homeserver and the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job135RoomNotificationsAndDeleteTest {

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
    public void aMutedRoomStaysQuietAndADeletedRoomGoes() {
        Homeserver hs = ChatHost.homeserver(host);
        String budget = hs.createRoom("Budget", null, null, false, ChatHost.BJORN);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        // General is not created here; its Matrix ID is looked up by name in the platform's
        // community room list, and get() throws if no such room exists.
        String general = host.server.communityRooms().stream().filter(r -> "General".equals(r.get("roomName").getAsString()))
                .findFirst().get().get("matrixRoomID").getAsString();
        for (String room : new String[]{budget, design, general}) hs.join(room, ChatHost.ALICE);
        // Raises ALICE to 100 so that she deletes General as its admin.
        hs.setPowerLevel(general, ChatHost.BJORN, ChatHost.ALICE, 100);
        MtrxMainActivity chat = ChatHost.openChat(host);

        MtrxRoomMessagesActivity room = ChatHost.openRoom(chat, "Design");
        MtrxRoomSettingsActivity settings = settings(room);
        settings.findViewById(R.id.follow_global_notification).performClick();
        // Both settings are clicked before the screens are left, so Design is muted before BJORN
        // posts.
        settings.findViewById(R.id.mute_notifications).performClick();
        AppHost.leave(settings);
        AppHost.leave(room);
        hs.sendText(design, ChatHost.BJORN, "Muted hello");
        hs.sendText(budget, ChatHost.BJORN, "Loud hello");
        // Design's message is sent first, so once Budget's later one is shown, the assertFalse
        // checks that the muted message never raised a notification.
        AppHost.waitFor("Budget's notification", () -> notified().contains("Loud hello"));
        assertFalse(notified().contains("Muted hello"));

        settings = settings(ChatHost.openRoom(chat, "General"));
        settings.findViewById(R.id.room_delete_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The platform list and ALICE's joined rooms must both lose General before the chat list
        // is checked.
        AppHost.waitFor("the room to be gone", () -> host.server.communityRooms().stream()
                .noneMatch(r -> "General".equals(r.get("roomName").getAsString())) && !hs.joinedRooms(ChatHost.ALICE).contains(general));
        AppHost.waitFor("the list without it", () -> !ChatHost.rows(chat).contains("General"));
        // Budget staying in the list shows that only the deleted room was removed.
        assertTrue(ChatHost.rows(chat).contains("Budget"));
    }

    private static MtrxRoomSettingsActivity settings(MtrxRoomMessagesActivity room) {
        shadowOf(room).clickMenuItem(R.id.item_open_settings);
        return AppHost.open(MtrxRoomSettingsActivity.class, AppHost.nextScreen(room));
    }

    /** The titles and texts of the notifications shown. */
    private static String notified() {
        // Each notification adds "title: text" and a newline; a missing extra is appended as
        // "null".
        StringBuilder out = new StringBuilder();
        NotificationManager nm = ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return out.toString();
    }
}
