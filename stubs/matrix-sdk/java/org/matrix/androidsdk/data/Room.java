// Stand-in for org.matrix.androidsdk.data.Room (Matrix Android SDK, not served here): one room of
// the session: its state, account data (tags), summary, live timeline and the events the sync
// stream stored, and what a member does in it over the client-server API: send and redact
// events, send media (upload, then the message), join, leave, invite, kick, ban, unban, set the
// name, topic and power levels, tags, typing and read receipts. Callbacks and listeners are
// called on the main thread. An event this device sends is given to the timeline listeners only
// after its send callback, so its echo can be matched to it.
package org.matrix.androidsdk.data;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.data.timeline.EventTimeline;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.listeners.MXMediaUploadListener;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one room's state, tags, typing users, unread counts and stored timeline events, which the
 * handle*Sync methods fill from a sync reply's joined, invited or left section and
 * applyStateEvents fills from a full state read. Member actions become client-server requests
 * through the session's MXHttp. Each live event goes first to the data handler and the listeners,
 * then to the live timeline. An event whose transaction id is still in pendingTxns instead waits
 * in heldEchoes until releaseEcho runs after its send callback. Join, invite, kick, ban, unban and
 * the name, topic and power-level setters re-read the whole room state through refreshState before
 * the caller's callback. http() throws IllegalStateException once the session is gone.
 */
public class Room {
    private static final AtomicLong TXN = new AtomicLong();

    private final String roomId;
    private final MXDataHandler dataHandler;
    private final RoomState state;
    private final RoomAccountData accountData = new RoomAccountData();
    private final RoomSummary summary;
    private final EventTimeline liveTimeline;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final Map<String, Event> eventsById = new ConcurrentHashMap<>();
    private volatile String prevBatch;
    private volatile List<String> typingUsers = Collections.emptyList();
    private final List<MXEventListener> listeners = new CopyOnWriteArrayList<>();
    /** Transactions this device is sending here, and echoes that came back before their send callback. */
    private final Set<String> pendingTxns = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Event>> heldEchoes = new HashMap<>();

    public Room(MXDataHandler dataHandler, String roomId) {
        this.dataHandler = dataHandler;
        this.roomId = roomId;
        this.state = new RoomState(roomId);
        this.summary = new RoomSummary(this);
        this.liveTimeline = new EventTimeline(dataHandler, roomId, null);
    }

    public String getRoomId() {
        return roomId;
    }

    public RoomState getState() {
        return state;
    }

    public RoomSummary getRoomSummary() {
        return summary;
    }

    public RoomAccountData getAccountData() {
        return accountData;
    }

    public EventTimeline getTimeline() {
        return liveTimeline;
    }

    public RoomMember getMember(String userId) {
        return state.getMember(userId);
    }

    public List<String> getTypingUsers() {
        return new ArrayList<>(typingUsers);
    }

    /** The timeline events the sync stream stored, oldest first. */
    public List<Event> getStoredEvents() {
        return new ArrayList<>(events);
    }

    /** The pagination token before the oldest stored event. */
    public String getPrevBatch() {
        return prevBatch;
    }

