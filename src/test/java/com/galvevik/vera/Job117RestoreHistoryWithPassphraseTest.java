package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.io.File;
import java.util.ArrayList;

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
 * in on a new phone (the app's data cleared), the chat waits for the passphrase, and typing it in the dialog
 * restores the backed-up room key: the rooms and the room's history show.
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
        Activity settings = ChatHost.openChatSettings(main);
        settings.findViewById(R.id.openManagePassphrase).performClick();
        MtrxPassphraseActivity page = AppHost.open(MtrxPassphraseActivity.class, AppHost.nextScreen(settings));
        ((TextView) page.findViewById(R.id.passphrase)).setText("blue harbour");
        ((TextView) page.findViewById(R.id.confirm_passphrase)).setText("blue harbour");
        page.findViewById(R.id.save).performClick();
        AppHost.waitFor("the manual backup", () -> MtrxControl.isReady()
                && MtrxControl.getInstance().getBeysBackupLoadedMode() == MtrxKeys.MODE_MANUAL);
        MtrxMainActivity rooms = ChatHost.openChat(main);
        MtrxRoomMessagesActivity room = ChatHost.openRoom(rooms, "Board");
        ((TextView) room.findViewById(R.id.message_edit_text)).setText("Minutes are in");
        room.findViewById(R.id.send_message_button).performClick();
        AppHost.waitFor("the key backed up", () -> hs.backedUpRooms(ChatHost.ALICE).contains(board));
        MXFileCryptoStore.RoomKey key = store().getRoomKey(board);
        String oldDevice = MtrxControl.getInstance().getMXSession().getCredentials().deviceId;
        AppHost.leave(room, rooms);

        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.title_activity_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Activity appSettings = AppHost.open(com.galvevik.vera.ui.activities.SettingsActivity.class, AppHost.nextScreen(main));
        appSettings.findViewById(R.id.settings_logout).performClick();
        AppHost.waitFor("the login screen", () -> AppHost.nextScreen(appSettings) != null);
        // her new phone has none of the first one's local data
        Context app = ApplicationProvider.getApplicationContext();
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list())
            app.getSharedPreferences(prefs.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        Domain.storeDomain(app, host.server.baseUrl());

        MainActivity again = host.signIn("alice", "2468");
        AppHost.waitFor("the passphrase wait", () -> MtrxControl.getInstance().getState().state
                == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        assertNotEquals(oldDevice, MtrxControl.getInstance().getMXSession().getCredentials().deviceId);
        again.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        again.findViewById(R.id.layout_chat).performClick();
        MtrxMainActivity chat = AppHost.open(MtrxMainActivity.class, AppHost.nextScreen(again));
        assertEquals(View.GONE, chat.findViewById(R.id.mtrxRoomsFragment).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.passphrase)).setText("blue harbour");
        dialog.findViewById(R.id.save).performClick();

        AppHost.waitFor("the rooms", () -> chat.findViewById(R.id.mtrxRoomsFragment).getVisibility() == View.VISIBLE);
        assertEquals(key.session_key, store().getRoomKey(board).session_key);
        MtrxRoomMessagesActivity history = ChatHost.openRoom(chat, "Board");
        AppHost.waitFor("the history", () -> ChatHost.messages(history).contains("Minutes are in"));
    }

    private static MXFileCryptoStore store() {
        return MtrxControl.getInstance().getMXSession().getCrypto().getCryptoStore();
    }
}
