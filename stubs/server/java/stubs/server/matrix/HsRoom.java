// Part of the Matrix homeserver stand-in (see Homeserver): one room, its event graph kept as a
// single ordered list (one homeserver, no federation), its current state and the authorisation
// rules of the client-server API (power levels, membership changes, redaction). All access
// happens under the Homeserver lock.
package stubs.server.matrix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one room's event list, its id index and its current-state map, and answers the power-level
 * and membership checks that the sending code consults before it appends an event. Redaction
 * pruning is a static helper over event content.
 */
final class HsRoom {

    /** One event with its stream position; json is the event as stored (content pruned once redacted). */
    static final class Ev {
        final long pos;
        final JsonObject json;
        final String txnId, deviceId;
        JsonObject redactedBecause;

        Ev(long pos, JsonObject json, String txnId, String deviceId) {
            this.pos = pos;
            this.json = json;
            this.txnId = txnId;
            this.deviceId = deviceId;
        }

        String id() {
            return Homeserver.str(json, "event_id");
        }

        String type() {
            return Homeserver.str(json, "type");
        }

        String sender() {
            return Homeserver.str(json, "sender");
        }

        String stateKey() {
            return Homeserver.str(json, "state_key");
        }

        boolean isState() {
            return json.has("state_key");
        }

        JsonObject content() {
            return json.getAsJsonObject("content");
        }
    }

    final String id;
    final long createdTs;
    final List<Ev> events = new ArrayList<>();
    final Map<String, Ev> byId = new HashMap<>();
    /** Current state: type -> state_key -> event. */
    final Map<String, Map<String, Ev>> state = new LinkedHashMap<>();
    /** Room account data per user: user -> type -> (pos, content). */
    final Map<String, Map<String, Homeserver.Data>> accountData = new HashMap<>();
    /** Typing users and when their notice runs out (ms since the epoch). */
    final Map<String, Long> typing = new LinkedHashMap<>();
    /** Every typing notice that started, by user, oldest first. */
    final List<String> typed = new ArrayList<>();
    long typingPos;
    /** Read receipts: user -> event id, plus when each changed. */
    final Map<String, String> receipts = new LinkedHashMap<>();
    final Map<String, Long> receiptTs = new HashMap<>();
    long receiptPos;
    boolean published;

    HsRoom(String id, long createdTs) {
        this.id = id;
        this.createdTs = createdTs;
    }

    Ev state(String type, String key) {
        Map<String, Ev> m = state.get(type);
        return m == null ? null : m.get(key);
    }

    JsonObject stateContent(String type, String key) {
        Ev e = state(type, key);
        return e == null ? null : e.content();
    }

    String stateString(String type, String field) {
        return Homeserver.str(stateContent(type, ""), field);
    }

    List<Ev> currentState() {
        List<Ev> out = new ArrayList<>();
        for (Map<String, Ev> m : state.values()) out.addAll(m.values());
        return out;
    }

    String membership(String userId) {
        return Homeserver.str(stateContent("m.room.member", userId), "membership");
    }

    boolean isJoined(String userId) {
        return "join".equals(membership(userId));
    }

    /** The stream position of the user's current membership event, or -1. */
    long membershipPos(String userId) {
        Ev e = state("m.room.member", userId);
        return e == null ? -1 : e.pos;
    }

    List<String> members(String... memberships) {
        List<String> out = new ArrayList<>();
        Map<String, Ev> m = state.get("m.room.member");
        if (m == null) return out;
        for (Map.Entry<String, Ev> e : m.entrySet()) {
            String ms = Homeserver.str(e.getValue().content(), "membership");
            for (String want : memberships) if (want.equals(ms)) out.add(e.getKey());
        }
        return out;
    }

    String name() {
        return stateString("m.room.name", "name");
    }

    String topic() {
        return stateString("m.room.topic", "topic");
    }

    String canonicalAlias() {
        return stateString("m.room.canonical_alias", "alias");
    }

    boolean isEncrypted() {
        return state("m.room.encryption", "") != null;
    }

    String creator() {
        return stateString("m.room.create", "creator");
    }

    // ---- power levels ----

    private int plInt(String field, int def) {
        JsonObject pl = stateContent("m.room.power_levels", "");
        if (pl == null || !pl.has(field) || !pl.get(field).isJsonPrimitive()) return def;
        return pl.get(field).getAsInt();
    }

    int level(String userId) {
        JsonObject pl = stateContent("m.room.power_levels", "");
        if (pl == null) return userId.equals(creator()) ? 100 : 0;
        JsonObject users = pl.getAsJsonObject("users");
        if (users != null && users.has(userId)) return users.get(userId).getAsInt();
        return plInt("users_default", 0);
    }

    int required(String eventType, boolean isState) {
        JsonObject pl = stateContent("m.room.power_levels", "");
        if (pl == null) return 0;
        JsonObject ev = pl.getAsJsonObject("events");
        if (ev != null && ev.has(eventType)) return ev.get(eventType).getAsInt();
        return isState ? plInt("state_default", 50) : plInt("events_default", 0);
    }

