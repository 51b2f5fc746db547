// Stand-in for org.matrix.androidsdk.data.RoomState (Matrix Android SDK, not served here): a
// room's current state as this client has it from the sync stream: name, topic, aliases, join
// rule, history visibility, encryption, avatar, power levels and members. Read from any thread.
package org.matrix.androidsdk.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.PowerLevels;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoomState {
    public String topic;
    /** "public" when anyone may join, else "private". */
    public String visibility;
    public String name;
    public List<String> aliases;
    public String history_visibility;

    private final String roomId;
    private final Map<String, Event> stateEvents = new ConcurrentHashMap<>();
    private final Map<String, RoomMember> members = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<String>> aliasesByServer = new ConcurrentHashMap<>();
    private volatile PowerLevels powerLevels;
    private volatile String canonicalAlias, avatarUrl, algorithm;
    private volatile int notificationCount, highlightCount;

    public RoomState(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    /** Takes a state event (one with a state key) into the state. */
    public void applyState(Event e) {
        if (e.stateKey == null || e.type == null) return;
        stateEvents.put(e.type + "|" + e.stateKey, e);
        JsonObject c = e.getContentAsJsonObject() == null ? new JsonObject() : e.getContentAsJsonObject();
        switch (e.type) {
            case "m.room.name":
                name = str(c, "name");
                break;
            case "m.room.topic":
                topic = str(c, "topic");
                break;
            case "m.room.canonical_alias":
                canonicalAlias = str(c, "alias");
                break;
            case "m.room.aliases": {
                List<String> list = new ArrayList<>();
                if (c.has("aliases") && c.get("aliases").isJsonArray()) for (JsonElement a : c.getAsJsonArray("aliases")) list.add(a.getAsString());
                aliasesByServer.put(e.stateKey, list);
                List<String> all = new ArrayList<>();
                for (List<String> l : aliasesByServer.values()) all.addAll(l);
                aliases = all;
                break;
            }
            case "m.room.join_rules":
                visibility = "public".equals(str(c, "join_rule")) ? "public" : "private";
                break;
            case "m.room.history_visibility":
                history_visibility = str(c, "history_visibility");
                break;
            case "m.room.encryption":
                algorithm = str(c, "algorithm");
                break;
            case "m.room.avatar":
                avatarUrl = str(c, "url");
                break;
            case "m.room.power_levels":
                powerLevels = PowerLevels.fromJson(c);
                break;
            case "m.room.member":
                members.put(e.stateKey, new RoomMember(e.stateKey, c));
                break;
            default:
                break;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    /** The state event of that type and key, or null. */
    public Event getStateEvent(String type, String stateKey) {
        return stateEvents.get(type + "|" + stateKey);
    }

    void setCounts(int notifications, int highlights) {
        notificationCount = notifications;
        highlightCount = highlights;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public int getHighlightCount() {
        return highlightCount;
    }

    public boolean isEncrypted() {
        return algorithm != null;
    }

    public List<String> getAliases() {
        return aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    public String getCanonicalAlias() {
        return canonicalAlias;
    }

    /** Null until the room's m.room.power_levels is known (an invite carries none). */
    public PowerLevels getPowerLevels() {
        return powerLevels;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public List<RoomMember> getLoadedMembers() {
        synchronized (members) {
            return new ArrayList<>(members.values());
        }
    }

    public RoomMember getMember(String userId) {
        return userId == null ? null : members.get(userId);
    }

    /** The member's display name, else their user id. */
    public String getMemberName(String userId) {
        RoomMember m = getMember(userId);
        return m != null ? m.getName() : userId;
    }
}
