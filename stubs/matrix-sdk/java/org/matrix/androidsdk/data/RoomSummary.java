// Stand-in for org.matrix.androidsdk.data.RoomSummary (Matrix Android SDK, not served here): what
// the rooms list shows of a room: its state, latest event, unread and highlight counts, tags,
// and for an invite who sent it.
package org.matrix.androidsdk.data;

import org.matrix.androidsdk.rest.model.Event;

import java.util.Set;

public class RoomSummary {
    public int mHighlightsCount;
    public int mNotificationCount;

    private final Room room;
    private volatile Event latestReceivedEvent;
    private volatile boolean invited;
    private volatile String inviterUserId;

    RoomSummary(Room room) {
        this.room = room;
    }

    public String getRoomId() {
        return room.getRoomId();
    }

    public RoomState getLatestRoomState() {
        return room.getState();
    }

    public Event getLatestReceivedEvent() {
        return latestReceivedEvent;
    }

    void setLatestReceivedEvent(Event e) {
        latestReceivedEvent = e;
    }

    public boolean isInvited() {
        return invited;
    }

    void setInvited(boolean invited, String inviterUserId) {
        this.invited = invited;
        this.inviterUserId = inviterUserId;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public String getRoomTopic() {
        return room.getState().topic;
    }

    public Set<String> getRoomTags() {
        return room.getAccountData().getKeys();
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    void setCounts(int notifications, int highlights) {
        mNotificationCount = notifications;
        mHighlightsCount = highlights;
        room.getState().setCounts(notifications, highlights);
    }
}
