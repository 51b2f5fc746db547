/*
 * Follows a file from the room's file button to a file row. The test checks that the chooser asks
 * for any type and also offers an audio track. It then answers with a PDF from the cache dir,
 * passed as a FileProvider URI. The upload must arrive as one m.file message carrying the file's
 * name and exact bytes. The room must show one file row naming the file and its type.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.server.matrix.Homeserver;

/** Job 125: a file picked in a room (any type, or a track) is uploaded, sent as a file message and shown as a file row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job125SendFileTest {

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
    public void aPickedFileIsUploadedSentAndShownAsAFileRow() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");

        room.findViewById(R.id.button_file).performClick();
        IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("*/*", asked.getType());
        // The chooser's first extra option must pick a track from the external audio media store.
        Intent track = (Intent) pick.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_PICK, track.getAction());
        assertEquals(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getData());

        // Maps the pdf extension in the shadowed MimeTypeMap so the file's type resolves to
        // application/pdf, which the row then shows.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] data = "%PDF-1.4 minutes of the review".getBytes(StandardCharsets.UTF_8);
        File file = new File(room.getCacheDir(), "minutes.pdf");
        Files.write(file.toPath(), data);
        // The picked item is handed over as a FileProvider content URI for the cache file.
        Uri picked = FileProvider.getUriForFile(room, "uk.co.genesistelecom.luminaapp.provider", file);
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Polls until the server holds exactly one message, the file.
        AppHost.waitFor("the file on the server", () -> hs.messageContents(design).size() == 1);
        JsonObject sent = hs.messageContents(design).get(0);
        assertEquals("m.file", sent.get("msgtype").getAsString());
        // The body is the file's name, and the url leads to the same bytes that were written.
        assertEquals("minutes.pdf", sent.get("body").getAsString());
        assertArrayEquals(data, hs.media(sent.get("url").getAsString()));
        // The row text is the name, a newline, then the MIME type in parentheses:
        // "minutes.pdf\n(application/pdf)".
        AppHost.waitFor("the file row", () -> ChatHost.inRows(room, R.id.file_name).size() == 1
                && "minutes.pdf\n(application/pdf)".equals(((TextView) ChatHost.inRows(room, R.id.file_name).get(0)).getText().toString()));
    }
}
