/*
 * Pauses other apps' media playback during a call by requesting transient audio focus, and lets it
 * resume by releasing that focus. muteMusic chooses the API 26+ path, which lazily builds shared
 * static AudioAttributes and then one AudioFocusRequest, or else the older listener-based calls.
 * Both paths use the same listener, which ignores focus changes.
 */
package com.galvevik.vera.core.domain.calls;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.galvevik.vera.App;
import com.galvevik.vera.utils.Logger;

class MusicManager {
    /**
     * One shared instance is needed because the pre-26 abandonAudioFocus matches the focus holder
     * by this listener.
     */
    private final static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };
    private static AudioAttributes audioAttributes = null;
    private static AudioFocusRequest focusRequest = null;

    private static void initAudioAttributes() {
        if (audioAttributes != null) {
            return;
        }

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private static void initAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
            // We use code that is not ready at this version
        }

        // Built once and reused, so abandonAudioFocusRequest later receives the same object that
        // requestAudioFocus was given.
        if (focusRequest != null) {
            return;
        }

        focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build();
    }

    /**
     * Mute/Unmute music output. E.g : if an external application is outputting music, we pause/resume it
     * @param mute : True to mute, false to unmute
     */
    static void muteMusic(boolean mute) {

        AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        // In case music is NOT active, don't care
        boolean isMusicOn = am.isMusicActive();
        boolean isMusicAsked = mute;
        // Only a mute request is skipped when nothing is playing; an unmute always releases focus,
        // whatever the current playback state.
        if (isMusicAsked && !isMusicOn) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Added in API level 26
            initAudioAttributes();
            // Must follow initAudioAttributes, since the focus request is built from
            // audioAttributes.
            initAudioFocus();

            if (mute) {
                Logger.d("Take focus as music!");
                am.requestAudioFocus(focusRequest);
            } else {
                Logger.d("Abandon focus as music !");
                am.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            if (mute) {
                // Pre-26 API: focus is tied to the music stream and the listener rather than to a
                // request object.
                am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } else {
                am.abandonAudioFocus(audioFocusChangeListener);
            }
        }
    }
}
