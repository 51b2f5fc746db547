/*
 * Creates a room from the main chat screen. The actions button reveals the new-room button; on the
 * add-room screen the announcement option is picked, a name is typed and create is tapped.
 * Creating the room touches both the homeserver and the community platform (host.server). The test
 * checks that the homeserver has the room under its name, and that the platform lists exactly one
 * entry with that Matrix room id and the type AnnouncementRoom.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 129: from the new-room button, an announcement channel is created and opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job129CreateAnnouncementRoomTest {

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
    public void anAnnouncementChannelIsCreatedOnTheServerAndOpened() {
        MtrxMainActivity chat = ChatHost.openChat(host);
        chat.findViewById(R.id.button_actions).performClick();
        chat.findViewById(R.id.button_new_room).performClick();
        MtrxAddRoomActivity add = AppHost.open(MtrxAddRoomActivity.class, AppHost.nextScreen(chat));
        add.findViewById(R.id.container_add_room_announcement).performClick();
        ((EditText) add.findViewById(R.id.room_name)).setText("Company news");
        add.findViewById(R.id.create_room_button).performClick();

        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals. The wait ends once AppHost.nextScreen returns a
        // non-null intent.
        Intent[] next = new Intent[1];
        AppHost.waitFor("the new room", () -> (next[0] = AppHost.nextScreen(add)) != null);
        assertEquals(MtrxRoomMessagesActivity.class.getName(), next[0].getComponent().getClassName());
        // This ROOM_ID is the key for both server checks below.
        String roomId = next[0].getStringExtra("ROOM_ID");
        assertEquals("Company news", ChatHost.homeserver(host).roomName(roomId));
        // Counting the matches, rather than only checking for one, also fails if the platform
        // holds a duplicate entry for the room.
        assertEquals(1, host.server.communityRooms().stream()
                .filter(r -> roomId.equals(r.get("matrixRoomID").getAsString())
                        && "AnnouncementRoom".equals(r.get("type").getAsString())).count());
    }
}
