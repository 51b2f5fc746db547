// Stand-in for the company telephony platform (its mobile REST API); see Server.java.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import stubs.server.Http.ApiError;
import stubs.server.Http.Reply;
import stubs.server.Http.Req;

/** History: notification counters, call history, voicemail and its settings and greetings, group call history, chat threads. */
final class HistoryApi {
    private static final List<String> GREETINGS = Arrays.asList("Greeting", "AudioName", "PhoneNumber", "TemporaryGreeting");
    private static final List<String> EMAIL_MODES = Arrays.asList("NoNotification", "NotificationByEmail", "NotificationByEmailWithVMAttached",
            "NotificationByEmailWithVMAttachedMarkedAsRead", "NotificationByEmailWithVMAttachedNotStored");
    private static final Comparator<JsonObject> NEWEST_FIRST = (a, b) -> Long.compare(J.l(b, "timestamp", 0), J.l(a, "timestamp", 0));
    private final Server server;
    private final Store st;

    HistoryApi(Server server) {
        this.server = server;
        this.st = server.store;
    }

    void routes() {
        String h = Store.M + "history/", c = Store.M + "config/Voicemail/";
        server.on("GET", h + "Notifications", r -> notifications());
        server.on("GET", h + "CallHistory", this::callHistory);
        server.on("DELETE", h + "CallHistory", r -> {
            st.callHistory.clear();
            st.push("historyLogL");
            return null;
        });
        server.on("POST", Store.M + "service/CallHistoryDelete", this::deleteCalls);

        server.on("GET", h + "Voicemail", r -> {
            st.voicemails.sort(NEWEST_FIRST);
            int offset = r.qi("offset", 0);
            return J.o("count", st.voicemails.size(), "offset", offset, "items", J.page(st.voicemails, offset, r.qi("length", 50)));
        });
        server.on("GET", h + "Voicemail/{id}.mp3", r -> Reply.bytes("audio/mpeg", Store.silenceMp3((int) J.l(voicemail(r.p("id")), "durationSecond", 5))));
        server.on("PUT", h + "Voicemail/{id}", r -> {
            JsonObject vm = voicemail(r.p("id"));
            if (r.obj().has("read")) vm.addProperty("read", J.b(r.obj(), "read"));
            st.push("historyLogL");
            return J.out(vm);
        });
        server.on("DELETE", h + "Voicemail/{id}", r -> {
            st.voicemails.remove(voicemail(r.p("id")));
            st.push("historyLogL");
            return null;
        });
        server.on("GET", c + "settings", r -> settings());
        server.on("PUT", c + "settings", this::putSettings);
        server.on("GET", c + "audio/{type}.{ext}", this::greetingFile);
        server.on("POST", c + "{type}", this::uploadGreeting);

        server.on("GET", h + "GroupCallHistory", r -> {
            st.groupCalls.sort(NEWEST_FIRST);
            JsonArray items = new JsonArray();
            for (JsonObject g : st.groupCalls) {
                JsonObject o = J.outObj(g);
                if (!o.has("ocurrences")) o.add("ocurrences", new JsonArray());
                o.addProperty("nbCalls", 1 + o.getAsJsonArray("ocurrences").size());
                items.add(o);
            }
            return J.o("count", items.size(), "items", items);
        });
        server.on("PUT", h + "GroupCallHistory/{id}", r -> {
            JsonObject g = null;
            for (JsonObject x : st.groupCalls) if (r.p("id").equals(J.s(x, "threadID"))) g = x;
            if (g == null) throw Http.notFound("Group call " + r.p("id"));
            JsonObject b = r.obj();
            if (b.has("threadProcessedFromCallHistory")) g.addProperty("threadProcessedFromCallHistory", J.b(b, "threadProcessedFromCallHistory"));
            st.push("historyLogL");
            return null;
        });

        server.on("GET", h + "ChatThread", this::threads);
        server.on("GET", h + "ChatThread/{id}", this::thread);
        server.on("POST", Store.M + "messaging/SmsChat/{iaid}/sendIM", this::sendIM);
    }

    // ---- counters ----

    JsonObject notifications() {
        int missed = 0, vm = 0, text = 0, groupMissed = 0, groupOngoing = 0;
        for (JsonObject c : st.callHistory) if (J.b(c, "isMissed") && J.b(c, "_unseen")) missed++;
        for (JsonObject v : st.voicemails) if (!J.b(v, "read")) vm++;
        for (JsonObject t : st.threads.values()) for (JsonObject m : J.objects(J.ar(t, "messages"))) if (J.b(m, "_unread")) text++;
        for (JsonObject g : st.groupCalls) {
            if (J.b(g, "isMissed") && !J.b(g, "threadProcessedFromCallHistory")) groupMissed++;
            if (J.b(g, "threadCallOngoing")) groupOngoing++;
        }
        return J.o("unreadMissedCalls", missed, "missedGroupsCallsCount", groupMissed, "ongoingGroupsCallsCount", groupOngoing,
                "unreadTextMessages", text, "unreadVoiceMails", vm, "isGSMLastestUnreadMissedCall", false);
    }

