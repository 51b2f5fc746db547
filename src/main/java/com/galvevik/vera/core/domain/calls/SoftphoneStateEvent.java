package com.galvevik.vera.core.domain.calls;

/**
 * This object provide information of softphone mute state.
 * <ul>
 * <li>True : softphone is muted (no outgoing voice)</li>
 * <li>False : softphone is unmuted (outgoing voice is active)</li>
 * </ul>
 */
public class SoftphoneStateEvent {

    /**
     * Posted on EventBus for softphone events 301 (true) and 302 (false).
     */
    public final boolean isMuted;

    public SoftphoneStateEvent(boolean isMuted) {
        this.isMuted = isMuted;
    }
}
