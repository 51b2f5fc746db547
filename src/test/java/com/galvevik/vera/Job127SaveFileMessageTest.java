/*
 * Checks saving a received file message to the public Downloads directory. After storage
 * permission is granted, BJORN sends a PDF. The test long-presses the file row and chooses save
 * from the dialog that opens. It then waits until a file of that name and full length exists under
 * Downloads and compares its bytes. The toast must name the saved path.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.matrix.Homeserver;

/** Job 127: a file message's actions save the file, downloaded from the homeserver, to the device's Downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job127SaveFileMessageTest {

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
    public void aFileMessageIsSavedToDownloads() throws Exception {
        // Storage permission is granted up front so the save can run without a permission prompt.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        byte[] pdf = "%PDF-1.4 budget figures".getBytes(StandardCharsets.UTF_8);
        hs.sendMedia(design, ChatHost.BJORN, "m.file", "budget.pdf", "application/pdf", pdf);

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        View[] file = new View[1];
        // Polls fileRow until a file row is attached, storing the view it found.
        AppHost.waitFor("the file message", () -> (file[0] = fileRow(room)) != null);
        // The row text is the name, a newline, then the MIME type in parentheses.
        assertEquals("budget.pdf\n(application/pdf)", ((TextView) file[0]).getText().toString());
        // A long press opens the message's action dialog, whose save action starts the download.
        file[0].performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();

        Path downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toPath();
        Path[] saved = new Path[1];
        // Waits for both the name and the full byte length, so a partly written file is not read.
        AppHost.waitFor("the saved file", () -> (saved[0] = find(downloads, "budget.pdf")) != null && saved[0].toFile().length() == pdf.length);
        assertArrayEquals(pdf, Files.readAllBytes(saved[0]));
        // The toast names the exact path that was saved.
        assertEquals("File saved to " + saved[0], ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scans the attached rows of the message list and returns the first file_name view found, or
     * null when there is none.
     */
    private static View fileRow(MtrxRoomMessagesActivity room) {
        // Called before the scan; its returned list is discarded.
        ChatHost.messages(room);
        RecyclerView list = room.findViewById(R.id.room_messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.file_name);
            if (name != null) return name;
        }
        return null;
    }

    private static Path find(Path dir, String name) {
        // Returns null while Downloads does not exist, so the wait polls again.
        if (!Files.isDirectory(dir)) return null;
        // Searches the whole tree under the directory; the stream is closed by try-with-resources,
        // and a failing walk also yields null.
        try (Stream<Path> all = Files.walk(dir)) {
            return all.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
