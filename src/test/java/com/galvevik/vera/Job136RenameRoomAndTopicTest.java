/*
 * Creates a room owned by ALICE with the topic "Old plans", opens its settings and then the edit
 * screen, types a new name and topic, and saves. The edit screen must finish at once. The test
 * then polls until the stub homeserver holds the new name and the still-open settings screen shows
 * both new values.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MtrxRoomEditActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/** Job 136: the room's admin renames it and changes its topic; the server and its settings show them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job136RenameRoomAndTopicTest {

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
    public void aNewNameAndTopicAreSavedAndShown() {
        Homeserver hs = ChatHost.homeserver(host);
        // Created by ALICE, so she is the room's admin; the second argument sets the starting
        // topic.
        String team = hs.createRoom("Team", "Old plans", null, false, ChatHost.ALICE);

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Team");
        shadowOf(room).clickMenuItem(R.id.item_open_settings);
        MtrxRoomSettingsActivity settings = AppHost.open(MtrxRoomSettingsActivity.class, AppHost.nextScreen(room));
        settings.findViewById(R.id.button_edit_room).performClick();
        MtrxRoomEditActivity edit = AppHost.open(MtrxRoomEditActivity.class, AppHost.nextScreen(settings));
        ((EditText) edit.findViewById(R.id.room_name)).setText("Team Alpha");
        ((EditText) edit.findViewById(R.id.room_topic)).setText("Launch in May");
        edit.findViewById(R.id.edit_room_button).performClick();
        // isFinishing is checked right after the click, so saving must finish the edit screen
        // without waiting for the server.
        assertTrue(edit.isFinishing());

        AppHost.waitFor("the new name on the server", () -> "Team Alpha".equals(hs.roomName(team)));
        // The settings screen was opened before the edit, so this checks that it refreshes its
        // name and topic fields in place.
        AppHost.waitFor("the settings to show them", () ->
                "Team Alpha".equals(((TextView) settings.findViewById(R.id.room_name)).getText().toString())
                && "Launch in May".equals(((TextView) settings.findViewById(R.id.room_topic)).getText().toString()));
    }
}
