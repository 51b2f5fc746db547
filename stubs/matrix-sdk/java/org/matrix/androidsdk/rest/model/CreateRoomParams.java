// Stand-in for org.matrix.androidsdk.rest.model.CreateRoomParams (Matrix Android SDK, not served
// here): the body of POST /createRoom.
package org.matrix.androidsdk.rest.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CreateRoomParams {
    /** The local part of the room's alias ("#<roomAliasName>:<server>"). */
    public String roomAliasName;
    /** "public" (listed in the room directory) or "private". */
    public String visibility;
    public String name;
    public String topic;
    public List<String> invitedUserIds;
    private boolean isDirect;
    private final List<JsonObject> initialState = new ArrayList<>();

    /** A direct chat: the invitees get the creator's level (preset trusted_private_chat). */
    public void setDirectMessage() {
        isDirect = true;
    }

    /** Makes the room encrypted with that algorithm (an m.room.encryption initial state). */
    public void addCryptoAlgorithm(String algorithm) {
        JsonObject c = new JsonObject();
        c.addProperty("algorithm", algorithm);
        addState("m.room.encryption", c);
    }

    /** "joined", "invited", "shared" or "world_readable". */
    public void setHistoryVisibility(String visibility) {
        JsonObject c = new JsonObject();
        c.addProperty("history_visibility", visibility);
        addState("m.room.history_visibility", c);
    }

    private void addState(String type, JsonObject content) {
        initialState.removeIf(s -> type.equals(s.get("type").getAsString()));
        JsonObject s = new JsonObject();
        s.addProperty("type", type);
        s.addProperty("state_key", "");
        s.add("content", content);
        initialState.add(s);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        if (roomAliasName != null) o.addProperty("room_alias_name", roomAliasName);
        if (visibility != null) o.addProperty("visibility", visibility);
        if (name != null) o.addProperty("name", name);
        if (topic != null) o.addProperty("topic", topic);
        if (invitedUserIds != null && !invitedUserIds.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String u : invitedUserIds) a.add(u);
            o.add("invite", a);
        }
        if (isDirect) {
            o.addProperty("is_direct", true);
            o.addProperty("preset", "trusted_private_chat");
        }
        if (!initialState.isEmpty()) {
            JsonArray a = new JsonArray();
            for (JsonObject s : initialState) a.add(s);
            o.add("initial_state", a);
        }
        return o;
    }
}
