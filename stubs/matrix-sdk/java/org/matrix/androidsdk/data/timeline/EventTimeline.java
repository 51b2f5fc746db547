// Stand-in for org.matrix.androidsdk.data.timeline.EventTimeline (Matrix Android SDK, not served
// here): a room's timeline. The live one gets the sync stream's events (FORWARDS); its history is
// read backwards, first from the events the sync stored, then from the homeserver (GET
// /rooms/{id}/messages, dir=b). A past timeline starts around one event (GET /context). Listeners
// are called on the main thread.
package org.matrix.androidsdk.data.timeline;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventTimeline {
    public enum Direction {
        FORWARDS, BACKWARDS
    }

    public interface Listener {
        void onEvent(Event event, Direction direction, RoomState roomState);
    }

    private final MXDataHandler dataHandler;
    private final String roomId;
    private final String initialEventId;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Stored events not yet given backwards, oldest first. */
    private List<Event> backlog = new ArrayList<>();
    private String backToken;
    private boolean backExhausted;
    private boolean paginating;

    public EventTimeline(MXDataHandler dataHandler, String roomId, String initialEventId) {
        this.dataHandler = dataHandler;
        this.roomId = roomId;
        this.initialEventId = initialEventId;
    }

    public boolean isLiveTimeline() {
        return initialEventId == null;
    }

    public void addEventTimelineListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventTimelineListener(Listener listener) {
        listeners.remove(listener);
    }

    private RoomState state() {
        Room room = dataHandler.getRoom(roomId);
        return room != null ? room.getState() : new RoomState(roomId);
    }

    /** Gives an event to the listeners. */
    public void dispatch(Event event, Direction direction) {
        RoomState s = state();
        for (Listener l : listeners) l.onEvent(event, direction, s);
    }

    /** Starts reading the history again from the newest stored event. */
    public void initHistory() {
        Room room = dataHandler.getRoom(roomId);
        backlog = room == null ? new ArrayList<>() : new ArrayList<>(room.getStoredEvents());
        backToken = room == null ? null : room.getPrevBatch();
        backExhausted = room != null && backToken == null && !backlog.isEmpty();
    }

    public boolean canBackPaginate() {
        return !backlog.isEmpty() || !backExhausted;
    }

    /**
     * Gives up to count older events (newest first, BACKWARDS), then the callback the number
     * given. Returns false when a pagination is already running.
     */
    public boolean backPaginate(int count, ApiCallback<Integer> callback) {
        if (paginating) return false;
        int given = 0;
        while (given < count && !backlog.isEmpty()) {
            dispatch(backlog.remove(backlog.size() - 1), Direction.BACKWARDS);
            given++;
        }
        final int fromStore = given;
        if (given >= count || backExhausted) {
            MXHttp.runOnMain(() -> callback.onSuccess(fromStore));
            return true;
        }
        MXSession session = dataHandler.getSession();
        if (session == null) {
            MXHttp.runOnMain(() -> callback.onUnexpectedError(new IllegalStateException("No session")));
            return true;
        }
        paginating = true;
        MXHttp http = session.getHttp();
        Map<String, String> q = new HashMap<>();
        q.put("dir", "b");
        q.put("limit", String.valueOf(count - given));
        if (backToken != null) q.put("from", backToken);
        http.call("GET", http.url(MXHttp.CLIENT, "rooms", roomId, "messages"), q, null, body -> body.getAsJsonObject(), new ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject page) {
                paginating = false;
                int n = fromStore;
                for (JsonElement e : page.getAsJsonArray("chunk")) {
                    dispatch(Event.fromJson(e.getAsJsonObject(), roomId), Direction.BACKWARDS);
                    n++;
                }
                JsonElement end = page.get("end");
                if (end == null || end.isJsonNull()) backExhausted = true;
                else backToken = end.getAsString();
                callback.onSuccess(n);
            }

            @Override
            public void onNetworkError(Exception e) {
                paginating = false;
                callback.onNetworkError(e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                paginating = false;
                callback.onMatrixError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                paginating = false;
                callback.onUnexpectedError(e);
            }
        });
        return true;
    }

    /**
     * For a past timeline: reads up to limit events around the initial event (GET /context) and
     * gives them to the listeners (the older ones BACKWARDS, the event and newer ones FORWARDS).
     */
    public void resetPaginationAroundInitialEvent(int limit, ApiCallback<Void> callback) {
        MXSession session = dataHandler.getSession();
        if (session == null || initialEventId == null) {
            MXHttp.runOnMain(() -> callback.onUnexpectedError(new IllegalStateException("No session or no initial event")));
            return;
        }
        MXHttp http = session.getHttp();
        Map<String, String> q = new HashMap<>();
        q.put("limit", String.valueOf(limit));
        http.call("GET", http.url(MXHttp.CLIENT, "rooms", roomId, "context", initialEventId), q, null, body -> body.getAsJsonObject(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject ctx) {
                        backlog = new ArrayList<>();
                        for (JsonElement e : ctx.getAsJsonArray("events_before"))
                            dispatch(Event.fromJson(e.getAsJsonObject(), roomId), Direction.BACKWARDS);
                        dispatch(Event.fromJson(ctx.getAsJsonObject("event"), roomId), Direction.FORWARDS);
                        for (JsonElement e : ctx.getAsJsonArray("events_after"))
                            dispatch(Event.fromJson(e.getAsJsonObject(), roomId), Direction.FORWARDS);
                        backToken = ctx.has("start") ? ctx.get("start").getAsString() : null;
                        backExhausted = ctx.getAsJsonArray("events_before").size() == 0;
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        callback.onNetworkError(e);
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        callback.onMatrixError(e);
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        callback.onUnexpectedError(e);
                    }
                });
    }
}
