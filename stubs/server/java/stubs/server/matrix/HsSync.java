// Part of the Matrix homeserver stand-in (see Homeserver): the read side of the client-server
// API as one user sees it: /sync (initial and incremental, long-poll), back-pagination
// (/messages), /context, single events and state, members, search, the room directory, and the
// unread and highlight counts. History visibility decides which events a user may read. All
// methods run under the Homeserver lock.
package stubs.server.matrix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.server.matrix.Homeserver.Data;
import stubs.server.matrix.Homeserver.MxError;
import stubs.server.matrix.Homeserver.Req;
import stubs.server.matrix.HsRoom.Ev;

/**
 * Builds every read response from the same in-memory rooms. visible turns a user's membership
 * history into one contiguous window of stream positions, and sync, pagination, context and search
 * all filter room events through it. sync rebuilds the whole response each time the long poll
 * wakes, until something newer than the since position appears.
 */
final class HsSync {
    private static final int INITIAL_TIMELINE = 20;
    private static final int INCREMENTAL_TIMELINE = 50;
    private static final long MAX_WAIT = 30000;
    private static final String[] INVITE_STATE = {"m.room.create", "m.room.join_rules", "m.room.name", "m.room.canonical_alias",
            "m.room.avatar", "m.room.encryption", "m.room.topic"};

    private HsSync() {
    }

    // ---- visibility ----

    /** The stream positions [from, to] of the events the user may read in the room; from > to when none. */
    static long[] visible(HsRoom r, String user) {
        long firstInvite = -1, firstJoin = -1;
        for (Ev e : r.events) {
            if (!"m.room.member".equals(e.type()) || !user.equals(e.stateKey())) continue;
            String m = Homeserver.str(e.content(), "membership");
            if ("invite".equals(m) && firstInvite < 0) firstInvite = e.pos;
            if ("join".equals(m) && firstJoin < 0) firstJoin = e.pos;
        }
        // History visibility is read once from the current state and applied to the whole history,
        // while the Matrix spec decides each event by the visibility in force when it was sent.
        String hv = r.stateString("m.room.history_visibility", "history_visibility");
        long from;
        if ("world_readable".equals(hv)) from = 0;
        else if (firstJoin < 0) from = Long.MAX_VALUE;
        else if ("joined".equals(hv)) from = firstJoin;
        else if ("invited".equals(hv)) from = firstInvite >= 0 ? Math.min(firstInvite, firstJoin) : firstJoin;
        else from = 0;
        String cur = r.membership(user);
        long to = "leave".equals(cur) || "ban".equals(cur) ? r.membershipPos(user) : Long.MAX_VALUE;
        return new long[]{from, to};
    }

    private static String membershipAt(HsRoom r, String user, long pos) {
        String m = null;
        for (Ev e : r.events) {
            if (e.pos > pos) break;
            if ("m.room.member".equals(e.type()) && user.equals(e.stateKey())) m = Homeserver.str(e.content(), "membership");
        }
        return m;
    }

    /** The event as the user's device receives it: unsigned age, its own transaction id, the redaction. */
    static JsonObject clientEvent(Ev e, Req r) {
        JsonObject o = e.json.deepCopy();
        JsonObject uns = o.has("unsigned") ? o.getAsJsonObject("unsigned") : new JsonObject();
        uns.addProperty("age", Homeserver.now() - o.get("origin_server_ts").getAsLong());
        if (e.txnId != null && r.device != null && r.device.id.equals(e.deviceId) && r.user.id.equals(e.sender()))
            uns.addProperty("transaction_id", e.txnId);
        if (e.redactedBecause != null) uns.add("redacted_because", e.redactedBecause.deepCopy());
        o.add("unsigned", uns);
        return o;
    }

    private static JsonArray events(List<Ev> list, Req r) {
        JsonArray a = new JsonArray();
        for (Ev e : list) a.add(clientEvent(e, r));
        return a;
    }

    // ---- /sync ----

    static Object sync(Homeserver hs, Req r) throws InterruptedException {
        // Only since, timeout and full_state are read, so a filter or set_presence parameter has
        // no effect. The presence, to-device and device-list sections built below are always
        // empty, unlike those of a real homeserver.
        long since = token(r.q("since"), -1, true);
        long timeout = Math.min(MAX_WAIT, Math.max(0, parseLong(r.q("timeout"), 0)));
        boolean full = "true".equals(r.q("full_state"));
        long deadline = Homeserver.now() + timeout;
        while (true) {
            JsonObject res = build(hs, r, since, full);
            long left = deadline - Homeserver.now();
            if (since < 0 || full || hasContent(res) || left <= 0) return res;
            hs.lock.wait(left);
        }
    }

