/*
 * Runs one scenario across two sign-ins against the stub Matrix homeserver. Bjorn creates a room
 * that alice joins; alice sets a passphrase, sends a message, and the test waits for the room key
 * in her server backup. The key and device id are saved, then ChatHost.newPhone signs in again
 * with cleared data. The control must then stop in the manual-passphrase state, with a new device
 * and a hidden rooms view. Typing the passphrase in the latest dialog must restore the same
 * session key and bring back the old message.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.crypto.cryptostore.MXFileCryptoStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.matrix.Homeserver;

/**
 * Job 117: alice backs her keys up with her own passphrase and writes in an encrypted room; signed
 * in on a new phone (the app's data cleared), the chat waits for the passphrase, and typing it in
 * the dialog restores the backed-up room key: the rooms and the room's history show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job117RestoreHistoryWithPassphraseTest {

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
    public void thePassphraseRestoresTheKeysOnANewDevice() {
        Homeserver hs = ChatHost.homeserver(host);
        String board = hs.createRoom("Board", null, null, true, ChatHost.BJORN);
        hs.join(board, ChatHost.ALICE);
        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        ChatHost.setPassphrase(main, "blue harbour");
        MtrxMainActivity rooms = ChatHost.openChat(main);
        MtrxRoomMessagesActivity room = ChatHost.openRoom(rooms, "Board");
        ((TextView) room.findViewById(R.id.message_edit_text)).setText("Minutes are in");
        room.findViewById(R.id.send_message_button).performClick();
        // The wait ensures the server holds the backed-up key before the phone is reset; without
        // it the restore would have nothing to fetch.
        AppHost.waitFor("the key backed up", () -> hs.backedUpRooms(ChatHost.ALICE).contains(board));
        // The key read from the local store now is the reference the restored key must match.
        MXFileCryptoStore.RoomKey key = store().getRoomKey(board);
        // The device id is kept to show that the second sign-in registers a different device.
        String oldDevice = MtrxControl.getInstance().getMXSession().getCredentials().deviceId;
        AppHost.leave(room, rooms);

        MainActivity again = ChatHost.newPhone(host, main);
        AppHost.waitFor("the passphrase wait", () -> MtrxControl.getInstance().getState().state
                == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        assertNotEquals(oldDevice, MtrxControl.getInstance().getMXSession().getCredentials().deviceId);
        again.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        again.findViewById(R.id.layout_chat).performClick();
        MtrxMainActivity chat = AppHost.open(MtrxMainActivity.class, AppHost.nextScreen(again));
        // While the passphrase is awaited, the rooms view stays hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.mtrxRoomsFragment).getVisibility());
        // The dialog is taken as the latest one shown, so it has to be the passphrase dialog this
        // chat screen opened.
        ChatHost.typeInPassphraseDialog(ShadowDialog.getLatestDialog(), "blue harbour");

        AppHost.waitFor("the rooms", () -> chat.findViewById(R.id.mtrxRoomsFragment).getVisibility() == View.VISIBLE);
        // Comparing session_key, not the key objects, checks that the restored key is the one
        // backed up from the first device.
        assertEquals(key.session_key, store().getRoomKey(board).session_key);
        MtrxRoomMessagesActivity history = ChatHost.openRoom(chat, "Board");
        AppHost.waitFor("the history", () -> ChatHost.messages(history).contains("Minutes are in"));
    }

    /**
     * Reads the crypto store of the current session, so it gives the first device's store before
     * the reset and the new device's store after it.
     */
    private static MXFileCryptoStore store() {
        return MtrxControl.getInstance().getMXSession().getCrypto().getCryptoStore();
    }
}
