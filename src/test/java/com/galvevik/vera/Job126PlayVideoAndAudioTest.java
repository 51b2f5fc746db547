/*
 * Checks playback of two media messages from BJORN. The audio plays inline from its row, and the
 * player bar and duration are checked there. The video opens the video viewer, whose url must
 * resolve to the uploaded bytes. The shadow media player reports a fixed length for every file,
 * and the video is started by firing its prepared listener by hand.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.VideoViewerActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import stubs.server.matrix.Homeserver;

/** Job 126: a member's audio message plays in its row; a video message plays in the video viewer, from the homeserver's copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job126PlayVideoAndAudioTest {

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
    public void anAudioPlaysInItsRowAndAVideoInTheViewer() throws Exception {
        // the device's media engine: every file plays for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Homeserver hs = ChatHost.homeserver(host);
        String design = hs.createRoom("Design", "Screens", null, false, ChatHost.BJORN);
        hs.join(design, ChatHost.ALICE);
        // The video bytes are kept so the viewer's url can be compared with them later.
        byte[] clip = "clip of the new screens".getBytes(StandardCharsets.UTF_8);
        hs.sendMedia(design, ChatHost.BJORN, "m.audio", "note.m4a", "audio/mp4", "spoken note".getBytes(StandardCharsets.UTF_8));
        hs.sendMedia(design, ChatHost.BJORN, "m.video", "clip.mp4", "video/mp4", clip);

        MtrxRoomMessagesActivity room = ChatHost.openRoom(ChatHost.openChat(host), "Design");
        // play_button marks the audio row and message_file the video row; exactly one of each must
        // be attached.
        AppHost.waitFor("the audio and video rows", () -> ChatHost.inRows(room, R.id.play_button).size() == 1
                && ChatHost.inRows(room, R.id.message_file).size() == 1);
        ChatHost.inRows(room, R.id.play_button).get(0).performClick();
        // Playing is checked on the room's own media player, together with the row's player bar
        // becoming visible.
        AppHost.waitFor("the audio playing", () -> room.getMediaPlayer().isPlaying()
                && ChatHost.inRows(room, R.id.player_bar).get(0).getVisibility() == View.VISIBLE);
        // The 3000 ms from the media info provider is shown as minutes and seconds, 0:03.
        assertEquals("0:03", ((TextView) ChatHost.inRows(room, R.id.maxDuration).get(0)).getText().toString());

        ChatHost.inRows(room, R.id.message_file).get(0).performClick();
        Intent[] next = new Intent[1];
        // Polls for the next started screen and keeps it in a one-element array, since the lambda
        // cannot assign a local.
        AppHost.waitFor("the video viewer", () -> (next[0] = AppHost.nextScreen(room)) != null);
        assertEquals(VideoViewerActivity.class.getName(), next[0].getComponent().getClassName());
        String url = next[0].getStringExtra("url");
        // The viewer's url must open through the content resolver and give back exactly the
        // uploaded video bytes.
        try (InputStream in = room.getContentResolver().openInputStream(Uri.parse(url))) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        VideoViewerActivity viewer = AppHost.open(VideoViewerActivity.class, next[0]);
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoview));
        // The viewer's VideoView must be given the same url it received.
        assertEquals(url, video.getVideoPath());
        // Firing the stored prepared listener must start playback, which is checked next.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(((VideoView) viewer.findViewById(R.id.videoview)).isPlaying());
    }
}
