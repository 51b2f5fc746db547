/*
 * Stand-in for com.beldanix.amsip.AudioOutput, the loudspeaker/earpiece playback side of the amsip
 * SIP/media engine (not available here). The stand-in engine moves no audio, so only the static
 * flag the app writes remains (softphone/amsip/SoftphoneEngine).
 */
package com.beldanix.amsip;

public class AudioOutput {

    /** Set by the engine once a call's media may start, cleared when the last call ends. */
    public static volatile boolean beready = false;

    private AudioOutput() {
    }
}
