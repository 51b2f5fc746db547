/*
 * Records, plays back and uploads a greeting, with a MediaRecorder shadow standing in for the
 * device recorder. When stopped, the shadow writes a small MPEG-4 file whose movie header holds
 * the recording's length in milliseconds. That gives the take real bytes and a duration.
 * ShadowMediaPlayer reports 30000 ms for every source. The test opens the voicemail settings
 * through the job 77 helper and records until the seek bar reaches 30. It then plays the take,
 * uploads it, and plays the greeting again. The downloaded Greeting.mp3 must match the recorded
 * file byte for byte. The class-level @Config binds the shadow to MediaRecorder.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Job 78: the user records a new greeting (MediaRecorder), hears it back, uploads it (multipart,
 * kept by the platform), and the greeting the platform then serves is that recording.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Job078RecordPreviewAndUploadGreetingTest.DeviceRecorder.class)
public class Job078RecordPreviewAndUploadGreetingTest {

    /** The device's recorder: writes the MPEG-4 file it was asked for, as long as it recorded. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Uptime at start(), which stop() subtracts to get the length written into the file.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // 132 bytes in all: a 16-byte ftyp box, then a moov box whose 8-byte header wraps a
            // 108-byte mvhd box; ByteBuffer.allocate zero-fills, so unwritten fields stay 0.
            ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108);
            // Size 16 is the 4-byte size, "ftyp", the brand "M4A " and a 4-byte zero minor
            // version.
            mp4.putInt(16).put("ftypM4A ".getBytes()).putInt(0);
            // The moov size, 116, counts its own 8-byte header plus the mvhd box inside it.
            mp4.putInt(8 + 108).put("moov".getBytes());
            // After size and type, mvhd gets zero version and flags, zero creation and
            // modification times, timescale 1000, then the elapsed time; so 3200 ms recorded reads
            // as 3.2 s, and the last 80 bytes of mvhd stay zero.
            mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000)
                    .putInt((int) (SystemClock.uptimeMillis() - started));
            // getOutputPath is the file the app passed to the recorder, so the app finds the take
            // where it asked for it.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(mp4.array());
            } catch (IOException e) {
                // Wrapped because stop() cannot declare the checked IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aRecordedGreetingIsPlayedBackUploadedAndServedBack() throws Exception {
        host = AppHost.start();
        // MediaInfo(30000, 0) gives any source a 30000 ms duration with no preparation delay,
        // which is why the seek bar's maximum is expected to be 30000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        SettingsVoicemailActivity vm = Job077VoicemailGreetingChoiceTest.openVoicemailSettings(host.signIn("alice", "2468"));
        // The take is written under external storage, so the write permission is granted before
        // recording starts.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View greetingIcon = vm.findViewById(R.id.message_type_greetting_icon);
        // The greeting icon's visibility is the signal that the settings have loaded.
        AppHost.waitFor("the settings", () -> greetingIcon.getVisibility() == View.VISIBLE);

        vm.findViewById(R.id.message_type_greetting).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.record_button).performClick();
        SeekBar bar = player.findViewById(R.id.seek_bar);
        AppHost.waitFor("3 s recorded", () -> bar.getProgress() >= 30);
        player.findViewById(R.id.stop_record_button).performClick();
        // The upload layout appears once recording stops, before anything is played.
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_upload_button).getVisibility());
        File take = new File(android.os.Environment.getExternalStorageDirectory(), "VoicemailRecord/tmp_Greeting.mp4");
        byte[] recorded = Files.readAllBytes(take.toPath());

        player.findViewById(R.id.play_button).performClick();              // hear it back
        // A maximum of 30000 shows the player reported the provided duration, and progress above 0
        // shows playback moved.
        AppHost.waitFor("the take playing", () -> bar.getProgress() > 0 && bar.getMax() == 30000);
        player.findViewById(R.id.play_button).performClick();
        // Pressing play a second time must still leave the upload option available.
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_upload_button).getVisibility());

        player.findViewById(R.id.upload_button).performClick();
        // The dialog closes when the upload finishes, so its closing is what the wait keys on.
        AppHost.waitFor("uploaded", () -> !player.isShowing());
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/config/Voicemail/Greeting -> 200"));

        vm.findViewById(R.id.message_type_greetting).performClick();      // the greeting the platform serves now
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.play_button).performClick();
        // The greeting is saved in internal storage under an .mp3 name even though the recorded
        // bytes are MPEG-4.
        File served = new File(vm.getFilesDir(), "Greeting.mp3");
        AppHost.waitFor("the greeting downloaded", served::exists);
        assertArrayEquals(recorded, Files.readAllBytes(served.toPath()));
    }
}