    // ---- call history ----

    private Object callHistory(Req r) {
        st.callHistory.sort(NEWEST_FIRST);
        int offset = r.qi("offset", 0);
        JsonObject out = J.o("count", st.callHistory.size(), "offset", offset, "items", J.page(st.callHistory, offset, r.qi("length", 50)));
        if (offset == 0) {                                                // looking at the history acknowledges missed calls
            boolean changed = false;
            for (JsonObject c : st.callHistory) changed |= c.remove("_unseen") != null;
            if (changed) st.push("historyLogL");
        }
        return out;
    }

    private Object deleteCalls(Req r) {
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new ApiError(400, "ROUTER_ERR_400", "A list of {callHistoryId} is expected");
        List<String> ids = new ArrayList<>();
        for (JsonObject o : J.objects(body.getAsJsonArray())) ids.add(J.s(o, "callHistoryId"));
        if (!st.callHistory.removeIf(c -> ids.contains(J.s(c, "callHistoryId")))) throw Http.notFound("Calls " + ids);
        st.push("historyLogL");
        return null;
    }

    /** Records a finished call (CallsApi). */
    void addCall(JsonObject call) {
        String id = st.nextId("CH");
        call.addProperty("callHistoryId", id);
        call.addProperty("restUri", Store.M + "history/CallHistory/" + id);
        st.callHistory.add(0, call);
        st.push("historyLogL");
    }

    /** The history fields describing the other party of a call. */
    JsonObject remote(String number) {
        JsonObject c = st.contactByNumber(number);
        boolean internal = c != null && "IUser".equals(J.s(c, "alias"));
        return J.o("remoteLabel", c != null ? J.s(c, "displayName") : number, "remoteNumber", number,
                "remoteNumberE164", number != null && number.startsWith("+") ? number : null,
                "remoteType", internal ? "INTERNAL_USER" : "EXTERNAL_NUMBER", "remoteUrlPhoto", c != null ? J.s(J.ob(c, "publicInfo"), "urlPhoto") : null,
                "restUriContact", c != null ? J.s(c, "restUri") : null);
    }

    // ---- voicemail ----

    private JsonObject voicemail(String id) {
        for (JsonObject v : st.voicemails) if (id.equals(J.s(v, "id"))) return v;
        throw Http.notFound("Voicemail " + id);
    }

    String newVoicemail(String from, int seconds) {
        String id = st.nextId("VM");
        JsonObject vm = remote(from);
        vm.remove("remoteType");
        vm.remove("remoteNumberE164");
        J.merge(vm, J.o("id", id, "msgid", "msg-" + id, "read", false, "durationSecond", seconds, "timestamp", String.valueOf(st.now()),
                "calledNumber", J.s(st.extension, "addressNumber"), "calledLabel", J.s(st.profile, "userName"), "filename", id + ".mp3",
                "callbackNumber", from, "playNumber", J.s(st.ent, "enterpriseVM"), "priority", "normal", "type", "voice",
                "restUri", Store.M + "history/Voicemail/" + id, "restUriCalledContact", J.s(st.myContact(), "restUri")));
        st.voicemails.add(0, vm);
        st.push("historyLogL");
        return id;
    }

    private String currentGreeting() {
        JsonObject s = st.vmSettings;
        String cur = J.s(s, "_current", "PhoneNumber");
        long end = J.l(s, "_tempEnd", 0);
        if ("TemporaryGreeting".equals(cur) && end > 0 && end <= st.now()) s.addProperty("_current", cur = fallbackGreeting());
        return cur;
    }

    private String fallbackGreeting() {
        return recorded("Greeting") != null ? "Greeting" : "PhoneNumber";
    }

    private JsonObject recorded(String type) {
        return J.ob(J.ob(st.vmSettings, "audios"), type);
    }

    private JsonObject audio(String type, String current) {
        JsonObject rec = recorded(type);
        if (rec == null) return null;
        String base = Store.M + "config/Voicemail/audio/" + type;
        boolean temp = "TemporaryGreeting".equals(type) && type.equals(current);
        return J.o("restUri", base, "active", type.equals(current), "name", type,
                "files", J.o("durationInSeconds", J.s(rec, "durationInSeconds", "0"), "au", J.o("restUri", base + ".au"),
                        "mp3", J.o("restUri", base + ".mp3"), "ogg", J.o("restUri", base + ".ogg")),
                "startTimeInMillis", temp ? J.s(st.vmSettings, "_tempStart") : null, "endTimeInMillis", temp ? J.s(st.vmSettings, "_tempEnd") : null);
    }

