/*
 * Signs in, opens the voicemail tab through openVoicemails(), and checks that the three rows are
 * newest first. It then expands the first row, presses play and waits for progress. Through
 * reflection it reaches the tab's MediaPlayer and checks that the player is playing on the
 * voice-call stream, that the loudspeaker is off and that the length is 14000 ms. It finally waits
 * for the PUT that marks VM1 read. player() depends on two private field names, so renaming either
 * field breaks the lookup with a NoSuchFieldException.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.fragments.VoiceMailsFragment;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 71, 72 and 73: the voicemail tab lists the voicemails, newest first; play downloads the
 * message the platform serves and plays it on the earpiece (loudspeaker off, voice-call stream),
 * and marks it read on the platform.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job071VoicemailsListenAndMarkReadTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aVoicemailIsListedPlayedOnTheEarpieceAndMarkedRead() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        // The device decodes the mp3 it is given (14 s here); Robolectric's player needs to be told.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(14000, 0));
        // The helper returns only after the three rows are listed and voicemail notification 988
        // is gone.
        HistoryActivity history = openVoicemails(host);
        RecyclerView rows = history.findViewById(R.id.voicemails_list);
        // Newest first puts this row at index 0.
        assertEquals("Frank Hansen", text(rows.getChildAt(0), R.id.name));
        assertEquals("Camilla Eriksen", text(rows.getChildAt(1), R.id.name));
        assertEquals("+4733445566", text(rows.getChildAt(2), R.id.name));

        AudioManager audio = (AudioManager) history.getSystemService(Context.AUDIO_SERVICE);
        // The loudspeaker is turned on first, so the later check that it is off proves that
        // playback switched it off.
        audio.setSpeakerphoneOn(true);
        View frank = rows.getChildAt(0);
        frank.performClick();                                        // expands the row
        assertEquals(View.VISIBLE, frank.findViewById(R.id.details_layout).getVisibility());
        CheckBox play = frank.findViewById(R.id.play_button);
        // The play control is a CheckBox, so a click toggles it into the playing state.
        play.performClick();
        SeekBar progress = frank.findViewById(R.id.seek_bar);
        // Progress above 0 shows that the seek bar is being fed by the running player.
        AppHost.waitFor("the voicemail playing", () -> progress.getProgress() > 0);
        // The shadow of the player reached through reflection records the audio stream type that
        // was set.
        ShadowMediaPlayer shadow = Shadow.extract(player(history));
        assertTrue(player(history).isPlaying());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadow.getTheAudioStreamType());
        assertFalse(audio.isSpeakerphoneOn());
        // The seek bar's maximum equals the 14000 ms duration given by the media info provider
        // above.
        assertEquals(14000, progress.getMax());
        // The read mark is sent after playback starts, so the test waits for it rather than
        // asserting at once.
        AppHost.waitFor("marked read", () -> host.server.requests().contains("PUT /restletrouter/v2/mobile/history/Voicemail/VM1?rt=read -> 200"));
    }

    /** Signs in, opens the history from the bottom bar and its voicemail tab, once listed. */
    static HistoryActivity openVoicemails(AppHost host) {
        MainActivity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);       // the window gains focus
        // The permission is granted on the application's shadow before the history opens, so the
        // voicemail tab runs with it already held.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.layout_calls).performClick();
        HistoryActivity history = AppHost.open(HistoryActivity.class, AppHost.nextScreen(main));
        ((TabLayout) history.findViewById(R.id.tab_layout)).getTabAt(HistoryActivity.PAGE_VOICEMAILS).select();
        RecyclerView rows = history.findViewById(R.id.voicemails_list);
        // Three attached rows means the list has loaded, which the callers' getChildAt calls
        // depend on.
        AppHost.waitFor("the voicemails", () -> rows.getChildCount() == 3);
        NotificationManager nm = (NotificationManager) history.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the voicemail tab clears notification 988; waiting here gives callers a state in
        // which it is already gone.
        AppHost.waitFor("the voicemail notification cleared", () -> shadowOf(nm).getNotification(988) == null);
        return history;
    }

    /** The player the voicemail tab plays through (VoiceMailsFragment.mPlayer's MediaPlayer). */
    static MediaPlayer player(HistoryActivity history) throws ReflectiveOperationException {
        Field wrapper = VoiceMailsFragment.class.getDeclaredField("mPlayer");
        Field player = MediaPlayerWrapper.class.getDeclaredField("mMediaPlayer");
        // Both fields are private, so they must be made accessible before get() can read them.
        wrapper.setAccessible(true);
        player.setAccessible(true);
        // The method returns the MediaPlayer held by the first VoiceMailsFragment, or null when
        // the history holds no such fragment.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof VoiceMailsFragment) return (MediaPlayer) player.get(wrapper.get(f));
        }
        return null;
    }

    static String text(View row, int id) {
        // The view with this id in the row must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