    private static boolean hasContent(JsonObject res) {
        JsonObject rooms = res.getAsJsonObject("rooms");
        for (String k : new String[]{"join", "invite", "leave"}) if (rooms.getAsJsonObject(k).size() > 0) return true;
        return res.getAsJsonObject("account_data").getAsJsonArray("events").size() > 0;
    }

    private static JsonObject build(Homeserver hs, Req r, long since, boolean full) {
        String me = r.user.id;
        JsonObject join = new JsonObject(), invite = new JsonObject(), leave = new JsonObject();
        for (HsRoom room : hs.rooms.values()) {
            Ev mem = room.state("m.room.member", me);
            if (mem == null) continue;
            String m = Homeserver.str(mem.content(), "membership");
            if ("join".equals(m)) {
                boolean fresh = since < 0 || full || !"join".equals(membershipAt(room, me, since));
                JsonObject jr = joinedRoom(hs, room, r, since, fresh);
                if (jr != null) join.add(room.id, jr);
            } else if ("invite".equals(m)) {
                if (since < 0 || mem.pos > since) invite.add(room.id, Homeserver.obj("invite_state", Homeserver.obj("events", inviteState(room, me))));
            } else if (since >= 0 && mem.pos > since) {
                String before = membershipAt(room, me, since);
                if (!"join".equals(before) && !"invite".equals(before)) continue;
                List<Ev> tl = new ArrayList<>();
                long[] vis = visible(room, me);
                for (Ev e : room.events) if (e.pos > since && e.pos >= vis[0] && e.pos <= vis[1]) tl.add(e);
                boolean limited = tl.size() > INCREMENTAL_TIMELINE;
                if (limited) tl = tl.subList(tl.size() - INCREMENTAL_TIMELINE, tl.size());
                JsonObject timeline = Homeserver.obj("events", events(tl, r), "limited", limited,
                        "prev_batch", "t" + (tl.isEmpty() ? mem.pos : tl.get(0).pos));
                leave.add(room.id, Homeserver.obj("timeline", timeline, "state", Homeserver.obj("events", new JsonArray())));
            }
        }
        JsonArray global = new JsonArray();
        for (Map.Entry<String, Data> e : r.user.accountData.entrySet())
            if (since < 0 || e.getValue().pos > since) global.add(Homeserver.obj("type", e.getKey(), "content", e.getValue().content.deepCopy()));
        JsonObject res = new JsonObject();
        res.addProperty("next_batch", "s" + hs.pos);
        res.add("rooms", Homeserver.obj("join", join, "invite", invite, "leave", leave));
        res.add("account_data", Homeserver.obj("events", global));
        res.add("presence", Homeserver.obj("events", new JsonArray()));
        res.add("to_device", Homeserver.obj("events", new JsonArray()));
        res.add("device_lists", Homeserver.obj("changed", new JsonArray(), "left", new JsonArray()));
        return res;
    }

    private static JsonObject joinedRoom(Homeserver hs, HsRoom room, Req r, long since, boolean fresh) {
        String me = r.user.id;
        long[] vis = visible(room, me);
        List<Ev> tl = new ArrayList<>();
        boolean limited;
        if (fresh) {
            for (Ev e : room.events) if (e.pos >= vis[0] && e.pos <= vis[1]) tl.add(e);
            limited = tl.size() > INITIAL_TIMELINE;
            if (limited) tl = new ArrayList<>(tl.subList(tl.size() - INITIAL_TIMELINE, tl.size()));
        } else {
            for (Ev e : room.events) if (e.pos > since && e.pos >= vis[0] && e.pos <= vis[1]) tl.add(e);
            limited = tl.size() > INCREMENTAL_TIMELINE;
            if (limited) tl = new ArrayList<>(tl.subList(tl.size() - INCREMENTAL_TIMELINE, tl.size()));
        }
        Map<String, Data> data = room.accountData.get(me);
        JsonArray accountData = new JsonArray();
        if (data != null) for (Map.Entry<String, Data> e : data.entrySet())
            if (fresh || e.getValue().pos > since) accountData.add(Homeserver.obj("type", e.getKey(), "content", e.getValue().content.deepCopy()));
        JsonArray ephemeral = new JsonArray();
        if (fresh || room.typingPos > since) ephemeral.add(typing(room));
        if ((fresh || room.receiptPos > since) && !room.receipts.isEmpty()) ephemeral.add(receipts(room));
        if (!fresh && tl.isEmpty() && accountData.size() == 0 && ephemeral.size() == 0) return null;

        JsonArray state = new JsonArray();
        if (fresh || limited) {
            Set<String> inTimeline = new HashSet<>();
            for (Ev e : tl) inTimeline.add(e.id());
            for (Ev e : room.currentState()) if (!inTimeline.contains(e.id())) state.add(clientEvent(e, r));
        }
        int[] counts = unread(hs, room, me);
        JsonObject timeline = Homeserver.obj("events", events(tl, r), "limited", limited,
                "prev_batch", "t" + (tl.isEmpty() ? hs.pos + 1 : tl.get(0).pos));
        return Homeserver.obj("timeline", timeline, "state", Homeserver.obj("events", state),
                "account_data", Homeserver.obj("events", accountData), "ephemeral", Homeserver.obj("events", ephemeral),
                "unread_notifications", Homeserver.obj("notification_count", counts[0], "highlight_count", counts[1]));
    }

