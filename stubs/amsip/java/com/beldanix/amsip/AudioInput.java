/*
 * Stand-in for com.beldanix.amsip.AudioInput, the microphone capture side of the amsip SIP/media
 * engine (not available here). The stand-in engine moves no audio, so only the static state the
 * app reads and writes remains (softphone/amsip/Softphone and SoftphoneEngine): the global mute,
 * the "ready to capture" flag and the current record source. All three stay non-final.
 */
package com.beldanix.amsip;

import android.media.MediaRecorder;

public class AudioInput {

    /** Global microphone mute (Softphone.setSoftphoneMute / getSoftphoneMute). */
    public static volatile boolean muted = false;
    /** Set by the engine once a call's media may start, cleared when the last call ends. */
    public static volatile boolean beready = false;
    /** Current record source; compared with AudioCompatibility's speaker-mode source. */
    public static volatile int mAudiomanager_audio_source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    private AudioInput() {
    }
}
