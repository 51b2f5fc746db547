// Stand-in for org.matrix.androidsdk.data.timeline.EventTimelineFactory (Matrix Android SDK, not
// served here): makes timelines that are not a room's live one.
package org.matrix.androidsdk.data.timeline;

import org.matrix.androidsdk.MXDataHandler;

public class EventTimelineFactory {
    private EventTimelineFactory() {
    }

    /** A timeline around one past event (read with resetPaginationAroundInitialEvent). */
    public static EventTimeline pastTimeline(MXDataHandler dataHandler, String roomId, String eventId) {
        return new EventTimeline(dataHandler, roomId, eventId);
    }
}
