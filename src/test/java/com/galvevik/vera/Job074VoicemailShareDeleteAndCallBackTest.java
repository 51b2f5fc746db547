/*
 * Drives the voicemail list against the app host's server and checks three row actions in turn. It
 * first registers a telecom activity for tel: calls, then opens the list through the job 71
 * helper. Sharing the second row must produce a chooser that wraps an ACTION_SEND of an mp3,
 * served through a FileProvider URI with a read grant, and the file must be present under
 * Downloads. Deleting the third row needs the dialog's confirmation, and the list must then shrink
 * to two. The call button on the first row must start ACTION_CALL with a tel: URI. Deleting the
 * third row leaves the first row at position 0, so the later lookup by position still finds it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.HistoryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs 74, 75 and 76: a voicemail is downloaded and handed to another app through the
 * FileProvider, one is deleted after the confirmation, and the caller of one is called back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job074VoicemailShareDeleteAndCallBackTest {

    /**
     * Created by the test and stopped in stop(), so each run gets its own host and server.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aVoicemailIsSharedOneDeletedAndACallerCalledBack() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        // As on a device, the public folders (Download...) are in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Application app = ApplicationProvider.getApplicationContext();      // the device's telecom app takes tel: calls
        ComponentName telecom = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        // Robolectric's package manager knows no activities by default, so the activity and its
        // filter are added here for an ACTION_CALL tel: intent to resolve to something.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(telecom);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        // startActivity resolves implicit intents as if CATEGORY_DEFAULT were present, so a filter
        // without that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(telecom, filter);
        HistoryActivity history = Job071VoicemailsListenAndMarkReadTest.openVoicemails(host);
        RecyclerView rows = history.findViewById(R.id.voicemails_list);

        // Child 1 is the second row laid out; the file name asserted below, msg-VM2.mp3, ties it
        // to that voicemail.
        View camilla = rows.getChildAt(1);
        camilla.performClick();
        camilla.findViewById(R.id.send_to_email_button).performClick();          // job 74
        // A lambda can only capture effectively final locals, so the intent it finds is passed out
        // through a one-element array.
        Intent[] chooser = new Intent[1];
        // The condition both stores the screen that was started and tests it, so the intent is
        // ready for the assertions once the wait ends.
        AppHost.waitFor("the share chooser", () -> (chooser[0] = AppHost.nextScreen(history)) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // A chooser carries the real intent in EXTRA_INTENT, and the send's type and stream are
        // checked on that inner intent.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Looking the provider up by the URI's authority proves the URI is served by the androidx
        // FileProvider and not by a raw file path.
        assertEquals("androidx.core.content.FileProvider", history.getPackageManager().resolveContentProvider(shared.getAuthority(), 0).name);
        // Without this flag the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI path holds the provider's root name followed by the file's place under external
        // storage, which is the file read just below.
        assertEquals("/external/Download/voicemail/msg-VM2.mp3", shared.getPath());
        // Reading the real file shows the download was written to disk, not just named in the URI.
        byte[] saved = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "voicemail/msg-VM2.mp3").toPath());
        assertEquals((byte) 0xFF, saved[0]);                                // the mp3 the platform served
        assertEquals((byte) 0xFB, saved[1]);

        View unknown = rows.getChildAt(2);                                  // job 75
        unknown.performClick();
        unknown.findViewById(R.id.delete_button).performClick();
        // Pressing delete opens the confirmation as the newest dialog, and nothing is removed
        // until its positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.voicemail_dialog_delete_message),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rows at positions 0 to 2 were used, so a count of 2 means exactly one row left the
        // adapter.
        AppHost.waitFor("the voicemail deleted", () -> rows.getAdapter().getItemCount() == 2);
        // Server log entries read "METHOD path -> status", so this checks that VM3 was deleted
        // with a 204 answer.
        assertTrue(host.server.requests().contains("DELETE /restletrouter/v2/mobile/history/Voicemail/VM3 -> 204"));

        View frank = rows.getChildAt(0);                                    // job 76
        frank.performClick();
        frank.findViewById(R.id.call_button).performClick();
        Intent[] call = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents of other kinds are
        // passed over until an ACTION_CALL arrives.
        AppHost.waitFor("the call back", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(call[0].getAction()));
        assertEquals("tel:+4790011223", call[0].getDataString());             // the native dialler (a GSM call)
    }
}