    private JsonObject settings() {
        JsonObject o = J.outObj(st.vmSettings);
        String cur = currentGreeting();
        JsonObject audios = new JsonObject();
        for (String t : GREETINGS) audios.add(t, audio(t, cur));
        audios.add("current", audio(cur, cur));
        o.add("audios", audios);
        return o;
    }

    private Object putSettings(Req r) {
        JsonObject b = r.obj(), s = st.vmSettings;
        for (String k : new String[]{"isVoiceMailNoMessage", "isSmsNotification"}) if (b.has(k)) s.addProperty(k, J.b(b, k));
        if (b.has("emailNotification")) {
            if (!EMAIL_MODES.contains(J.s(b, "emailNotification"))) throw new ApiError(400, "ROUTER_ERR_400", "emailNotification " + J.s(b, "emailNotification"));
            s.addProperty("emailNotification", J.s(b, "emailNotification"));
        }
        JsonObject cur = J.ob(J.ob(b, "audios"), "current");
        if (cur != null) {
            String name = J.s(cur, "name");
            if (!GREETINGS.contains(name)) throw new ApiError(400, "ROUTER_ERR_400", "Unknown greeting " + name);
            long end = J.l(cur, "endTimeInMillis", -1);
            if ("TemporaryGreeting".equals(name) && end == 0) {            // end the temporary greeting
                if ("TemporaryGreeting".equals(currentGreeting())) s.addProperty("_current", fallbackGreeting());
                s.remove("_tempEnd");
                s.remove("_tempStart");
            } else {
                if (recorded(name) == null) throw new ApiError(412, "ERR_VM_NO_AUDIO", "No " + name + " recorded");
                s.addProperty("_current", name);
                if ("TemporaryGreeting".equals(name)) {
                    s.addProperty("_tempStart", String.valueOf(st.now()));
                    s.addProperty("_tempEnd", String.valueOf(Math.max(0, end)));
                }
            }
            st.push("myselfL");
        }
        return settings();
    }

    private Object greetingFile(Req r) {
        String type = r.p("type");
        JsonObject rec = recorded(type);
        if (rec == null) throw Http.notFound("Greeting " + type);
        byte[] up = st.greetings.get(type);
        if (up != null) return Reply.bytes("audio/mp4", up);
        return Reply.bytes("audio/mpeg", Store.silenceMp3((int) J.l(rec, "durationInSeconds", 3)));
    }

    private Object uploadGreeting(Req r) {
        String type = r.p("type");
        if (!GREETINGS.contains(type) || "PhoneNumber".equals(type)) throw new ApiError(400, "ROUTER_ERR_400", "Cannot upload " + type);
        byte[] data = r.part(type);
        if (data == null || data.length == 0) throw new ApiError(400, "ROUTER_ERR_400", "multipart part '" + type + "' is required");
        st.greetings.put(type, data);
        JsonObject audios = J.ob(st.vmSettings, "audios");
        if (audios == null) st.vmSettings.add("audios", audios = new JsonObject());
        audios.add(type, J.o("durationInSeconds", String.valueOf(mp4Seconds(data))));
        return settings();
    }

    /** Duration from the mp4 'mvhd' box, or 0. */
    static long mp4Seconds(byte[] d) {
        for (int i = 0; i + 32 < d.length; i++) {
            if (d[i] != 'm' || d[i + 1] != 'v' || d[i + 2] != 'h' || d[i + 3] != 'd') continue;
            boolean v1 = d[i + 4] == 1;
            int ts = i + 4 + 4 + (v1 ? 16 : 8);
            if (ts + (v1 ? 12 : 8) > d.length) return 0;
            long scale = be(d, ts, 4), dur = be(d, ts + 4, v1 ? 8 : 4);
            return scale > 0 ? Math.round((double) dur / scale) : 0;
        }
        return 0;
    }

    private static long be(byte[] d, int at, int n) {
        long v = 0;
        for (int k = 0; k < n; k++) v = (v << 8) | (d[at + k] & 0xFF);
        return v;
    }

    // ---- chat threads (legacy IM / SMS) ----

    /** A thread's remotes: from the contact for IM threads, from the number for SMS threads. */
    private JsonArray remotes(JsonObject t) {
        JsonObject c = st.contacts.get(J.s(t, "remoteContactID", ""));
        String number = J.s(t, "smsNumber");
        if (c == null && number != null) c = st.contactByNumber(number);
        JsonObject pub = J.ob(c, "publicInfo");
        String label = c != null ? J.s(c, "displayName") : number;
        return J.a(J.o("remoteID", "R-" + J.s(t, "threadID"), "remoteContactID", c != null && J.s(t, "remoteContactID") != null ? J.s(c, "contactId") : null,
                "remoteLabel", label, "label", label, "restUriContact", c != null ? J.s(c, "restUri") : null, "remoteSipUri", null,
                "remoteUrlPhoto", J.s(pub, "urlPhoto"), "smsNumber", number, "remoteInternalAddressID", J.s(t, "remoteContactID")));
    }

