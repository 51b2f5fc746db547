// Stand-in for org.matrix.androidsdk.rest.model.Event (Matrix Android SDK, not served here): one
// room event as the client-server API carries it (type, content, ids, sender, timestamp, state
// key, unsigned data), plus the sending state of an event this client sends.
package org.matrix.androidsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.rest.model.message.Message;

public class Event {
    public static final String EVENT_TYPE_MESSAGE = "m.room.message";
    /** An encrypted event (the stand-in never encrypts, but other clients might). */
    public static final String EVENT_TYPE_MESSAGE_ENCRYPTED = "m.room.encrypted";
    public static final String EVENT_TYPE_ENCRYPTED = "m.room.encrypted";
    public static final String EVENT_TYPE_STATE_ROOM_MEMBER = "m.room.member";
    public static final String EVENT_TYPE_STATE_POWER_LEVELS = "m.room.power_levels";
    public static final String EVENT_TYPE_REDACTION = "m.room.redaction";
    public static final String EVENT_TYPE_TYPING = "m.typing";

    /** Where an event this client sends stands; events from the homeserver are SENT. */
    public enum SentState {
        UNSENT, SENDING, SENT, UNDELIVERED
    }

    private static final Gson GSON = new Gson();

    public String type;
    public JsonElement content;
    public String eventId;
    public String roomId;
    public String sender;
    public String stateKey;
    public String redacts;
    public long originServerTs;
    public JsonObject unsigned;
    public SentState mSentState = SentState.SENT;

    public Event() {
    }

    /** A message this user is about to send in a room. */
    public Event(Message message, String senderId, String roomId) {
        this.type = EVENT_TYPE_MESSAGE;
        this.content = GSON.toJsonTree(message);
        this.sender = senderId;
        this.roomId = roomId;
        this.originServerTs = System.currentTimeMillis();
        this.mSentState = SentState.UNSENT;
    }

    /** An event of the client-server API; roomId is used when the JSON has none (sync timelines). */
    public static Event fromJson(JsonObject o, String roomId) {
        Event e = new Event();
        e.type = str(o, "type");
        e.content = o.has("content") ? o.get("content") : new JsonObject();
        e.eventId = str(o, "event_id");
        e.roomId = str(o, "room_id") != null ? str(o, "room_id") : roomId;
        e.sender = str(o, "sender");
        e.stateKey = str(o, "state_key");
        e.redacts = str(o, "redacts");
        e.originServerTs = o.has("origin_server_ts") ? o.get("origin_server_ts").getAsLong() : System.currentTimeMillis();
        e.unsigned = o.has("unsigned") && o.get("unsigned").isJsonObject() ? o.getAsJsonObject("unsigned") : null;
        return e;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("content", content);
        if (eventId != null) o.addProperty("event_id", eventId);
        if (roomId != null) o.addProperty("room_id", roomId);
        if (sender != null) o.addProperty("sender", sender);
        if (stateKey != null) o.addProperty("state_key", stateKey);
        if (redacts != null) o.addProperty("redacts", redacts);
        o.addProperty("origin_server_ts", originServerTs);
        if (unsigned != null) o.add("unsigned", unsigned);
        return o;
    }

    public String getType() {
        return type;
    }

    public JsonElement getContent() {
        return content;
    }

    public JsonObject getContentAsJsonObject() {
        return content != null && content.isJsonObject() ? content.getAsJsonObject() : null;
    }

    public String getSender() {
        return sender;
    }

    public String getStateKey() {
        return stateKey;
    }

    public long getOriginServerTs() {
        return originServerTs;
    }

    /** The id of the redaction that removed this event's content, or null. */
    public String getRedactedEventId() {
        if (unsigned == null || !unsigned.has("redacted_because")) return null;
        JsonElement r = unsigned.get("redacted_because");
        return r.isJsonObject() ? str(r.getAsJsonObject(), "event_id") : null;
    }

    /** For a state event, the content it replaced (membership before a join, a leave...), or null. */
    public EventContent getPrevContent() {
        JsonElement p = unsigned == null ? null : unsigned.get("prev_content");
        return p == null || !p.isJsonObject() ? null : GSON.fromJson(p, EventContent.class);
    }

    /** The transaction id this device used to send the event (only on its own events), or null. */
    public String getTransactionId() {
        return unsigned == null ? null : str(unsigned, "transaction_id");
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