    public void addEventListener(MXEventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventListener(MXEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The name to show: the room's name, its canonical alias or first alias, else the other
     * members' names ("Ann", "Ann and Bob", "Ann and 2 others"), else "Empty room".
     */
    public String getRoomDisplayName(Context context) {
        // The context argument is never read in this stub, so the fallback names ("and", "others",
        // "Empty room") are fixed English. The SDK's Room instead builds these names from the
        // app's localized string resources through that context.
        if (state.name != null && !state.name.trim().isEmpty()) return state.name;
        if (state.getCanonicalAlias() != null) return state.getCanonicalAlias();
        if (!state.getAliases().isEmpty()) return state.getAliases().get(0);
        String me = myUserId();
        List<String> names = new ArrayList<>();
        for (RoomMember m : state.getLoadedMembers()) {
            if (m.getUserId().equals(me)) continue;
            if (RoomMember.MEMBERSHIP_JOIN.equals(m.membership) || RoomMember.MEMBERSHIP_INVITE.equals(m.membership)) names.add(m.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (names.isEmpty() && summary.isInvited() && summary.getInviterUserId() != null) return state.getMemberName(summary.getInviterUserId());
        if (names.isEmpty()) return "Empty room";
        if (names.size() == 1) return names.get(0);
        if (names.size() == 2) return names.get(0) + " and " + names.get(1);
        return names.get(0) + " and " + (names.size() - 1) + " others";
    }

    private String myUserId() {
        return dataHandler.getCredentials() == null ? null : dataHandler.getCredentials().userId;
    }

    private MXHttp http() {
        MXSession s = dataHandler.getSession();
        if (s == null) throw new IllegalStateException("The room's session is gone");
        return s.getHttp();
    }

    // =============================================================================================
    // Sync stream (called by the session on the main thread)
    // =============================================================================================

    /** A joined room's part of a sync reply. Live events go to the listeners unless initial. */
    public void handleJoinedSync(JsonObject jr, boolean initial) {
        summary.setInvited(false, null);
        JsonObject timeline = obj(jr, "timeline");
        boolean limited = timeline.has("limited") && timeline.get("limited").getAsBoolean();
        if (limited && !initial) {
            events.clear();
            eventsById.clear();
        }
        for (JsonElement e : arr(obj(jr, "state"), "events")) state.applyState(Event.fromJson(e.getAsJsonObject(), roomId));
        if ((events.isEmpty() || limited) && timeline.has("prev_batch")) prevBatch = timeline.get("prev_batch").getAsString();
        for (JsonElement je : arr(timeline, "events")) {
            Event e = Event.fromJson(je.getAsJsonObject(), roomId);
            if (e.eventId != null && eventsById.containsKey(e.eventId)) continue;
            addTimelineEvent(e);
            if (!initial) dispatchLive(e);
        }
        for (JsonElement je : arr(obj(jr, "account_data"), "events")) {
            JsonObject ad = je.getAsJsonObject();
            if ("m.tag".equals(str(ad, "type"))) accountData.setTags(ad.getAsJsonObject("content"));
        }
        for (JsonElement je : arr(obj(jr, "ephemeral"), "events")) {
            JsonObject ev = je.getAsJsonObject();
            if (!Event.EVENT_TYPE_TYPING.equals(str(ev, "type"))) continue;
            List<String> ids = new ArrayList<>();
            for (JsonElement u : arr(ev.getAsJsonObject("content"), "user_ids")) ids.add(u.getAsString());
            typingUsers = ids;
            if (!initial) {
                Event typing = Event.fromJson(ev, roomId);
                dataHandler.onLiveEvent(typing, state);
                for (MXEventListener l : listeners) l.onLiveEvent(typing, state);
            }
        }
        JsonObject counts = obj(jr, "unread_notifications");
        if (counts.has("notification_count"))
            summary.setCounts(counts.get("notification_count").getAsInt(), counts.has("highlight_count") ? counts.get("highlight_count").getAsInt() : 0);
    }

    /** An invite (its stripped state) from a sync reply. */
    public void handleInvitedSync(JsonObject ir) {
        String me = myUserId();
        String inviter = null;
        for (JsonElement je : arr(obj(ir, "invite_state"), "events")) {
            Event e = Event.fromJson(je.getAsJsonObject(), roomId);
            state.applyState(e);
            if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(e.type) && me != null && me.equals(e.stateKey)) {
                inviter = e.sender;
                summary.setLatestReceivedEvent(e);
            }
        }
        summary.setInvited(true, inviter);
    }

    /** The events up to this user's leave (or kick, or ban); the session then drops the room. */
    public void handleLeftSync(JsonObject lr, boolean initial) {
        for (JsonElement je : arr(obj(lr, "timeline"), "events")) {
            Event e = Event.fromJson(je.getAsJsonObject(), roomId);
            if (e.eventId != null && eventsById.containsKey(e.eventId)) continue;
            addTimelineEvent(e);
            if (!initial) dispatchLive(e);
        }
    }

    /** The current state as GET /rooms/{id}/state gives it. */
    public void applyStateEvents(JsonArray stateEvents) {
        for (JsonElement e : stateEvents) state.applyState(Event.fromJson(e.getAsJsonObject(), roomId));
        RoomMember me = state.getMember(myUserId());
        if (me != null && RoomMember.MEMBERSHIP_JOIN.equals(me.membership)) summary.setInvited(false, null);
    }

    private void addTimelineEvent(Event e) {
        if (e.stateKey != null) state.applyState(e);
        if (Event.EVENT_TYPE_REDACTION.equals(e.type) && e.redacts != null) applyRedaction(e);
        events.add(e);
        if (e.eventId != null) eventsById.put(e.eventId, e);
        if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(e.type)) {
            JsonObject c = e.getContentAsJsonObject();
            if (c != null) dataHandler.updateUser(e.stateKey, str(c, "displayname"), str(c, "avatar_url"));
        }
        if (Event.EVENT_TYPE_MESSAGE.equals(e.type) || Event.EVENT_TYPE_MESSAGE_ENCRYPTED.equals(e.type)
                || Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(e.type) || summary.getLatestReceivedEvent() == null) {
            summary.setLatestReceivedEvent(e);
        }
    }

    /** The protocol's redaction: the target keeps its envelope and, for some state types, a few content keys. */
    private void applyRedaction(Event redaction) {
        Event target = eventsById.get(redaction.redacts);
        if (target == null) return;
        JsonObject c = target.getContentAsJsonObject();
        JsonObject kept = new JsonObject();
        String[] keep;
        switch (target.type == null ? "" : target.type) {
            case "m.room.member":
                keep = new String[]{"membership"};
                break;
            case "m.room.create":
                keep = new String[]{"creator"};
                break;
            case "m.room.join_rules":
                keep = new String[]{"join_rule"};
                break;
            case "m.room.power_levels":
                keep = new String[]{"ban", "events", "events_default", "kick", "redact", "state_default", "users", "users_default"};
                break;
            case "m.room.history_visibility":
                keep = new String[]{"history_visibility"};
                break;
            default:
                keep = new String[0];
        }
        if (c != null) for (String k : keep) if (c.has(k)) kept.add(k, c.get(k));
        target.content = kept;
        if (target.unsigned == null) target.unsigned = new JsonObject();
        target.unsigned.add("redacted_because", redaction.toJson());
        if (target.stateKey != null) {
            Event current = state.getStateEvent(target.type, target.stateKey);
            if (current != null && target.eventId != null && target.eventId.equals(current.eventId)) state.applyState(target);
        }
    }

    private void dispatchLive(Event e) {
        dataHandler.onLiveEvent(e, state);
        for (MXEventListener l : listeners) l.onLiveEvent(e, state);
        String txn = e.getTransactionId();
        if (txn != null && pendingTxns.contains(txn)) {
            List<Event> held = heldEchoes.get(txn);
            if (held == null) heldEchoes.put(txn, held = new ArrayList<>());
            held.add(e);
        } else {
            liveTimeline.dispatch(e, EventTimeline.Direction.FORWARDS);
        }
    }

    /** The send of txn is over (callback given): its echo, if it came already, goes to the timeline now. */
    private void releaseEcho(String txn) {
        pendingTxns.remove(txn);
        List<Event> held = heldEchoes.remove(txn);
        if (held != null) for (Event e : held) liveTimeline.dispatch(e, EventTimeline.Direction.FORWARDS);
    }

    // =============================================================================================
    // Sending
    // =============================================================================================

    /**
     * Sends an event (PUT /rooms/{id}/send/{type}/{txnId}). On success the event carries the id the
     * homeserver gave it. In an encrypted room with warnings on, devices of members this user has
     * not yet seen make it fail with the errcode "UNKNOWN_DEVICES_CODE" (until they are verified).
     */
    public void sendEvent(final Event event, final ApiCallback<Void> callback) {
        MXSession session = dataHandler.getSession();
        MXCrypto crypto = session == null ? null : session.getCrypto();
        if (state.isEncrypted() && crypto != null) {
            List<String> memberIds = new ArrayList<>();
            for (RoomMember m : state.getLoadedMembers())
                if (RoomMember.MEMBERSHIP_JOIN.equals(m.membership) || RoomMember.MEMBERSHIP_INVITE.equals(m.membership)) memberIds.add(m.getUserId());
            if (crypto.hasUnknownDevices(memberIds)) {
                event.mSentState = Event.SentState.UNDELIVERED;
                MatrixError err = new MatrixError("UNKNOWN_DEVICES_CODE", "This room contains unknown devices which have not been verified");
                MXHttp.runOnMain(() -> callback.onMatrixError(err));
                return;
            }
            crypto.ensureRoomKey(roomId);
        }
        final String txn = "m" + System.currentTimeMillis() + "." + TXN.incrementAndGet();
        event.mSentState = Event.SentState.SENDING;
        pendingTxns.add(txn);
        MXHttp http = http();
        http.call("PUT", http.url(MXHttp.CLIENT, "rooms", roomId, "send", event.type, txn), null, event.getContent(),
                body -> body.getAsJsonObject().get("event_id").getAsString(), new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String eventId) {
                        event.eventId = eventId;
                        event.mSentState = Event.SentState.SENT;
                        try {
                            callback.onSuccess(null);
                        } finally {
                            releaseEcho(txn);
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        event.mSentState = Event.SentState.UNDELIVERED;
                        releaseEcho(txn);
                        callback.onNetworkError(e);
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        event.mSentState = Event.SentState.UNDELIVERED;
                        releaseEcho(txn);
                        callback.onMatrixError(e);
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        event.mSentState = Event.SentState.UNDELIVERED;
                        releaseEcho(txn);
                        callback.onUnexpectedError(e);
                    }
                });
    }

    /**
     * Sends a media message: reads the file, makes the event (a local URL until the upload is
     * done: onEventCreated), uploads the file and, for an image, a thumbnail within maxThumbW x
     * maxThumbH (none when either is below 1), then sends the event. Upload failures go to the
     * message's upload listener, the send's outcome to its sending callback.
     */
    public void sendMediaMessage(final RoomMediaMessage message, final int maxThumbW, final int maxThumbH,
                                 final RoomMediaMessage.EventCreationListener creationListener) {
        final MXSession session = dataHandler.getSession();
        final Context context = session.getContext();
        MXHttp.runInBackground(() -> {
            final RoomMediaMessage.Prepared p;
            try {
                p = message.prepare(context, maxThumbW, maxThumbH);
            } catch (Exception e) {
                MXHttp.runOnMain(() -> creationListener.onEventCreationFailed(message, String.valueOf(e.getMessage())));
                return;
            }
            final Event event = new Event();
            event.type = Event.EVENT_TYPE_MESSAGE;
            event.content = p.content;
            event.sender = myUserId();
            event.roomId = roomId;
            event.originServerTs = System.currentTimeMillis();
            event.mSentState = Event.SentState.SENDING;
            message.setEvent(event);
            MXHttp.runOnMain(() -> creationListener.onEventCreated(message));

            final MXMediaUploadListener up = message.getMediaUploadListener() != null ? message.getMediaUploadListener() : new MXMediaUploadListener();
            final String uploadId = message.getUri().toString();
            MXHttp.runOnMain(() -> up.onUploadStart(uploadId));
            String contentUri;
            try {
                contentUri = session.getHttp().upload(p.data, p.mimeType, p.fileName).getAsJsonObject().get("content_uri").getAsString();
                session.getMediaCache().saveMedia(session.getContentManager().getDownloadableUrl(contentUri), p.data);
            } catch (MatrixError e) {
                event.mSentState = Event.SentState.UNDELIVERED;
                MXHttp.runOnMain(() -> up.onUploadError(uploadId, e.mStatus, e.error));
                return;
            } catch (IOException e) {
                event.mSentState = Event.SentState.UNDELIVERED;
                MXHttp.runOnMain(() -> up.onUploadError(uploadId, -1, e.getMessage()));
                return;
            }
            p.content.addProperty("url", contentUri);
            if (p.thumbnail != null) {
                try {
                    String thumbUri = session.getHttp().upload(p.thumbnail, "image/jpeg", "thumbnail.jpg").getAsJsonObject().get("content_uri").getAsString();
                    p.content.getAsJsonObject("info").addProperty("thumbnail_url", thumbUri);
                } catch (Exception e) {
                    p.content.getAsJsonObject("info").remove("thumbnail_info");
                }
            }
            final String uri = contentUri;
            MXHttp.runOnMain(() -> {
                up.onUploadComplete(uploadId, uri);
                ApiCallback<Void> sending = message.getEventSendingCallback();
                sendEvent(event, sending != null ? sending : new SimpleApiCallback<>());
            });
        });
    }

    /** Redacts an event (PUT /rooms/{id}/redact/{eventId}/{txnId}); the callback gets the redaction. */
    public void redact(final String eventId, final ApiCallback<Event> callback) {
        String txn = "r" + System.currentTimeMillis() + "." + TXN.incrementAndGet();
        MXHttp http = http();
        http.call("PUT", http.url(MXHttp.CLIENT, "rooms", roomId, "redact", eventId, txn), null, new JsonObject(), body -> {
            Event r = new Event();
            r.type = Event.EVENT_TYPE_REDACTION;
            r.eventId = body.getAsJsonObject().get("event_id").getAsString();
            r.redacts = eventId;
            r.roomId = roomId;
            r.sender = myUserId();
            r.content = new JsonObject();
            r.originServerTs = System.currentTimeMillis();
            return r;
        }, callback);
    }

    /** Tells the homeserver this user has read up to the newest stored event; false when there is none. */
    public boolean sendReadReceipt() {
        Event latest = null;
        for (int i = events.size() - 1; i >= 0 && latest == null; i--) if (events.get(i).eventId != null) latest = events.get(i);
        if (latest == null || dataHandler.getSession() == null) return false;
        MXHttp http = http();
        http.call("POST", http.url(MXHttp.CLIENT, "rooms", roomId, "receipt", "m.read", latest.eventId), null, new JsonObject(), MXHttp.VOID,
                new SimpleApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void info) {
                        summary.setCounts(0, 0);
                    }
                });
        return true;
    }

    /** timeoutMs: how long the notice lasts; ignored when typing is false. */
    public void sendTypingNotification(boolean typing, int timeoutMs, ApiCallback<Void> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("typing", typing);
        if (typing && timeoutMs > 0) b.addProperty("timeout", timeoutMs);
        MXHttp http = http();
        http.call("PUT", http.url(MXHttp.CLIENT, "rooms", roomId, "typing", myUserId()), null, b, MXHttp.VOID, callback);
    }

    // =============================================================================================
    // Membership and state (the state is read back before the callback, so it is current then)
    // =============================================================================================

    private void post(String action, JsonObject body, ApiCallback<Void> callback) {
        MXHttp http = http();
        http.call("POST", http.url(MXHttp.CLIENT, "rooms", roomId, action), null, body, MXHttp.VOID,
                MXHttp.<Void>then(callback, v -> refreshState(callback)));
    }

    private void putState(String type, JsonObject content, ApiCallback<Void> callback) {
        MXHttp http = http();
        http.call("PUT", http.url(MXHttp.CLIENT, "rooms", roomId, "state", type), null, content, MXHttp.VOID,
                MXHttp.<Void>then(callback, v -> refreshState(callback)));
    }

    /** Reads the room's current state (GET /rooms/{id}/state) into this room, then calls back. */
    public void refreshState(final ApiCallback<Void> callback) {
        MXHttp http = http();
        http.call("GET", http.url(MXHttp.CLIENT, "rooms", roomId, "state"), null, null, JsonElement::getAsJsonArray,
                MXHttp.<JsonArray>then(callback, stateEvents -> {
                    applyStateEvents(stateEvents);
                    callback.onSuccess(null);
                }));
    }

    public void join(ApiCallback<Void> callback) {
        post("join", new JsonObject(), callback);
    }

    /** Leaves (or declines the invite); the room then leaves the store. */
    public void leave(final ApiCallback<Void> callback) {
        MXHttp http = http();
        http.call("POST", http.url(MXHttp.CLIENT, "rooms", roomId, "leave"), null, new JsonObject(), MXHttp.VOID,
                MXHttp.<Void>then(callback, v -> {
                    dataHandler.getStore().deleteRoom(roomId);
                    callback.onSuccess(null);
                }));
    }

    public void invite(MXSession session, String userId, ApiCallback<Void> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("user_id", userId);
        post("invite", b, callback);
    }

    /** Invites each user in turn; stops at the first failure. */
    public void invite(final MXSession session, final List<String> userIds, final ApiCallback<Void> callback) {
        inviteFrom(session, new ArrayList<>(userIds), 0, callback);
    }

    private void inviteFrom(final MXSession session, final List<String> userIds, final int index, final ApiCallback<Void> callback) {
        if (index >= userIds.size()) {
            MXHttp.runOnMain(() -> callback.onSuccess(null));
            return;
        }
        invite(session, userIds.get(index), MXHttp.<Void>then(callback, v -> inviteFrom(session, userIds, index + 1, callback)));
    }

    public void kick(String userId, String reason, ApiCallback<Void> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("user_id", userId);
        if (reason != null) b.addProperty("reason", reason);
        post("kick", b, callback);
    }

    public void ban(String userId, String reason, ApiCallback<Void> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("user_id", userId);
        if (reason != null) b.addProperty("reason", reason);
        post("ban", b, callback);
    }

    public void unban(String userId, ApiCallback<Void> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("user_id", userId);
        post("unban", b, callback);
    }

    public void updateName(String name, ApiCallback<Void> callback) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        putState("m.room.name", c, callback);
    }

    public void updateTopic(String topic, ApiCallback<Void> callback) {
        JsonObject c = new JsonObject();
        c.addProperty("topic", topic);
        putState("m.room.topic", c, callback);
    }

    /** Sets one user's level in the room's power levels (the rest as they are). */
    public void updateUserPowerLevels(String userId, int powerLevel, ApiCallback<Void> callback) {
        Event current = state.getStateEvent("m.room.power_levels", "");
        JsonObject content = current != null && current.getContentAsJsonObject() != null ? current.getContentAsJsonObject().deepCopy()
                : state.getPowerLevels() != null ? state.getPowerLevels().toJson() : new JsonObject();
        JsonObject users = content.has("users") && content.get("users").isJsonObject() ? content.getAsJsonObject("users") : new JsonObject();
        users.addProperty(userId, powerLevel);
        content.add("users", users);
        putState("m.room.power_levels", content, callback);
    }

    /** Replaces oldTag (may be null) by newTag with that order (PUT/DELETE /user/{me}/rooms/{id}/tags/{tag}). */
    public void replaceTag(final String oldTag, final String newTag, final Double order, final ApiCallback<Void> callback) {
        final MXHttp http = http();
        final JsonObject body = new JsonObject();
        if (order != null) body.addProperty("order", order);
        final Runnable put = () -> http.call("PUT", http.url(MXHttp.CLIENT, "user", myUserId(), "rooms", roomId, "tags", newTag), null, body, MXHttp.VOID,
                MXHttp.<Void>then(callback, v -> {
                    JsonObject tags = new JsonObject();
                    for (String t : accountData.getKeys()) {
                        if (t.equals(oldTag)) continue;
                        JsonObject o = new JsonObject();
                        if (accountData.getTagOrder(t) != null) o.addProperty("order", accountData.getTagOrder(t));
                        tags.add(t, o);
                    }
                    tags.add(newTag, body);
                    JsonObject content = new JsonObject();
                    content.add("tags", tags);
                    accountData.setTags(content);
                    callback.onSuccess(null);
                }));
        if (oldTag != null && !oldTag.equals(newTag)) {
            http.call("DELETE", http.url(MXHttp.CLIENT, "user", myUserId(), "rooms", roomId, "tags", oldTag), null, null, MXHttp.VOID,
                    MXHttp.<Void>then(callback, v -> put.run()));
        } else {
            put.run();
        }
    }

    // ---- JSON helpers ----

    private static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
}