    private static JsonObject typing(HsRoom room) {
        JsonArray ids = new JsonArray();
        long now = Homeserver.now();
        for (Map.Entry<String, Long> e : room.typing.entrySet()) if (e.getValue() > now) ids.add(e.getKey());
        return Homeserver.obj("type", "m.typing", "content", Homeserver.obj("user_ids", ids));
    }

    private static JsonObject receipts(HsRoom room) {
        JsonObject content = new JsonObject();
        for (Map.Entry<String, String> e : room.receipts.entrySet()) {
            JsonObject byEvent = content.getAsJsonObject(e.getValue());
            if (byEvent == null) {
                byEvent = Homeserver.obj("m.read", new JsonObject());
                content.add(e.getValue(), byEvent);
            }
            byEvent.getAsJsonObject("m.read").add(e.getKey(), Homeserver.obj("ts", room.receiptTs.get(e.getKey())));
        }
        return Homeserver.obj("type", "m.receipt", "content", content);
    }

    private static JsonArray inviteState(HsRoom room, String me) {
        JsonArray out = new JsonArray();
        List<Ev> list = new ArrayList<>();
        for (String t : INVITE_STATE) if (room.state(t, "") != null) list.add(room.state(t, ""));
        Ev mine = room.state("m.room.member", me);
        Ev inviter = room.state("m.room.member", mine.sender());
        if (inviter != null && inviter != mine) list.add(inviter);
        list.add(mine);
        for (Ev e : list)
            out.add(Homeserver.obj("type", e.type(), "state_key", e.stateKey(), "sender", e.sender(), "content", e.content().deepCopy()));
        return out;
    }

    /** {notification_count, highlight_count}: messages from others after the user's read receipt (or join). */
    static int[] unread(Homeserver hs, HsRoom room, String user) {
        // Push rules are not consulted. Every message or encrypted event from someone else counts
        // as a notification, and a highlight is only a case-insensitive match of the localpart or
        // display name in the body, whereas a homeserver evaluates each user's push rules.
        String receipt = room.receipts.get(user);
        Ev read = receipt == null ? null : room.byId.get(receipt);
        long after = read != null ? read.pos : room.membershipPos(user);
        Homeserver.User u = hs.users.get(user);
        String local = user.substring(1, user.contains(":") ? user.indexOf(':') : user.length()).toLowerCase(Locale.ROOT);
        String name = u == null || u.displayName == null ? null : u.displayName.toLowerCase(Locale.ROOT);
        int n = 0, h = 0;
        for (Ev e : room.events) {
            if (e.pos <= after || user.equals(e.sender())) continue;
            if (!"m.room.message".equals(e.type()) && !"m.room.encrypted".equals(e.type())) continue;
            if (e.content().size() == 0) continue;
            n++;
            String body = Homeserver.str(e.content(), "body");
            if (body != null) {
                String b = body.toLowerCase(Locale.ROOT);
                if (b.contains(local) || (name != null && b.contains(name))) h++;
            }
        }
        return new int[]{n, h};
    }

    // ---- pagination, context, single reads ----

