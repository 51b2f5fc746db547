// Stand-in for org.matrix.androidsdk.listeners.MXEventListener (Matrix Android SDK, not served
// here): what a session (or one room) reports as the sync stream delivers events, on the main
// thread; every method does nothing until a subclass overrides it.
package org.matrix.androidsdk.listeners;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

public class MXEventListener {
    public MXEventListener() {
    }

    /** The first (full) sync is in the store. toToken: its sync token. */
    public void onInitialSyncComplete(String toToken) {
    }

    /** A room this user was not in before (joined or invited) after the initial sync. */
    public void onNewRoom(String roomId) {
    }

    /** An event from the sync stream after the initial sync (timeline events and m.typing). */
    public void onLiveEvent(Event event, RoomState roomState) {
    }

    /** One sync reply is in the store (the initial one too). */
    public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
    }
}