    private List<JsonObject> messagesNewestFirst(JsonObject t) {
        List<JsonObject> ms = J.objects(J.ar(t, "messages"));
        ms.sort((a, b) -> Long.compare(J.l(b, "creationTimeStamp", 0), J.l(a, "creationTimeStamp", 0)));
        return ms;
    }

    private JsonObject messageOut(JsonObject t, JsonObject m, JsonArray remotes) {
        JsonObject o = J.outObj(m);
        J.merge(o, J.o("threadID", J.s(t, "threadID"), "restUri", Store.M + "history/ChatThread/" + J.s(t, "threadID") + "/" + J.s(m, "historyID"),
                "smsChatType", "individual", "histType", J.s(t, "histType", "IM"), "isMessageContextHexatext", false, "notifySenderOnRead", false,
                "deleteOnRead", false, "enterpriseName", J.s(st.ent, "fullName"), "alias", "ChatMessage", "internalAddressID", st.iaid(), "remotes", remotes));
        return o;
    }

    private Object threads(Req r) {
        if (J.b(st.platform, "legacyChatDeprecated")) throw new ApiError(412, "ERR_20_MATRIX_ENABLED", "Chat moved to Matrix");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject t : st.threads.values()) {
            List<JsonObject> ms = messagesNewestFirst(t);
            if (ms.isEmpty()) continue;
            JsonObject last = ms.get(0);
            int unread = 0;
            for (JsonObject m : ms) if (J.b(m, "_unread")) unread++;
            JsonObject o = messageOut(t, last, remotes(t));
            J.merge(o, J.o("restUri", Store.M + "history/ChatThread/" + J.s(t, "threadID"), "smsCLI", J.s(t, "smsNumber"), "messageCount", ms.size(),
                    "unreadMessageCount", unread, "timestamp", J.s(last, "creationTimeStamp")));
            items.add(o);
        }
        items.sort(NEWEST_FIRST);
        int offset = r.qi("offset", 0);
        return J.o("count", items.size(), "offset", offset, "smsCLI", null, "threadID", null, "chatable", true,
                "items", J.page(items, offset, r.qi("length", 50)));
    }

    /** A thread by id; an IM thread with a colleague exists as soon as it is asked for (its id is the contact id). */
    private JsonObject threadOrNew(String id, boolean create) {
        JsonObject t = st.threads.get(id);
        if (t != null) return t;
        JsonObject c = st.contacts.get(id);
        if (c == null || !"IUser".equals(J.s(c, "alias")) || id.equals(st.myContactId())) throw Http.notFound("Chat thread " + id);
        t = J.o("threadID", id, "histType", "IM", "remoteContactID", id, "messages", new JsonArray());
        if (create) st.threads.put(id, t);
        return t;
    }

    private Object thread(Req r) {
        JsonObject t = threadOrNew(r.p("id"), false);
        List<JsonObject> ms = messagesNewestFirst(t);
        int offset = r.qi("offset", 0);
        JsonArray remotes = remotes(t), items = new JsonArray();
        for (int i = offset; i < ms.size() && i < offset + r.qi("length", 40); i++) items.add(messageOut(t, ms.get(i), remotes));
        boolean read = false;
        for (JsonObject m : ms) read |= m.remove("_unread") != null;
        if (read) st.push("historyLogL");
        return J.o("smsCLI", J.s(t, "smsNumber"), "threadID", J.s(t, "threadID"), "chatable", true, "count", ms.size(), "offset", offset,
                "remotes", remotes, "items", items);
    }

    private Object sendIM(Req r) {
        if (!st.iaid().equals(r.p("iaid"))) throw Http.notFound("SmsChat " + r.p("iaid"));
        JsonObject b = r.obj();
        String text = J.s(b, "messageContent");
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, "ROUTER_ERR_400", "messageContent is required");
        JsonObject t = threadOrNew(J.s(b, "contactId", ""), true);
        return messageOut(t, add(t, "Sended", "sended", text), remotes(t));
    }

    private JsonObject add(JsonObject t, String eventType, String status, String text) {
        JsonObject m = J.o("historyID", st.nextId("H"), "eventType", eventType, "messageStatus", status, "messageContent", text,
                "creationTimeStamp", String.valueOf(st.now()));
        if ("Received".equals(eventType)) m.addProperty("_unread", true);
        t.getAsJsonArray("messages").add(m);
        st.push("ChatThreadDetailL", "threadID", J.s(t, "threadID"));
        st.push("historyLogL");
        return m;
    }

    void receive(String threadOrContactId, String text) {
        add(threadOrNew(threadOrContactId, true), "Received", "received", text);
    }
}
