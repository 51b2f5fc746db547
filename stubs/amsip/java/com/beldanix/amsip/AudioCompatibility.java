/*
 * Stand-in for com.beldanix.amsip.AudioCompatibility, the per-device audio settings helper of the
 * amsip SIP/media engine (not available here). Written from the app's call sites in
 * softphone/amsip/SoftphoneEngine: the three configure* calls, getRate(16000), and the int fields
 * it hands to AudioManager.setMode, AudioTrack/setVolumeControlStream and compares with
 * AudioInput.mAudiomanager_audio_source. The values are the ones a current Android device uses
 * for VoIP: MODE_IN_COMMUNICATION, STREAM_VOICE_CALL, and VOICE_COMMUNICATION (earpiece) versus
 * MIC (speaker) as record sources; the two sources differ so that getSpeakerEnabled() can tell
 * them apart.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class AudioCompatibility {

    /** Stream for the call audio and the volume keys while in call. */
    public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
    /** AudioManager mode while in call on the earpiece. */
    public static int mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
    /** AudioManager mode while in call on the loudspeaker. */
    public static int mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
    /** Record source on the earpiece. */
    public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /** Record source on the loudspeaker; must differ from the earpiece one. */
    public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.MIC;

    private static final int[] RATES = {8000, 16000, 32000, 44100, 48000};

    private AudioCompatibility() {
    }

    /** Context may be null; nothing here depends on it. */
    public static void configureAudioManagerMode(Context context) {
        mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
    }

    public static void configureAudioManagerStreamType() {
        mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
    }

    /** Also puts the capture on the earpiece source, as a call starts there. */
    public static void configureAudioRecordAudioSource() {
        mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.MIC;
        AudioInput.mAudiomanager_audio_source = mAudiomanager_audio_source_internal;
    }

    /** The sample rate to use for a wanted one: the wanted rate if usual, else 16000. */
    public static int getRate(int wanted) {
        for (int rate : RATES) {
            if (rate == wanted) {
                return rate;
            }
        }
        return 16000;
    }
}
