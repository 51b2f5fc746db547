/*
 * Builds a keys file for a room bjorn created and alice joined: one room key, serialized with
 * Gson, encrypted with MXKeyCipher under one passphrase and written to Downloads in external
 * storage. The test signs in, opens the keys screen from the chat settings, answers the file
 * picker with that file and confirms the passphrase. It then waits until the homeserver holds the
 * room in alice's backup. Next it exports under a second passphrase, catches the share intent,
 * reads the file behind its stream Uri and decrypts it. confirm() drives the passphrase dialog in
 * both steps.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxKeysActivity;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.crypto.MXKeyCipher;
import org.matrix.androidsdk.crypto.cryptostore.MXFileCryptoStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.matrix.Homeserver;

/**
 * Job 119: on the room keys screen (the chat settings' encryption keys row) alice imports a keys
 * file she picks, with its passphrase: the key is hers and goes to her key backup; she exports her
 * keys under a new passphrase and the file is offered to share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job119ExportAndImportRoomKeysTest {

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
    public void aPickedKeysFileIsImportedAndTheKeysAreExportedToShare() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String board = hs.createRoom("Board", null, null, true, ChatHost.BJORN);
        hs.join(board, ChatHost.ALICE);
        // The key is made by hand; only session_key "k1" is checked later, after the import and
        // after the export.
        MXFileCryptoStore.RoomKey key = new MXFileCryptoStore.RoomKey();
        key.room_id = board;
        key.session_id = "s1";
        key.session_key = "k1";
        // As on a device, the public folders (Download...) are in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "keys.txt");
        file.getParentFile().mkdirs();
        // The file holds a JSON array of one key, encrypted under "river stone", the passphrase
        // typed on import.
        Files.write(file.toPath(), MXKeyCipher.encryptExport(new Gson().toJson(Collections.singletonList(key)), "river stone"));

        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        MtrxGlobalsSettingsActivity settings = ChatHost.openChatSettings(main);
        // isShown needs the row and all its parents visible, so the keys entry must be offered to
        // this user.
        assertTrue(settings.findViewById(R.id.openManageKeys).isShown());
        settings.findViewById(R.id.openManageKeys).performClick();
        Intent opened = AppHost.nextScreen(settings);
        assertEquals(MtrxKeysActivity.class.getName(), opened.getComponent().getClassName());
        MtrxKeysActivity keys = AppHost.open(MtrxKeysActivity.class, opened);
        keys.findViewById(R.id.button_import).performClick();
        Intent pick = AppHost.nextScreen(keys);
        // The picker is wrapped in a chooser, so the GET_CONTENT intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers RESULT_OK with the prepared file's Uri to the keys screen as the picker's
        // answer.
        shadowOf(keys).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Import asks only for the passphrase, so no confirmation value is passed.
        confirm("river stone", null);
        // The import counts as done once the room appears in alice's backup on the homeserver.
        AppHost.waitFor("the key in the backup", () -> hs.backedUpRooms(ChatHost.ALICE).contains(board));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());         // the progress closed
        // The local store must hold the imported key for the room as well.
        assertEquals("k1", MtrxControl.getInstance().getMXSession().getCrypto().getCryptoStore().getRoomKey(board).session_key);

        // Export starts only when the chat session is ready again.
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        // Export writes to external storage, so the permission is granted on the application's
        // shadow before the click.
        shadowOf(keys.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        keys.findViewById(R.id.button_export).performClick();
        // Export asks for the new passphrase twice; "sea glass" is the one later used to decrypt
        // the file.
        confirm("sea glass", "sea glass");
        Intent[] share = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds; the wait ends at the
        // first intent started by the keys screen.
        AppHost.waitFor("the share sheet", () -> (share[0] = AppHost.nextScreen(keys)) != null);
        // The share is also wrapped in a chooser, whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);      // the FileProvider's external root
        // Stripping the leading "/external" leaves the path relative to external storage; for
        // example, "/external/keys.txt" becomes keys.txt under that folder.
        byte[] exported = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                shared.getPath().substring("/external".length())).toPath());
        // Decrypting with the export passphrase must give JSON that holds session_key k1, so the
        // imported key made the round trip.
        assertTrue(MXKeyCipher.decryptExport(exported, "sea glass").contains("\"session_key\":\"k1\""));
    }

    /** Types the passphrase (and its confirmation) in the keys dialog and presses OK. */
    private static void confirm(String passphrase, String again) {
        // Takes the latest alert dialog, so it must run right after the click that opens the
        // passphrase dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.edit_passphrase)).setText(passphrase);
        // The confirmation field is filled only when a value is given, as on export.
        if (again != null) ((TextView) dialog.findViewById(R.id.edit_confirm_passphrase)).setText(again);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper process the OK click before the caller goes on.
        AppHost.idle();
    }
}