    /** "s<pos>" (a sync token: events up to pos) or "t<pos>" (events before pos), as an exclusive upper bound. */
    private static long token(String t, long def, boolean syncToken) {
        if (t == null || t.length() < 2) return def;
        long p = parseLong(t.substring(1), def);
        if (syncToken) return t.charAt(0) == 's' ? p : def;
        return t.charAt(0) == 's' ? p + 1 : p;
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long[] readable(HsRoom room, String user) {
        long[] vis = visible(room, user);
        if (vis[0] > vis[1]) throw new MxError(403, "M_FORBIDDEN", "User " + user + " not in room " + room.id);
        return vis;
    }

    static Object messages(Homeserver hs, Req r) {
        HsRoom room = hs.room(r.p("room"));
        long[] vis = readable(room, r.user.id);
        // The filter and to parameters are ignored, and the lazy-loaded state section of the spec
        // is never returned.
        boolean back = !"f".equals(r.q("dir"));
        int limit = (int) Math.min(1000, Math.max(1, parseLong(r.q("limit"), 10)));
        long bound = token(r.q("from"), back ? Long.MAX_VALUE : 0, false);
        List<Ev> chunk = new ArrayList<>();
        if (back) {
            for (int i = room.events.size() - 1; i >= 0 && chunk.size() < limit; i--) {
                Ev e = room.events.get(i);
                if (e.pos < bound && e.pos >= vis[0] && e.pos <= vis[1]) chunk.add(e);
            }
        } else {
            for (Ev e : room.events) {
                if (chunk.size() >= limit) break;
                if (e.pos >= bound && e.pos >= vis[0] && e.pos <= vis[1]) chunk.add(e);
            }
        }
        JsonObject out = Homeserver.obj("chunk", events(chunk, r), "start", r.q("from") != null ? r.q("from") : "t" + (back ? hs.pos + 1 : 0));
        if (chunk.size() == limit) {
            Ev last = chunk.get(chunk.size() - 1);
            out.addProperty("end", "t" + (back ? last.pos : last.pos + 1));
        }
        return out;
    }

    static Object context(Homeserver hs, Req r) {
        HsRoom room = hs.room(r.p("room"));
        long[] vis = readable(room, r.user.id);
        Ev target = room.byId.get(r.p("event"));
        if (target == null || target.pos < vis[0] || target.pos > vis[1]) throw new MxError(404, "M_NOT_FOUND", "Event not found");
        int limit = (int) Math.min(10000, Math.max(0, parseLong(r.q("limit"), 10)));
        int half = Math.max(limit / 2, limit > 0 ? 1 : 0);
        int idx = room.events.indexOf(target);
        List<Ev> before = new ArrayList<>(), after = new ArrayList<>();
        for (int i = idx - 1; i >= 0 && before.size() < half; i--) {
            Ev e = room.events.get(i);
            if (e.pos >= vis[0] && e.pos <= vis[1]) before.add(e);
        }
        for (int i = idx + 1; i < room.events.size() && after.size() < half; i++) {
            Ev e = room.events.get(i);
            if (e.pos >= vis[0] && e.pos <= vis[1]) after.add(e);
        }
        JsonArray state = new JsonArray();
        // The spec returns the state at the last event returned; this sends the room's current
        // state instead.
        for (Ev e : room.currentState()) state.add(clientEvent(e, r));
        return Homeserver.obj("event", clientEvent(target, r), "events_before", events(before, r), "events_after", events(after, r),
                "start", "t" + (before.isEmpty() ? target.pos : before.get(before.size() - 1).pos),
                "end", "t" + ((after.isEmpty() ? target.pos : after.get(after.size() - 1).pos) + 1), "state", state);
    }

    static Object event(Homeserver hs, Req r) {
        HsRoom room = hs.room(r.p("room"));
        long[] vis = readable(room, r.user.id);
        Ev e = room.byId.get(r.p("event"));
        if (e == null || e.pos < vis[0] || e.pos > vis[1]) throw new MxError(404, "M_NOT_FOUND", "Event not found");
        return clientEvent(e, r);
    }

    /**
     * State, member and joined-member reads need a current join here, whereas the spec lets a user
     * who has left read the state as it was when they left. The at, membership and not_membership
     * filters of the members endpoint are not read.
     */
    private static HsRoom joinedRoom(Homeserver hs, Req r) {
        HsRoom room = hs.room(r.p("room"));
        if (!room.isJoined(r.user.id)) throw new MxError(403, "M_FORBIDDEN", "User " + r.user.id + " not in room " + room.id);
        return room;
    }

    static Object state(Homeserver hs, Req r) {
        HsRoom room = joinedRoom(hs, r);
        JsonArray out = new JsonArray();
        for (Ev e : room.currentState()) out.add(clientEvent(e, r));
        return out;
    }

    static Object stateEvent(Homeserver hs, Req r, String key) {
        HsRoom room = joinedRoom(hs, r);
        Ev e = room.state(r.p("type"), key);
        if (e == null) throw new MxError(404, "M_NOT_FOUND", "Event not found");
        return e.content().deepCopy();
    }

    static Object members(Homeserver hs, Req r) {
        HsRoom room = joinedRoom(hs, r);
        JsonArray chunk = new JsonArray();
        Map<String, Ev> m = room.state.get("m.room.member");
        if (m != null) for (Ev e : m.values()) chunk.add(clientEvent(e, r));
        return Homeserver.obj("chunk", chunk);
    }

    static Object joinedMembers(Homeserver hs, Req r) {
        HsRoom room = joinedRoom(hs, r);
        JsonObject joined = new JsonObject();
        for (String u : room.members("join")) {
            JsonObject c = room.stateContent("m.room.member", u);
            joined.add(u, Homeserver.obj("display_name", Homeserver.str(c, "displayname"), "avatar_url", Homeserver.str(c, "avatar_url")));
        }
        return Homeserver.obj("joined", joined);
    }

    // ---- search, directory ----

    static Object search(Homeserver hs, Req r) {
        JsonObject cat = r.json().getAsJsonObject("search_categories");
        JsonObject re = cat == null ? null : cat.getAsJsonObject("room_events");
        if (re == null) throw new MxError(400, "M_BAD_JSON", "Only room_events can be searched");
        String term = Homeserver.need(re, "search_term").toLowerCase(Locale.ROOT);
        JsonObject filter = re.getAsJsonObject("filter");
        Set<String> only = null;
        int limit = 50;
        if (filter != null) {
            if (filter.get("rooms") instanceof JsonArray) {
                only = new HashSet<>();
                for (JsonElement e : filter.getAsJsonArray("rooms")) only.add(e.getAsString());
            }
            if (filter.has("limit")) limit = filter.get("limit").getAsInt();
        }
        List<Ev> found = new ArrayList<>();
        for (HsRoom room : hs.rooms.values()) {
            if (only != null && !only.contains(room.id)) continue;
            if (!room.isJoined(r.user.id)) continue;
            long[] vis = visible(room, r.user.id);
            for (Ev e : room.events) {
                if (e.pos < vis[0] || e.pos > vis[1] || !"m.room.message".equals(e.type())) continue;
                String body = Homeserver.str(e.content(), "body");
                if (body != null && body.toLowerCase(Locale.ROOT).contains(term)) found.add(e);
            }
        }
        // Results always come newest first with a fixed rank of 1.0 and no next_batch, and only
        // message bodies are matched. The spec's order_by and its default search of room names and
        // topics are not supported.
        found.sort((a, b) -> Long.compare(b.pos, a.pos));
        int count = found.size();
        if (found.size() > limit) found = found.subList(0, limit);
        JsonArray results = new JsonArray();
        for (Ev e : found) results.add(Homeserver.obj("rank", 1.0, "result", clientEvent(e, r)));
        JsonObject roomEvents = Homeserver.obj("results", results, "count", count, "highlights", Homeserver.arr(term));
        return Homeserver.obj("search_categories", Homeserver.obj("room_events", roomEvents));
    }

    static JsonObject publicRooms(Homeserver hs, String term) {
        JsonArray chunk = new JsonArray();
        String t = term == null ? "" : term.replace("*", "").toLowerCase(Locale.ROOT).trim();
        List<HsRoom> list = new ArrayList<>(hs.rooms.values());
        Collections.reverse(list);
        for (HsRoom room : list) {
            if (!room.published) continue;
            String name = room.name() == null ? "" : room.name(), topic = room.topic() == null ? "" : room.topic();
            if (!t.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(t) && !topic.toLowerCase(Locale.ROOT).contains(t)) continue;
            JsonObject o = Homeserver.obj("room_id", room.id, "name", room.name(), "topic", room.topic(), "canonical_alias", room.canonicalAlias(),
                    "num_joined_members", room.members("join").size(), "world_readable",
                    "world_readable".equals(room.stateString("m.room.history_visibility", "history_visibility")), "guest_can_join",
                    "can_join".equals(room.stateString("m.room.guest_access", "guest_access")), "avatar_url", room.stateString("m.room.avatar", "url"));
            chunk.add(o);
        }
        // Every matching published room comes back in one chunk with no next_batch, so the
        // estimate is just the match count. The spec's limit and since paging is not handled here.
        return Homeserver.obj("chunk", chunk, "total_room_count_estimate", chunk.size());
    }
}