    int inviteLevel() {
        return plInt("invite", 0);
    }

    int kickLevel() {
        return plInt("kick", 50);
    }

    int banLevel() {
        return plInt("ban", 50);
    }

    int redactLevel() {
        return plInt("redact", 50);
    }

    // ---- authorisation (client-server API subset) ----

    /** Null when sender may send this event; else the reason. Membership events go through checkMembership. */
    String checkSend(String sender, String type, boolean isState, String stateKey) {
        if (!isJoined(sender)) return "You are not in this room";
        if (level(sender) < required(type, isState)) return "You don't have permission to send " + type;
        if (isState && stateKey != null && stateKey.startsWith("@") && !stateKey.equals(sender))
            return "You can't set state for another user";
        if ("m.room.power_levels".equals(type) && isState) return null; // checked in detail by the caller
        return null;
    }

    /** Null when sender may change target's membership to the given one; else the reason. */
    String checkMembership(String sender, String target, String membership) {
        String cur = membership(target);
        String mine = membership(sender);
        // Only join, invite, leave and ban are handled. A knock gets the unknown-membership
        // reason, and every join rule other than public, restricted included, needs an earlier
        // invite, whereas the Matrix spec also defines knocking and restricted joins.
        switch (membership) {
            case "join":
                if (!sender.equals(target)) return "You can only join for yourself";
                if ("ban".equals(cur)) return "You are banned from this room";
                if ("join".equals(cur) || "invite".equals(cur)) return null;
                JsonObject jr = stateContent("m.room.join_rules", "");
                return jr != null && "public".equals(Homeserver.str(jr, "join_rule")) ? null : "You are not invited to this room";
            case "invite":
                if (!"join".equals(mine)) return "You are not in this room";
                if ("join".equals(cur)) return target + " is already in the room";
                if ("ban".equals(cur)) return target + " is banned from the room";
                return level(sender) >= inviteLevel() ? null : "You don't have permission to invite users";
            case "leave":
                if (sender.equals(target)) {
                    return "join".equals(cur) || "invite".equals(cur) ? null : "You are not in this room";
                }
                if (!"join".equals(mine)) return "You are not in this room";
                if ("ban".equals(cur)) return level(sender) >= banLevel() ? null : "You don't have permission to unban";
                if (!"join".equals(cur) && !"invite".equals(cur)) return target + " is not in the room";
                return level(sender) >= kickLevel() && level(sender) > level(target) ? null : "You don't have permission to kick " + target;
            case "ban":
                if (!"join".equals(mine)) return "You are not in this room";
                return level(sender) >= banLevel() && level(sender) > level(target) ? null : "You don't have permission to ban " + target;
            default:
                return "Unknown membership " + membership;
        }
    }

    /** A power-levels change: no one may grant more than their own level or change a peer's level. */
    String checkPowerLevels(String sender, JsonObject next) {
        int mine = level(sender);
        JsonObject cur = stateContent("m.room.power_levels", "");
        JsonObject curUsers = cur == null || cur.getAsJsonObject("users") == null ? new JsonObject() : cur.getAsJsonObject("users");
        JsonObject nextUsers = next.getAsJsonObject("users") == null ? new JsonObject() : next.getAsJsonObject("users");
        java.util.Set<String> keys = new java.util.HashSet<>(curUsers.keySet());
        keys.addAll(nextUsers.keySet());
        // Only entries of the users map are checked. The Matrix auth rules also forbid changing
        // keys such as ban, kick, redact and the events map beyond the sender's own level; here
        // those pass unchecked.
        for (String u : keys) {
            int before = curUsers.has(u) ? curUsers.get(u).getAsInt() : plInt("users_default", 0);
            int after = nextUsers.has(u) ? nextUsers.get(u).getAsInt() : (next.has("users_default") ? next.get("users_default").getAsInt() : 0);
            if (before == after) continue;
            if (after > mine) return "You can't grant a level above your own";
            if (!u.equals(sender) && before >= mine) return "You can't change the level of " + u;
        }
        return null;
    }

    String checkRedact(String sender, Ev target) {
        if (!isJoined(sender)) return "You are not in this room";
        if (target.sender().equals(sender)) return null;
        return level(sender) >= redactLevel() ? null : "You don't have permission to redact this event";
    }

    /** The redaction algorithm: keeps the event's envelope and, for some state types, the keys the protocol keeps. */
    static JsonObject prunedContent(String type, JsonObject content) {
        JsonObject out = new JsonObject();
        String[] keep;
        // The kept keys match the redaction rules of earlier room versions. Later room versions
        // also keep invite in power levels, allow in join rules and the whole create content, and
        // this switch drops them.
        switch (type) {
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
        for (String k : keep) {
            JsonElement v = content.get(k);
            if (v != null) out.add(k, v.deepCopy());
        }
        return out;
    }
}
